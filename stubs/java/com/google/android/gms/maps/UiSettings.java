package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services maps' UiSettings: nothing is drawn, so no setting is kept.
 */
public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
