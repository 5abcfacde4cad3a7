package com.jaltatia.ecobici.util;

/**
 * Told when a station load starts, so the caller can show its spinner.
 */
public interface SpinnerCallbacks {
    void showSpinner();
}
