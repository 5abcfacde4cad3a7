/*
 * onPreExecute shows a wait dialog that cannot be cancelled, doInBackground makes two requests
 * with the stored user token and keeps both response bodies in fields, and onPostExecute reads
 * those fields on the main thread to choose between the fragment and the error dialog. The context
 * is held only weakly, so the dialogs need it to still be reachable when they are built.
 */
package com.jaltatia.ecobici.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.fragment.UserUsageFragment;
import com.jaltatia.ecobici.util.ConfigUtil;
import com.jaltatia.ecobici.util.FlavourDialogUtils;
import com.jaltatia.ecobici.util.HTTPDataHandler;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.ShowDialogCallback;
import com.jaltatia.ecobici.util.TokenUtils;

import java.lang.ref.WeakReference;

/**
 * Fetches the logged user's usage and invoice histories with the user token and shows them in a
 * UserUsageFragment, or the error dialog when either could not be fetched.
 */
public class FlavourUserUsageTask extends AsyncTask<String, Void, Boolean> implements ShowProgressDialogInterface {

    public static final String TAG = FlavourUserUsageTask.class.getCanonicalName();
    private WeakReference<Context> contextRef;
    private ShowDialogCallback showDialogCallback;
    private FragmentManager fragmentManager;
    private ProgressDialog progressDialog;
    /**
     * Both start empty, and an empty string is the failure signal: doInBackground checks for it
     * when building its result.
     */
    private String usageResponse = "";
    private String invoiceResponse = "";

    public FlavourUserUsageTask(Context context, ShowDialogCallback showDialogCallback, FragmentManager fragmentManager) {
        this.contextRef = new WeakReference<>(context);
        this.showDialogCallback = showDialogCallback;
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Context context = contextRef.get();
        try {
            // When TokenUtils refuses the token, no request is made, both bodies stay empty and
            // the task reports failure.
            if (TokenUtils.canUseUserToken(context)) {
                String token = SharedPreferencesUtils.getUserAccessToken(context);
                ConfigUtil configUtil = new ConfigUtil(context.getApplicationContext());
                HTTPDataHandler httpDataHandler = new HTTPDataHandler();
                usageResponse = httpDataHandler.getHTTPData(configUtil.getURL_USR_USAGE() + "?access_token=" + token);
                // If the usage request throws, this request never runs and invoiceResponse stays
                // empty.
                invoiceResponse = httpDataHandler.getHTTPData(configUtil.getURL_USR_INVOICE() + "?access_token=" + token);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to request user usage: " + e.getMessage());
        }
        // True only when both bodies are non-empty; for example, a filled usage body with an empty
        // invoice body gives false and the error dialog.
        return !"".equals(usageResponse) && !"".equals(invoiceResponse);
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        hideDialog();
        if (loaded) {
            UserUsageFragment fragment = new UserUsageFragment();
            Bundle args = new Bundle();
            args.putString("usageResponse", usageResponse);
            args.putString("invoiceResponse", invoiceResponse);
            fragment.setArguments(args);

            //Remove everything inside the back stack
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        } else {
            showDialogCallback.showDialog(FlavourDialogUtils.incidenceErrorDialog(contextRef.get()), "usage error");
        }
    }

    @Override
    public void showProgressDialog() {
        // The context is dereferenced directly here, so it must still be reachable when
        // onPreExecute runs.
        progressDialog = ProgressDialog.show(contextRef.get(),
                null, contextRef.get().getResources().getString(R.string.dialog_login_wait));
        progressDialog.setCancelable(false);
    }

    private void hideDialog() {
        // The isShowing check leaves a dialog that was already dismissed alone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void setCallback(ShowDialogCallback callback) {
        this.showDialogCallback = callback;
    }
}
