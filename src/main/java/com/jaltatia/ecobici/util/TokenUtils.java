/*
 * Stores two OAuth access tokens in shared preferences, an app-level client-credentials token and
 * a per-user token, and renews each one once its lifetime has passed. Both tokens use the same
 * rule. The refresh time, saved in epoch milliseconds when the token is stored, and expires_in,
 * saved in seconds, tell the matching time-check method whether a new token is needed.
 * validateClientCredentialsToken and canUseUserToken are the entry points: they read the stored
 * state, run the time check and then call requestClientCredentialsToken or refreshUserToken. Each
 * fetch writes the token, its lifetime and the current device time back to preferences, and the
 * next check reads them from there.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

import org.apache.amber.oauth2.client.OAuthClient;
import org.apache.amber.oauth2.client.URLConnectionClient;
import org.apache.amber.oauth2.client.request.OAuthClientRequest;
import org.apache.amber.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.amber.oauth2.common.exception.OAuthProblemException;
import org.apache.amber.oauth2.common.exception.OAuthSystemException;
import org.apache.amber.oauth2.common.message.types.GrantType;
import org.json.JSONObject;

public class TokenUtils {

    private static final String TAG = TokenUtils.class.getName();

    /*
        TOKEN METHODS
     */

    public static String validateClientCredentialsToken(Context context) {

        Log.d(TAG, "validateClientCredentialsToken");

        String clientCredentialsAccessToken = SharedPreferencesUtils.getClientCredentialsAccessToken(context);

        Log.d(TAG, "***validateClientCredentialsToken ");

        // An empty stored token means no token has been saved yet, so one is requested straight
        // away and the time check is not consulted.
        if (clientCredentialsAccessToken.equals("")) {

            Log.d(TAG, "***validateClientCredentialsToken token es `` request token");

            TokenUtils.requestClientCredentialsToken(context);

            // The token is read again because requestClientCredentialsToken returns nothing and
            // only stores the new value; if that request failed, the old value, here empty, comes
            // back.
            clientCredentialsAccessToken = SharedPreferencesUtils.getClientCredentialsAccessToken(context);

        } else if (TokenUtils.validateClientCredentialsTokenTime(context)) {

            // validateClientCredentialsTokenTime returns true when the lifetime has passed, so
            // true means renew here.
            Log.d(TAG, "***validateClientCredentialsToken token caducado request token");
            TokenUtils.requestClientCredentialsToken(context);
            clientCredentialsAccessToken = SharedPreferencesUtils.getClientCredentialsAccessToken(context);

        } else {
            Log.d(TAG, "***validateClientCredentialsToken usar mismo token, no est\u00e1 caducado");
        }

        // The caller gets whatever is stored after any renewal attempt, so a failed request leaves
        // the previous token, expired or empty, as the result.
        return clientCredentialsAccessToken;
    }

    /**
     * Fetches a token from the configured URL, parses the body as JSON and stores access_token,
     * expires_in and the local time of the fetch. Any failure is logged and swallowed, whether it
     * comes from the network, the JSON parse or a missing key. Because the saves run one after
     * another, a response that has access_token but no expires_in still stores the new token
     * before getInt throws.
     */
    public static void requestClientCredentialsToken(Context c) {

        Log.d(TAG, "***requestClientCredentialsToken");

        String URL_CLIENT_CREDENTIALS_REQ_TOK = new ConfigUtil(c.getApplicationContext()).getURL_CLIENT_CREDENTIALS_REQ_TOK();

        HTTPDataHandler httpDataHandler = new HTTPDataHandler();


        Log.d(TAG, "***refresh client credential token");
        Log.d(TAG, "***before access_token -> " + maskToken(SharedPreferencesUtils.getClientCredentialsAccessToken(c)));
        Log.d(TAG, "***before expires_in -> " + SharedPreferencesUtils.getClientCredentialsExpiresIn(c));
        Log.d(TAG, "***before refresh time -> " + SharedPreferencesUtils.getClientCredentialsRefreshTime(c));

        try {
            Log.d("URL", "-> " + URL_CLIENT_CREDENTIALS_REQ_TOK);
            // The whole response body must be a JSON object; any other body throws here and ends
            // in the catch below without changing preferences.
            JSONObject jsonroot = new JSONObject(httpDataHandler.getHTTPData(URL_CLIENT_CREDENTIALS_REQ_TOK));
            Log.d("URL response", "-> received");


            //save refreshed token
            SharedPreferencesUtils.saveClientCredentialsAccessToken(c, jsonroot.getString("access_token"));
            // Saved in seconds, as sent by the server. validateClientCredentialsTokenTime converts
            // it to milliseconds.
            SharedPreferencesUtils.saveClientCredentialsExpiresIn(c, jsonroot.getInt("expires_in"));
            // The refresh time comes from the device clock after the response arrives, so the
            // lifetime is counted from the moment of saving, not from when the server issued the
            // token.
            SharedPreferencesUtils.saveClientCredentialsRefreshTime(c, Calendar.getInstance().getTimeInMillis());


            Log.d(TAG, "***after access_token -> " + maskToken(SharedPreferencesUtils.getClientCredentialsAccessToken(c)));
            Log.d(TAG, "***after expires_in -> " + SharedPreferencesUtils.getClientCredentialsExpiresIn(c));
            Log.d(TAG, "***after refresh time -> " + SharedPreferencesUtils.getClientCredentialsRefreshTime(c));

        } catch (Exception e) {
            Log.e(TAG, "Unable to request : " + e.getMessage());
        }
    }

    /**
     * Returns true when the token must be renewed, that is, when the milliseconds since the stored
     * refresh time exceed expires_in converted from seconds. Example: expires_in 3600 becomes
     * 3,600,000 ms; a token saved at 1,000,000 and checked at 4,700,000 gives 3,700,000 elapsed,
     * so the result is true.
     */
    public static boolean validateClientCredentialsTokenTime(Context c) {

        Log.d(TAG, "***validateClientCredentialsTokenTime ");

        Log.d(TAG, "validateClientCredentialsTokenTime");

        long expiresIn = SharedPreferencesUtils.getClientCredentialsExpiresIn(c);

        // expiresIn is a long, so this multiplication is done in long arithmetic.
        expiresIn = expiresIn * 1000;

        long refreshTimeInt = SharedPreferencesUtils.getClientCredentialsRefreshTime(c);


        long timeNow = Calendar.getInstance().getTimeInMillis();

        Log.d(TAG, "***validateClientCredentialsTokenTime expires in ->" + expiresIn);

        // If the device clock is set back before the refresh time, the difference is negative and
        // the token counts as still valid.
        long restaTiempos = timeNow - refreshTimeInt;

        Log.d(TAG, "***validateClientCredentialsTokenTime resta ->" + restaTiempos);


        boolean refresh = false;

        if (restaTiempos > expiresIn) {
            //refresh
            Log.d(TAG, "***validateClientCredentialsTokenTime need refresh");
            refresh = true;
        }


        return refresh;
    }

