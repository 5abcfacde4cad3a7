package com.jaltatia.ecobici.util;

import androidx.fragment.app.Fragment;

/**
 * Calls fragments and tasks make on the main activity.
 */
public interface MainActivityCallbacks extends ShowDialogCallback {
    void enableLogout();

    void replaceFragmentAndSetTitle(Fragment fragment, int title);
}
