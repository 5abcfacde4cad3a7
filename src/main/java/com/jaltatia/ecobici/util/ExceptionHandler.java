package com.jaltatia.ecobici.util;

import android.util.Log;

/**
 * Logs caught exceptions with the class and method they were caught in.
 */
public class ExceptionHandler {

    public static void printExceptionStackTrace(String className, String methodName, Exception e) {
        Log.e(className, methodName + ": " + e.getMessage(), e);
    }

    public static void printExceptionMessage(String className, String methodName, Exception e) {
        Log.e(className, methodName + ": " + e.getMessage());
    }
}