/* *********************************************************************************************
        USER TOKEN OPERATIONS
    **********************************************************************************************/

    /**
     * protocols before start using user token
     *
     * @param c context
     */
    public static boolean canUseUserToken(Context c) {
        // The result is true only when the user is logged in and a non-empty access token is
        // stored. It stays true even if the refresh below fails, because refreshUserToken reports
        // nothing back.
        boolean res = false;
        boolean isUserLogged = SharedPreferencesUtils.getUserIsLogged(c);
        if (isUserLogged) {
            Log.d(TAG, "***canUseUserToken el usurio est\u00e1 logged");

            //la variable del token es null o esta vacia
            if (SharedPreferencesUtils.getUserAccessToken(c) == null || SharedPreferencesUtils.getUserAccessToken(c).equals("")) {
                //Token no valido
                Log.d(TAG, "***user token is null or empty value -> " + SharedPreferencesUtils.getUserAccessToken(c));

                //set user is logged status
                Log.d(TAG, "***set user is logged to false -> ");
                // A logged-in flag with no token is reset to the same values eraseTokenPreferences
                // writes, so from here on the user is treated as logged out.
                SharedPreferencesUtils.saveIsUserLogged(c, false);
                SharedPreferencesUtils.saveUserAccessToken(c, "");
                SharedPreferencesUtils.saveUserRefreshToken(c, "");
                SharedPreferencesUtils.saveUserRefreshTime(c, 0L);
                SharedPreferencesUtils.saveUserTimeExpiresIn(c, 0);
            } else {

                Log.d(TAG, "***canUseUserToken el token no es null se puede usar el token de usuario");
                res = true;

                //valida tiempos el user token
                if (validateUserTokenTime(c)) {
                    Log.d(TAG, "***canUseUserToken necesario refrescar token");

                    // The renewal runs before this method returns, so a caller that reads the user
                    // token afterwards gets the new one when the request succeeded.
                    refreshUserToken(c);
                } else {
                    Log.d(TAG, "***canUseUserToken NO necesario refrescar token");
                }
            }

        }

        return res;
    }

    /**
     * @return true if token required refresh
     * false not need refresh
     */
    public static boolean validateUserTokenTime(Context c) {
        // Same rule as validateClientCredentialsTokenTime, applied to the user token: true means a
        // refresh is needed. The comparison is strict, so equality still counts as valid.
        Log.d(TAG, "***ValidateUserTokenTime");

        long expiresIn = SharedPreferencesUtils.getUserTimeExpiresIn(c);
        // After an erase the lifetime is 0, so any positive elapsed time asks for a refresh.
        expiresIn = expiresIn * 1000;

        long refreshTimeInt = SharedPreferencesUtils.getUserRefreshTime(c);

        long timeNow = Calendar.getInstance().getTimeInMillis();

        Log.d(TAG, "***validateUserTokenTime expires in ->" + expiresIn);

        long restaTiempos = timeNow - refreshTimeInt;

        Log.d(TAG, "***validateUserTokenTime resta ->" + restaTiempos);

        boolean refresh = false;

        if (restaTiempos > expiresIn) {
            // need refresh
            refresh = true;
        }

        Log.d(TAG, "***refreshUserToken " + (restaTiempos > expiresIn));

        return refresh;
    }

    /**
     * requests a new user token with the stored refresh token and saves it
     *
     * @param c context
     */
    public static void refreshUserToken(Context c) {

        // The client id, the secret and the token URL come from ConfigUtil; the URL is the host
        // joined to the user token path.
        String CLIENT_ID = new ConfigUtil(c.getApplicationContext()).getCLIENT_ID();
        String CLIENT_SECRET = new ConfigUtil(c.getApplicationContext()).getCLIENT_SECRET();
        String USER_REQUEST_TOKEN_URL = new ConfigUtil(c.getApplicationContext()).getHOST() + new ConfigUtil(c.getApplicationContext()).getUSER_REQUEST_TOKEN();

        OAuthJSONAccessTokenResponse oAuthResponse = null;
        try {
            // Builds a refresh_token grant with the client credentials and the stored refresh
            // token placed in the form body.
            OAuthClientRequest request = OAuthClientRequest
                    .tokenLocation(USER_REQUEST_TOKEN_URL)
                    .setGrantType(GrantType.REFRESH_TOKEN)
                    .setClientId(CLIENT_ID)
                    .setClientSecret(CLIENT_SECRET)
                    .setRefreshToken(SharedPreferencesUtils.getUserRefreshToken(c))
                    .buildBodyMessage();

            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            //request the new access token
            oAuthResponse = oAuthClient.accessToken(request);

            // Preferences are written only after accessToken returns without throwing. On either
            // OAuth exception the stack trace is printed and the old tokens and time stay in
            // place, so the next time check asks for a refresh again.
            saveUserTokenVariablesInSharedPreferences(c, oAuthResponse);

            Log.d(TAG, "***calls: refresh user token url-> " + request);
            Log.d(TAG, "***calls: refresh user token response-> " + oAuthResponse);

            Log.d(TAG, "calls: refresh user token url-> " + request);
            Log.d(TAG, "calls: refresh user token response-> " + oAuthResponse);

        } catch (OAuthSystemException e) {
            e.printStackTrace();
        } catch (OAuthProblemException e) {
            e.printStackTrace();
        }

    }

    /**
     * after a refresh user a token need to save the variables
     *
     * @param c
     */
    public static void saveUserTokenVariablesInSharedPreferences(Context c, OAuthJSONAccessTokenResponse oAuthResponse) {

        Log.d(TAG, "***refresh user token");

        Log.d(TAG, "***before access_token -> " + maskToken(SharedPreferencesUtils.getUserAccessToken(c)));
        Log.d(TAG, "***before expires_in -> " + SharedPreferencesUtils.getUserTimeExpiresIn(c));
        Log.d(TAG, "***before refresh_token -> " + maskToken(SharedPreferencesUtils.getUserRefreshToken(c)));
        Log.d(TAG, "***before refresh time -> " + SharedPreferencesUtils.getUserRefreshTime(c));
        Log.d(TAG, "***before is user logged -> " + SharedPreferencesUtils.getUserIsLogged(c));

        //save the new values of the user token in shared preferences
        SharedPreferencesUtils.saveUserAccessToken(c, oAuthResponse.getAccessToken());
        // getExpiresIn gives a Long that is narrowed to int here; a response without expires_in
        // makes it null, and intValue then throws.
        SharedPreferencesUtils.saveUserTimeExpiresIn(c, oAuthResponse.getExpiresIn().intValue());
        SharedPreferencesUtils.saveUserRefreshToken(c, oAuthResponse.getRefreshToken());
        // Setting the refresh time to now restarts the lifetime clock that validateUserTokenTime
        // measures.
        SharedPreferencesUtils.saveUserRefreshTime(c, Calendar.getInstance().getTimeInMillis());
        // A successful save marks the user as logged in again, which is the first thing
        // canUseUserToken checks.
        SharedPreferencesUtils.saveIsUserLogged(c, true);

        Log.d(TAG, "***after access_token -> " + maskToken(SharedPreferencesUtils.getUserAccessToken(c)));
        Log.d(TAG, "***after expires_in -> " + SharedPreferencesUtils.getUserTimeExpiresIn(c));
        Log.d(TAG, "***after refresh_token -> " + maskToken(SharedPreferencesUtils.getUserRefreshToken(c)));
        Log.d(TAG, "***after refresh time -> " + SharedPreferencesUtils.getUserRefreshTime(c));
        Log.d(TAG, "***after is user logged -> " + SharedPreferencesUtils.getUserIsLogged(c));
    }

    /**
     * erases the user token values in shared preferences
     *
     * @param c
     */
    public static void eraseTokenPreferences(Context c) {

        Log.d(TAG, "calls report bug eraseTokenPreferences");
        //erase token
        SharedPreferencesUtils.saveUserAccessToken(c, "");
        SharedPreferencesUtils.saveUserRefreshToken(c, "");
        SharedPreferencesUtils.saveUserRefreshTime(c, 0L);
        SharedPreferencesUtils.saveIsUserLogged(c, false);
        SharedPreferencesUtils.saveUserTimeExpiresIn(c, 0);

    }

    /**
     * hides token values in the logs
     */
    private static String maskToken(String token) {
        // Tells null, empty and present apart; every non-empty token, whatever its length, maps to
        // the same four asterisks.
        if (token == null) {
            return "null";
        }
        if (token.isEmpty()) {
            return "empty";
        }
        return "****";
    }

}
