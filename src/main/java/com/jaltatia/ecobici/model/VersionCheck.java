package com.jaltatia.ecobici.model;

/**
 * Answer of the server's version check: the action to take ("NONE", "FORCE_UPDATE" or "BLOCKED"),
 * the text to show and the dynamic contents.
 */
public class VersionCheck {

    private String action;
    private String text;
    private String dynamicContents;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDynamicContents(String dynamicContents) {
        this.dynamicContents = dynamicContents;
    }
}
