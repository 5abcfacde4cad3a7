/*
 * Holds one invoice row as plain mutable fields, filled through setters and read through getters.
 * No value is checked, converted or derived, so each getter returns exactly what its setter was
 * last given. The amount is a double paired with a separate currency id, and the date and status
 * stay as the text set.
 */
package com.jaltatia.ecobici.model;

/**
 * One invoice of the invoice history. header is 1 on the first invoice of a month.
 */
public class UserInvoice {

    /**
     * Has a setter but no getter, so this class writes the id and never reads it back.
     */
    private int invoiceId;
    private double amount;
    private String currencyId;
    private String date;
    private String status;
    /**
     * Like invoiceId, type has only a setter and cannot be read back through this class.
     */
    private String type;
    /**
     * An int that stays 0 until setHeader is called, so a row counts as not heading a month unless
     * it is marked.
     */
    private int header;

    public void setInvoiceId(int invoiceId) {
        this.invoiceId = invoiceId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }
}
