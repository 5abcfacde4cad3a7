/*
 * Forwards an exception through the shared Crashlytics instance as a non-fatal report, without
 * rethrowing it.
 */
package com.jaltatia.ecobici.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Sends caught exceptions to Crashlytics.
 */
public class FirebaseUtils {

    public static void sendDataToCrashlytics(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
