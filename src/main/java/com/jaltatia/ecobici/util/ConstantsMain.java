package com.jaltatia.ecobici.util;

/**
 * Interface that contains all the basic constants used through the application
 * The preferences sections are organized by purpose.
 */
public interface ConstantsMain {

    /**
     * Constants.APP_NAME takes its value from this field.
     */
    String APP_CHILE = "BiciLasCondes";
    String APP_MEXICO = "EcobiciMex";
    String PREFS_NAME = "MyPrefsFile";

    String KEY_REQUESTING_LOCATION_UPDATES = "KEY_REQUESTING_LOCATION_UPDATES";
    String HAS_APPLICATION_BEEN_UPDATED = "HAS_APPLICATION_BEEN_UPDATED";

    String PRIVACY_POLICY_SHOWN = "PRIVACY_POLICY_SHOWN";

    /**
     * Parallel to tutorialDescIds: entry i of each array names the title and the description of
     * tutorial page i. Both must keep the same length and order. The final field does not stop the
     * elements from being replaced.
     */
    String[] tutorialTitlesIds = new String[]{"how_to_first_page_title",
            "how_to_second_page_title", "how_to_third_page_title",
            "how_to_fourth_page_title", "how_to_fifth_page_title"};

    String[] tutorialDescIds = new String[]{"how_to_first_page_descr",
            "how_to_second_page_descr", "how_to_third_page_descr",
            "how_to_fourth_page_descr", "how_to_fifth_page_descr"};

    /*********************************
     * Constants for Shared Preferences
     *********************************/
    String APPHASRUNBEFORE = "APPHASRUNBEFORE";

    // Nombre de SharedPreferences para los tokens de acceso
    String TokensSP = "tokensPreferences";
    /**
     * These keys live in TokensSP. The client-credentials token and the user token each keep their
     * own expiry and refresh-time entries.
     */
    String CLIENT_CREDENTIALS_ACCESS_TOKEN = "CLIENT_CREDENTIALS_ACCES_TOKEN";
    String CLIENT_CREDENTIALS_EXPIRES_IN = "CLIENT_CREDENTIALS_EXPIRES_IN";
    String CLIENT_CREDENTIALS_REFRESH_TIME = "CLIENT_CREDENTIALS_REFRESH_TIME";

    String USER_ACCESS_TOKEN = "USER_ACCESS_TOKEN";
    String USER_ACCESS_REFRESH_TIME = "USER_ACCESS_REFRESH_TIME";
    String USER_ACCESS_EXPIRES_IN_TOKEN = "USER_ACCESS_EXPIRES_IN_TOKEN";
    String USER_ACCESS_REFRESH_TOKEN = "USER_ACCESS_REFRESH_TOKEN";


    // Nombre de SharedPreferences para las rutas
    String RoutesSP = "routesPreferences";
    // Nombre de SharedPreferences para la configuración
    String SettingsSP = "settingsPreferences";
    // Nombre de SharedPreferences para las estaciones (bicis y slots solamente)
    String StationsBikesAndSlotsSP = "stationsBikesAndSlotsPreferences";
    // Nombre de SharedPreferences para los datos de la aplicación
    String AppDataSP = "appDataSharedPreferences";
    // Nombre de SharedPreferences para el transporte publico
    String PubTransportSP = "pubTransportPreferences";
    // Nombre de SharedPreferences para mostrar dialogos
    String DialogSP = "dialogPreferences";

    // Verifica si la aplicación estuvo corriendo antes por lo menos una
    // vez.
    String FIRST_TIME_ENTERED = "FIRST_TIME_ENTERED";
    String IS_LOGGED = "IS_LOGGED";

    // Tutorial en primer inicio.
    String WELCOME_SCREEN_SHOWN = "WELCOME_SCREEN_SHOWN";

    String RECORDS_LOADED = "RECORDS_LOADED";
    String POP_UP_SHOWED = "POP_UP_SHOWED";
    /************************************
     * Constants for location updates
     ************************************/

    // The minimum distance to change Updates in meters
    long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // The minimum time between updates in milliseconds
    long MIN_TIME_BW_UPDATES = 1000 * 1; // 1 second

    String DISMISS = "DISMISS";
    String SHOWDIALOG = "SHOWDIALOG";
    String CURRENTDATEDIALOG = "CURRENTDATEDIALOG";
    String COUNTDIALOG = "COUNTDIALOG";

    String STORED_VERSION_CODE = "STORED_VERSION_CODE";


    String MAP_FRAGMENT_TAG = "map";


    /************************** ACTION BAR **************************************************/
    String ACTION_BAR_FONT = "fonts/gotham_bold.ttf";

    String FILE_PATH1X ="path1x";
    String FILE_PATH2X ="path2x";
    String FILE_PATH3X ="path3x";

    /**
     * The density variants share one base name and differ only in their size prefix.
     */
    String KMZ_FILE_MDPI = "24_0e7beb8e497bf27494fc48c22113f6ddc40e5bac.kmz";
    String KMZ_FILE_HDPI = "48_0e7beb8e497bf27494fc48c22113f6ddc40e5bac.kmz";
    String KMZ_FILE_XXHDPI = "96_0e7beb8e497bf27494fc48c22113f6ddc40e5bac.kmz";
    String KMZ_FILE_BASE = "0e7beb8e497bf27494fc48c22113f6ddc40e5bac.kmz";


