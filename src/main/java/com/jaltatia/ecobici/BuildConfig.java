package com.jaltatia.ecobici;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jaltatia.malmo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "ecobicimalmo";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "1.5.0";
}
