/*
 * Reads string values from the Android resources of the held Context and assembles endpoint URLs
 * from them. The package-private path getters return only suffixes, and the public getURL_*
 * methods prefix each suffix with getHOST() by plain concatenation. Every getter calls getString
 * again on each call, so nothing is cached and results follow the current resources. The zip-data
 * getters at the end return literals instead of resources.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;

import com.jaltatia.ecobici.R;

/**
 * Configuration value extractor from provided configuration resource
 */
public class ConfigUtil {

    /**
     * Source of every resource lookup, set once by the constructor; if it is null, every
     * resource-backed getter throws NullPointerException.
     */
    Context context;

    public ConfigUtil (Context context) {
        this.context = context;
    }

    public String getCLIENT_SECRET (){
        return context.getString(R.string.client_secret);
    }
    public String getHOST (){return context.getString(R.string.host);}
    public String getAPI_HOST (){return context.getString(R.string.api_host);}
    public String getAUTHORIZE (){return context.getString(R.string.authorize);}
    public String getUSER_REQUEST_TOKEN (){return context.getString(R.string.request_token);}
    public String getURL_STATIONS() {return context.getString(R.string.url_stations);}
    public String getURL_STATUS() {return context.getString(R.string.url_status);}
    public String getCLIENT_ID (){return context.getString(R.string.client_id);}
    public String getREDIRECT_URL() {return context.getString(R.string.url_local_host);}
    /**
     * These package-private getters return only path suffixes; callers outside the package reach
     * them through the host-prefixed getURL_* methods below.
     */
    String getBIKE_URL() {return context.getString(R.string.url_inc_bicycle_en);}
    String getSTATION_URL() {return context.getString(R.string.url_inc_station_en);}
    String getCOMMENT_URL() {return context.getString(R.string.url_inc_comment_en);}
    String getLOSTCARD_URL() {return context.getString(R.string.url_inc_lostcard_en);}
    String getUNRECOGNIZEDCARD_URL() {return context.getString(R.string.url_inc_unrecognized_bic_en);}
    String getUSAGE_URL() {return context.getString(R.string.url_usage_history);}
    String getINVOICE_URL() {return context.getString(R.string.url_invoice_history);}
    String getBLOCK_CARD_URL() {return context.getString(R.string.url_inc_block_card);}


    public String getURL_CLIENT_CREDENTIALS_REQ_TOK() {
        // Token path goes after host, then client_id, client_secret and
        // grant_type=client_credentials as query parameters; values are joined as-is with no
        // URL-encoding.
        return getHOST()+getUSER_REQUEST_TOKEN()+"?client_id="+getCLIENT_ID()
                +"&client_secret="+getCLIENT_SECRET()+"&grant_type=client_credentials";
    }

    public String getURL_CHECK_VERSION (){
        // Unlike its neighbours, returned without the getHOST() prefix.
        return context.getString(R.string.url_check_version);
    }

    public String getURL_INC_BIC() {
        // Plain concatenation adds no separator, so any slash between host and path must come from
        // one of the two resources.
        return getHOST()+getBIKE_URL();
    }

    public String getURL_INC_STA() {
        return getHOST()+getSTATION_URL();
    }
    public String getURL_INC_BLOCK_CARD() {
        return getHOST()+getBLOCK_CARD_URL();
    }

    public String getURL_INC_COMMENT() {
        return getHOST()+getCOMMENT_URL();
    }

    public String getURL_INC_LOST() {
        return getHOST()+getLOSTCARD_URL();
    }

    public String getURL_INC_UNREC() {
        return getHOST()+getUNRECOGNIZEDCARD_URL();
    }
    public String getURL_USR_USAGE() {
        return getHOST()+getUSAGE_URL();
    }
    public String getURL_USR_INVOICE() {
        return getHOST()+getINVOICE_URL();
    }
    public String getURL_LOGOUT() {
        // Reads the logout path directly instead of through a package-private getter.
        return getHOST()+context.getString(R.string.url_logout);
    }


    public String getURL_ZIP_BIKELANE (){
       // Ends with "access_token=" so the caller appends the token directly; no host is prefixed
       // here.
       return "/api/v1/bikeLane?access_token=";
    }

    public String getURL_ZIP_CACS (){
        return "/api/v1/cacs?access_token=";
    }

    public String getURL_ZIP_PUBTRANS (){
        return "/api/v1/publicTransport?access_token=";
    }
}
