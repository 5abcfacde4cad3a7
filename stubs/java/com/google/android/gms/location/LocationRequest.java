package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location's LocationRequest: the wished update interval and the
 * fastest accepted one, which the fused client stand-in reads when it registers with LocationManager
 * (GPS serves every priority).
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = -1;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /** The interval itself when no fastest interval was set. */
    public long getFastestInterval() {
        return fastestInterval < 0 ? interval : fastestInterval;
    }
}
