/*
 * Extends ConstantsMain and redeclares some of its fields, which hide the inherited values when
 * read through Constants, e.g. Constants.ACTION_BAR_FONT gives the Raleway font while
 * ConstantsMain.ACTION_BAR_FONT stays gotham.
 */
package com.jaltatia.ecobici.util;

public interface Constants extends ConstantsMain {

    String APP_NAME = ConstantsMain.APP_CHILE;
    String ACTION_BAR_FONT = "fonts/Raleway-Bold.ttf";
    String FACEBOOK_URI = "facebook://facebook.com/bicilascondes";
    String FACEBOOK_URL = "https://facebook.com/#!/bicilascondes";
    String TWITTER_URI = "twitter://user?screen_name=bicilascondes";
    String TWITTER_URL = "https://twitter.com/#!/bicilascondes";

    int NEXT_STATIONS_REFRESH_DEFAULT = 86400400;
    int NEXT_STATIONS_REFRESH_VELO = 900000;

}
