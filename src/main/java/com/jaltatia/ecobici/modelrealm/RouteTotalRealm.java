/*
 * Holds the totals of a period of routes as a plain object. It does not extend RealmObject, so it
 * is not a Realm model. The distance stays a raw double. Calories, time and CO2 are held as the
 * strings the setters were given, so nothing here can sum or reformat them.
 */
package com.jaltatia.ecobici.modelrealm;

/**
 * Totals over a period of routes, already formatted for display except the distance (metres).
 */
public class RouteTotalRealm {

    /**
     * Raw metres, for example 12500 for 12.5 km, so callers format it themselves.
     */
    private double totalDistance;
    /**
     * A count of routes; nothing here checks it against the other totals.
     */
    private int totalRoutes;
    private String totalCalories;
    private String totalTime;
    private String totalCOSaved;

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getTotalRoutes() {
        return totalRoutes;
    }

    public void setTotalRoutes(int totalRoutes) {
        this.totalRoutes = totalRoutes;
    }

    public String getTotalCalories() {
        return totalCalories;
    }

    public void setTotalCalories(String totalCalories) {
        this.totalCalories = totalCalories;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getTotalCOSaved() {
        return totalCOSaved;
    }

    public void setTotalCOSaved(String totalCOSaved) {
        this.totalCOSaved = totalCOSaved;
    }
}
