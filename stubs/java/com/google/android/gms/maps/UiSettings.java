package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services maps' UiSettings: only records the map toolbar setting.
 */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
