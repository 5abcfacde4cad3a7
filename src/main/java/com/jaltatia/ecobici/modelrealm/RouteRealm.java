/*
 * Stores one recorded route as a Realm object. It holds the measured totals, the date both as text
 * and split into day, week, month and year, a timestamp, a favourite flag and name, and the path
 * text. Every field has a plain getter and setter with no checks. The split date fields, the date
 * string and the timestamp therefore agree only if the writer sets them together.
 */
package com.jaltatia.ecobici.modelrealm;

import io.realm.RealmObject;

/**
 * A recorded route. distance in metres, time in ms, speeds in m/s, coSaved in grams of CO2;
 * date is "yyyy-MM-dd", month is Calendar.MONTH (0-based), header is 1 on the row that heads its
 * date, path is the JSON text [[lat,lng],...], bikeType "mechanical" or "electric".
 */
public class RouteRealm extends RealmObject {

    /**
     * Set by the writer; nothing here generates the id or keeps it unique.
     */
    private int id;
    private double distance;
    /**
     * A long in milliseconds, so one hour is 3600000.
     */
    private long time;
    /**
     * In m/s, so 5.0 here is 18 km/h (5 × 3.6).
     */
    private double speedAv;
    private double speedMax;
    private double calories;
    /**
     * In grams, so 1500 here is 1.5 kg of CO2.
     */
    private double coSaved;
    private String date;
    private int day;
    private int week;
    /**
     * Zero-based, so January is 0 and December is 11; add 1 before showing it as a month number.
     */
    private int month;
    private int year;
    /**
     * Kept apart from the date fields; nothing here keeps the two in step.
     */
    private long timeStamp;
    /**
     * An int flag like header. favoriteName is stored separately, and nothing ties the name to the
     * flag.
     */
    private int favorite;
    private String favoriteName;
    private int header;
    /**
     * For example, [[1.5,2.5],[1.6,2.6]] is a path of two points.
     */
    private String path;
    private String bikeType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getSpeedAv() {
        return speedAv;
    }

    public void setSpeedAv(double speedAv) {
        this.speedAv = speedAv;
    }

    public double getSpeedMax() {
        return speedMax;
    }

    public void setSpeedMax(double speedMax) {
        this.speedMax = speedMax;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getCoSaved() {
        return coSaved;
    }

    public void setCoSaved(double coSaved) {
        this.coSaved = coSaved;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public String getFavoriteName() {
        return favoriteName;
    }

    public void setFavoriteName(String favoriteName) {
        this.favoriteName = favoriteName;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBikeType() {
        return bikeType;
    }

    public void setBikeType(String bikeType) {
        this.bikeType = bikeType;
    }
}
