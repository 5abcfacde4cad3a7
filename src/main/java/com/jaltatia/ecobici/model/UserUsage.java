/*
 * Holds one trip as plain mutable fields: the start and end stations, the start and end dates as
 * text, and the month-heading flag. Each field has a getter and a setter, and none is checked or
 * converted.
 */
package com.jaltatia.ecobici.model;

/**
 * One trip of the usage history. header is 1 on the first trip of a month.
 */
public class UserUsage {

    private String stationStart;
    private String stationEnd;
    /**
     * Dates are kept as the strings set; nothing here parses them or checks that dateEnd comes
     * after dateStart.
     */
    private String dateStart;
    private String dateEnd;
    /**
     * An int that defaults to 0 until setHeader is called, so a row does not head a month unless
     * it is marked.
     */
    private int header;

    public String getStationStart() {
        return stationStart;
    }

    public void setStationStart(String stationStart) {
        this.stationStart = stationStart;
    }

    public String getStationEnd() {
        return stationEnd;
    }

    public void setStationEnd(String stationEnd) {
        this.stationEnd = stationEnd;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }
}