    /******************************* URLS ******************************************************/
    //ECOBICI
    String FACEBOOK_URI = "facebook://facebook.com/ecobici";
    /**
     * Constants redeclares ACTION_BAR_FONT and the Facebook and Twitter entries. Code reading them
     * through Constants gets those values, not these.
     */
    String FACEBOOK_URL = "https://facebook.com/#!/ecobici";
    String TWITTER_URI = "twitter://userET?screen_name=ecobici";
    String TWITTER_URL = "https://twitter.com/#!/ecobici";
    String INSTAGRAM_URI = "instagram://instagram.com/ecobicicdmx";
    String INSTAGRAM_URL = "http://instagram.com/ecobicicdmx";

    /**
     * These are bare paths, without the "?access_token=" suffix that ConfigUtil's getURL_ZIP_*
     * methods return. Do not mix the two forms.
     */
    String URL_ZIP_BIKELANE = "/api/v1/bikeLane";
    String URL_ZIP_CACS = "/api/v1/cacs";


    /********** Constants for the default values of zip files **************************************/

    // Keys for the stored data versions
    String VERSION_BIKELANE = "v_bikelane";
    String VERSION_CACS = "v_cacs";
    String VERSION_PUBTRANS = "v_pubtrans";

    // unzipped directory base path
    String UNZIPPED_BIKELANE = "/unzipped/bikelane";
    /**
     * Each starts with "/" so it can be appended directly to a base directory path with no
     * separator.
     */
    String UNZIPPED_CACS = "/unzipped/cacs";
    String UNZIPPED_PTRANS = "/unzipped/ptrans";

    /** SQL join fragments */
    String INNER_JOIN = " a INNER JOIN "; String LEFT_JOIN = " a LEFT JOIN ";

    /**
     * STATION_TYPE_TPV is a comma-joined pair whose first part equals STATION_TYPE_BIKE, so an
     * exact comparison with "BIKE" does not match it.
     */
    String STATION_TYPE_TPV = "BIKE,TPV"; String STATION_TYPE_CAC = "CAC"; String STATION_TYPE_BIKE = "BIKE";
    String STATION_TYPE_ELECTRIC_BIKE = "ELECTRIC_BIKE"; String STATION_STATUS_CLOSED = "CLS";
    String PUB_STATION_TYPE = "STATION"; String PUB_LINE_TYPE = "LINE";
    String BIKE_LANE_TYPE = "BIKELANE";

    /** File names of the zip and json resource files */
    String ZIP_FILE_NAME = "/doc.zip"; String JSON_FILE_NAME = "/doc.json";

    /** Keys for incidence data */
    String TYPE_INCIDENT = "TYPE_INCIDENT";
    String JSON_INCIDENCE = "JSON_INCIDENCE";
    String SHOW_PUB_TRANSPORTS = "SHOW_PUB_TRANSPORTS";

    String URL_KML_PUBTRANS = "/api/v1/publicTransport";
    String PUB_TRANSPORT_LAT = "PUB_TRANSPORT_LAT"; String PUB_TRANSPORT_LON = "PUB_TRANSPORT_LON";
    String STATION_LAT = "STATION_LAT"; String STATION_LON = "STATION_LON";

    /**
     * 0 and 1 choose between bikes and slots, so the two values must stay distinct.
     */
    int SLOTS = 1; int BIKES = 0;

    String STATION_REFRESH_TIMESTAMP = "STATION_REFRESH_TIMESTAMP";
    // Timestamp to know when cache should be refreshed
    String STATION_BIKES_AND_SLOTS_ONLY_REFRESH_TIMESTAMP = "STATION_BIKES_AND_SLOTS_ONLY_REFRESH_TIMESTAMP";

    String STATION_FILTER_BIKE = "BIKE"; String STATION_FILTER_SLOT = "SLOT";
    String STATION_CENTER_NAME = "STATION_CENTER_NAME";
    /**
     * 60,000 ms is one minute.
     */
    int STATUS_REFRESH_TIME = 60000;// 1min
    int ON_REFRESH_TIME = 2500;

    /** Constants used in Stations Page */
    String STATIONS_PAGE_TYPE = "STATIONS_PAGE_TYPE"; String STATIONS_PAGE_STATION = "STATION";
    String STATIONS_PAGE_DISTANCE = "DISTANCE"; String STATIONS_PAGE_STATE = "STATE";

    /** Constants used in Stations Page */
    String STATIONSPAGE_TYPE = "STATIONSPAGE_TYPE"; String STATIONSPAGE_STATION = "STATION";
    /**
     * The values match the set above, but the type key "STATIONSPAGE_TYPE" differs from
     * "STATIONS_PAGE_TYPE". A value stored under one key is not found under the other.
     */
    String STATIONSPAGE_DISTANCE = "DISTANCE"; String STATIONSPAGE_STATE = "STATE";

    /**
     * Menu ids 0 to 10 are each used once, and ROUTES_MAP sits apart at 21. A new id must not
     * reuse any of them.
     */
    int INCIDENCES = 3; int STATIONS = 1; int ROUTES = 2; int TUTORIAL = 5; int USERS = 4; int ABOUT = 6;
    int EMERGENCY = 7; int SHARE = 8; int LOGIN = 9; int LOGOUT = 10; int MAP = 0; int ROUTES_MAP = 21;

    int TOTAL_ROUTES_ALL = 1; int TOTAL_ROUTES_WEEK = 2; int TOTAL_ROUTES_MONTH = 3;

}
