/*
 * Runs an incident report or login as a background task: it gets an OAuth access token, either by
 * a password grant when no user is logged in and both credentials are given, or from the stored
 * user token, then posts the incident JSON with Volley. Shared state flows through fields:
 * doInBackground sets typeIncident and the token response, the Volley listeners and onPostExecute
 * read them, and the progress dialog opened in onPreExecute or logout is closed by hideDialog from
 * whichever path ends the work. On success the main activity is switched to logged-in state; on
 * failure a login dialog is offered again with the same incident.
 */
package com.jaltatia.ecobici.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.ConfigUtil;
import com.jaltatia.ecobici.util.FlavourDialogUtils;
import com.jaltatia.ecobici.util.HTTPDataHandler;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.ShowDialogCallback;
import com.jaltatia.ecobici.util.TokenUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.apache.amber.oauth2.client.OAuthClient;
import org.apache.amber.oauth2.client.URLConnectionClient;
import org.apache.amber.oauth2.client.request.OAuthClientRequest;
import org.apache.amber.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.amber.oauth2.common.exception.OAuthProblemException;
import org.apache.amber.oauth2.common.exception.OAuthSystemException;
import org.apache.amber.oauth2.common.message.types.GrantType;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidenceTask extends AsyncTask<String, String, String> implements ShowProgressDialogInterface {
   public static final String TAG = IncidenceTask.class.getCanonicalName();
    private WeakReference<Context> contextRef;
    private ProgressDialog progressDialog;
    private OAuthJSONAccessTokenResponse response;
    /**
     * Starts as an empty object so the one constructor without a ticket still has a body to send
     * and to hand back to the login dialog.
     */
    private JSONObject incidence = new JSONObject();
    /**
     * Empty until doInBackground reads it from params[2]; onPostExecute calls equals on it, so it
     * must never be null.
     */
    private String typeIncident ="";
    private ConfigUtil configUtil;
    private ShowDialogCallback showDialogCallback;
    /**
     * Gates showProgressDialog; only onPreExecute and logout set it, and hideDialog clears it.
     */
    private boolean shouldShowProgress= false;
    private boolean isUserLogged;
    /**
     * Receives the chained usage task after a LOGIN_USAGE login, and onFinish after every run.
     */
    private TaskRetainerFragment.RunTask runTask;
    FragmentManager fragmentManager;

    public IncidenceTask(FragmentManager fragmentManager, Context context, ShowDialogCallback showDialogCallback, TaskRetainerFragment.RunTask runTask) {
        this.contextRef = new WeakReference<>(context);
        this.fragmentManager = fragmentManager;
        configUtil = new ConfigUtil(context.getApplicationContext());
        this.showDialogCallback = showDialogCallback;
        this.runTask = runTask;
    }

    public IncidenceTask(FragmentManager fragmentManager, Context context, JSONObject incTicket, ShowDialogCallback showDialogCallback, TaskRetainerFragment.RunTask runTask) {
        this.contextRef = new WeakReference<>(context);
        this.fragmentManager = fragmentManager;
        this.incidence = incTicket;
        Log.d("calls incidence", " -> "+ incTicket);
        configUtil = new ConfigUtil(context.getApplicationContext());
        this.showDialogCallback = showDialogCallback;
        this.runTask = runTask;
    }

    protected void onPreExecute(){
        shouldShowProgress = true;
        showProgressDialog();
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays null if the OAuth call throws, if neither branch applies, or if the server returns
        // no token; null is what makes onPostExecute show the login dialog.
        String token = null;
        // Expects at least three params: user, password and incident type; fewer throws
        // ArrayIndexOutOfBoundsException.
        String user = params[0];
        String password = params[1];
        typeIncident = params[2];
        isUserLogged = SharedPreferencesUtils.getUserIsLogged(contextRef.get());

        // A fresh password grant is tried only for a user who is not logged in and supplied both
        // fields; any other case falls back to the stored token if TokenUtils allows it.
        if (!isUserLogged && !"".equals(user) && !"".equals(password)) {
            //User no logged It-s allowed to ask for Token
            Log.d(TAG, "***IncidenceTask user no logged");

            try {
                OAuthClientRequest request = OAuthClientRequest.tokenLocation(configUtil.getHOST()+
                        configUtil.getUSER_REQUEST_TOKEN())
                        .setGrantType(GrantType.PASSWORD)
                        .setClientId(configUtil.getCLIENT_ID())
                        .setClientSecret(configUtil.getCLIENT_SECRET())
                        .setUsername(user)
                        .setPassword(password)
                        .buildBodyMessage();

                OAuthClient client = new OAuthClient(new URLConnectionClient());
                response = client.accessToken(request);
                token = response.getAccessToken();
                Log.d(TAG, "URL --> "+ request);
                Log.d(TAG, "URL response received");

            } catch (OAuthSystemException e) {
                e.printStackTrace();
            } catch (OAuthProblemException e) {
                e.printStackTrace();

            }
            // The token response is persisted only when a token came back, so a failed grant
            // leaves earlier preferences unchanged.
            if(token != null) {
                writeTokenPreferences(response);
            }
        } else if (TokenUtils.canUseUserToken(contextRef.get())) {
            Log.d(TAG, "*** IncidenceTask user puede usar userToken");
            token = SharedPreferencesUtils.getUserAccessToken(contextRef.get());
        }

        if(token != null) {
            Log.d(TAG, "calls report bug token no null, envia incidencia");
            // "LOGIN" means the task only had to obtain a token, so nothing is sent and the dialog
            // is closed here; any other type, including "LOGIN_USAGE", is sent, and the dialog is
            // then closed by the Volley listener.
            if(!"LOGIN".equals(typeIncident)) {
                sendIncidence(typeIncident);
                Log.d("Token", "Send incident");
            } else {
                hideDialog();
            }
        }

        return token;
    }

    @Override
    protected void onPostExecute(String token){
        if(token != null) {
            // The stored context is cast to MainActivity, so this task must be created from that
            // activity.
            changeToLogIn();

            // A usage login chains a usage task through runTask so it runs with the same callback
            // and fragment manager.
            if (typeIncident.equals("LOGIN_USAGE")){
                 Log.d("typeincident", "equal: "+ typeIncident);
                runTask.runTaskWithString(new FlavourUserUsageTask(contextRef.get(), showDialogCallback, fragmentManager),  "", "");
            }
            Log.d("Token", "Access Token retrieved");
        } else {
            // The dialog receives the incident type and ticket so the same report can be retried
            // after the user logs in.
            LoginDialog dialog = LoginDialog.newInstance(typeIncident, incidence, true);
            showDialogCallback.showDialog(dialog, "login error");
            hideDialog();
            Log.d("Token", "No access token retrieved:");
        }
        // Called on both branches so the retainer learns the task ended whatever the outcome.
        runTask.onFinish();
    }

    public void showProgressDialog(){
        Log.d("dlla", "Incidence Task show progress dialog");
        if (shouldShowProgress) {
            // Not cancelable, and stored so hideDialog can dismiss it later from another callback.
            ProgressDialog progressDialog = ProgressDialog.show(contextRef.get(),
                    null, contextRef.get().getResources().getString(R.string.dialog_login_wait));
            progressDialog.setCancelable(false);
            setProgressDialog(progressDialog);
        }
    }

    public void logout(){
        // Forces the flag on because a finished task has cleared it, so the dialog still appears
        // during logout.
        shouldShowProgress=true;
        Log.d("dlla", "showProgress logout");
        showProgressDialog();
        logoutRequest();
    }

    private void eraseTokenPreferences() {
        Log.d(TAG, "calls report bug eraseTokenPreferences");
        TokenUtils.eraseTokenPreferences(contextRef.get());
    }

    private void logoutRequest() {
        // The logout request runs on its own thread, since network calls are not allowed on the
        // main thread. Tokens are erased only if the request does not throw; after a failure they
        // stay as they were. The dialog is hidden either way.
        new Thread(new Runnable() {
            public void run() {
                HTTPDataHandler httpDataHandler;

                try {
                    // CREATE THE PATH TO REQUEST DATA
                    String requestPath = configUtil.getURL_LOGOUT();
                    // request data
                    httpDataHandler = new HTTPDataHandler();
                    httpDataHandler.getHTTPData(requestPath);
                    eraseTokenPreferences();

                } catch (Exception e) {
                    Log.e("logout", "Error loging out");
                }
                hideDialog();
            }
        }).start();

    }

    /**
     * This method saves the response of an OAuthJSONAccessTokenResponse in preferences
     *
     * @param response
     *            OAuthJSONAccessTokenResponse
     */
    private void writeTokenPreferences(OAuthJSONAccessTokenResponse response) {
        // Null only if the grant threw before a response was assigned.
        if (response != null) {
            Log.d(TAG, "calls report bug writeToken in Preferences refresh_time--> "
                    + Calendar.getInstance().getTimeInMillis());
            TokenUtils.saveUserTokenVariablesInSharedPreferences(contextRef.get(), response);
        }
    }

    private void changeToLogIn(){
        MainActivity main = (MainActivity) contextRef.get();
        main.enableLogout();
    }

    private String getURL(String type){
        // Any type other than the five listed leaves the base empty, so the result is just the
        // query string; for example, "INC_BIC" gives URL_INC_BIC + "?access_token=" + token.
        String URL = "";
        ConfigUtil configUtil = new ConfigUtil(contextRef.get());
        // Reads the token from preferences, which doInBackground has already updated after a fresh
        // grant.
        String token = SharedPreferencesUtils.getUserAccessToken(contextRef.get());

        if ("INC_BIC".equals(type)){
            URL = configUtil.getURL_INC_BIC();
        }
        else if ("INC_COMMENT".equals(type)){
            URL = configUtil.getURL_INC_COMMENT();
        }
        else if ("INC_LOST".equals(type)){
            URL = configUtil.getURL_INC_LOST();
        }
        else if ("INC_UNREC".equals(type)){
            URL = configUtil.getURL_INC_UNREC();
        }
        else if ("INC_STA".equals(type)){
            URL = configUtil.getURL_INC_STA();
        }
        Log.d(TAG, "calls report bug add acces token to incidence url --> " + URL);
        URL = URL + "?access_token=" + token;
        return URL;
    }


    private void sendIncidence(String type){
        // 30 s initial timeout, at most one retry, backoff multiplier 1.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(30000, 1, 1);
        String URL = getURL(type);
        Log.d("calls", "sendIncidence type -> "+type);
        // Runs on the main thread once Volley gets a 2xx JSON reply; a missing "ticketNumber" or
        // "isProblemReported" key throws JSONException and shows the generic error dialog, and the
        // finally block closes the progress dialog on every path.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("calls", " response"+ response);
                try {
                    String registerNumber = response.getString("ticketNumber");
                    boolean isProblemReported = response.getBoolean("isProblemReported");

                    if (isProblemReported) {
                        showDialogCallback.showDialog(FlavourDialogUtils.incidenceReportedDialog(contextRef.get(), registerNumber), "fields to fill");

                        Log.d(TAG, "onResponse: Problem reported");
                    } else
                    {
                        showDialogCallback.showDialog(FlavourDialogUtils.incidenceNotReportedDialog(contextRef.get(), registerNumber, R.string.report_problem), "incidence not reported");
                        Log.d(TAG, "onResponse: Problem not reported");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "onResponse: Unexpected response");
                    showDialogCallback.showDialog(FlavourDialogUtils.incidenceErrorDialog(contextRef.get()), "incidence error");
                } finally {
                    hideDialog();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                VolleyLog.e("Error: ", volleyError.getMessage());
                // Without a network response only a timeout shows an error dialog; other
                // connection failures just close the progress dialog.
                if(volleyError.networkResponse == null) {
                    if (volleyError.getClass().equals(TimeoutError.class)) {
                        Log.d(TAG, "onErrorResponse: TimeOut Error");
                        showDialogCallback.showDialog(FlavourDialogUtils.incidenceErrorDialog(contextRef.get()), "incidence error");
                    }
                } else {
                    showDialogCallback.showDialog(FlavourDialogUtils.incidenceErrorDialog(contextRef.get()), "incidence error");
                }
                hideDialog();
            }

        };

        // With a non-null JSON body this Volley constructor sends a POST carrying the incidence
        // object.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(URL, incidence, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(policy);

        // The body is decoded only to log it; the request is already built and is unaffected.
        byte[] body = jsonObjectRequest.getBody();

        if (body != null) {
            try {
                String s = new String(body, "UTF-8");
                Log.d("calls", "req body:"+s);
            } catch (UnsupportedEncodingException e) {
                Log.d("calls", "req body exception");
                e.printStackTrace();

            }
        }
        // A new queue is created per report, using the possibly collected context from the weak
        // reference.
        RequestQueue requestQueue = Volley.newRequestQueue(contextRef.get());
        requestQueue.add(jsonObjectRequest);
    }


    private void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private void hideDialog(){
        // Clearing the flag means later showProgressDialog calls do nothing until onPreExecute or
        // logout sets it again.
        shouldShowProgress=false;

       if(progressDialog != null && progressDialog.isShowing()) {
           progressDialog.dismiss();
       }
    }

    public void setCallback(ShowDialogCallback callback){
        this.showDialogCallback=callback;
    }


}
