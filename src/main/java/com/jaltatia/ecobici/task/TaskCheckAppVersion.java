/*
 * Asks the backend whether this app version is acceptable and hands the verdict to the calling
 * screen. In the background it picks the stored user token when TokenUtils allows it, otherwise a
 * client-credentials token, builds the version-check URL, fetches the JSON and maps it into a
 * VersionCheck. onPostExecute then calls checkAppVersion on the caller if it is a SplashScreen or
 * MainActivity.
 */
package com.jaltatia.ecobici.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.SplashScreen;
import com.jaltatia.ecobici.model.VersionCheck;
import com.jaltatia.ecobici.util.ConfigUtil;
import com.jaltatia.ecobici.util.FirebaseUtils;
import com.jaltatia.ecobici.util.HTTPDataHandler;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.TokenUtils;

import org.json.JSONObject;

public class TaskCheckAppVersion extends AsyncTask<String, Void, Void> {
   public static final String TAG = TaskCheckAppVersion.class.getCanonicalName();
    private Context context;
   public Activity callerActivity;
   private String token;
   private TokenUtils tokenUtils;
   /**
    * Stays null if getting the token or the request throws before mapResponse runs, and that null
    * is what the caller receives.
    */
   private VersionCheck versionCheck;

    public TaskCheckAppVersion(Context context, Activity callerActivity) {
        this.context=context;
        this.callerActivity = callerActivity;
        this.tokenUtils = new TokenUtils();

    }

    protected Void doInBackground(String... params) {
        try {
            Log.d(TAG, "***TaskCheckAppVersion --> check si el usario está logIn --> " + tokenUtils.canUseUserToken(this.context));

            // A logged-in user's token is preferred; otherwise a client-credentials token is
            // validated or fetched with the application context.
            if (TokenUtils.canUseUserToken(context)) {
                token = SharedPreferencesUtils.getUserAccessToken(context);
            } else {
                token = TokenUtils.validateClientCredentialsToken(context.getApplicationContext());
            }
            requestVersion(token);
        } catch (Exception ex) {
            Log.e("onCreate", "Error validating token");
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Only the two known screen types are notified; any other caller receives nothing.
        if(callerActivity instanceof SplashScreen) {
            ((SplashScreen) callerActivity).checkAppVersion(versionCheck);
        } else if (callerActivity instanceof MainActivity){
            ((MainActivity) callerActivity).checkAppVersion(versionCheck);
        }
    }

    private void requestVersion(String token) {
        JSONObject response;
        ConfigUtil configUtil = new ConfigUtil(context.getApplicationContext());
        // The token is appended directly after the check-version path, followed by fixed OS type,
        // OS version and app version parameters.
        String requestPath = configUtil.getHOST() +
                configUtil.getURL_CHECK_VERSION() + token
                + "&osType=android"
                +"&osVersion="+ Build.VERSION.RELEASE
                +"&appVersion=1.5.0";

        Log.d("calls", "check device url -->" + configUtil.getHOST() + configUtil.getURL_CHECK_VERSION());
        response = getJson(requestPath);
        Log.d("calls", "check device response -->" + response );
        mapResponse(response);
    }

    private static JSONObject getJson(String requestPath) {
        HTTPDataHandler httpDataHandler;
        String urlResponse;
        JSONObject response = null;
        httpDataHandler = new HTTPDataHandler();
        // Any failure, from the HTTP call or from parsing a non-JSON reply, is reported to
        // Crashlytics and yields null instead of propagating.
        try {
            urlResponse = httpDataHandler.getHTTPData(requestPath);
            response = new JSONObject(urlResponse);
            Log.d("URL response", "-> " + response);
        } catch (Exception e) {
            FirebaseUtils.sendDataToCrashlytics(e);
            Log.e(TAG, "Unable to request : " + e.getMessage());
        }
        return response;
    }

    private void mapResponse(JSONObject response) {
        versionCheck = new VersionCheck();
        // A null response or a missing key raises an exception here, so the catch leaves all three
        // fields as empty strings rather than partially filled.
        try {
            versionCheck.setAction(
                    (response.getString("action") == null) ?
                            "" : response.getString("action"));

            versionCheck.setText(
                    (response.getString("text") == null) ?
                            "" : response.getString("text"));

            versionCheck.setDynamicContents(
                    (response.getString("dynamic_contents") == null) ?
                            "" : response.getString("dynamic_contents"));

        } catch (Exception e) {
            Log.d(TAG, "Unable to request app Version:: " + e);
            versionCheck.setAction("");
            versionCheck.setText("");
            versionCheck.setDynamicContents("");
        }
    }
 }
