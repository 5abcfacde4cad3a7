/*
 * Builds the login form from its arguments bundle, which the two factories fill, and hands the
 * typed user and password to the host activity's task runner. The flow is one-way: the factories
 * store type, optional incidence JSON and error flag; onCreateDialog reads them once; the positive
 * button calls login, which builds the incidence task. The host activity carries both callbacks
 * the task needs.
 */
package com.jaltatia.ecobici.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.task.FlavourIncidenceTask;
import com.jaltatia.ecobici.task.TaskRetainerFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for user and password and runs the incidence task with them: "LOGIN" only logs in,
 * "LOGIN_USAGE" then shows the usage history, an incidence type also sends the incidence given.
 * With the error flag it first says the last user or password was wrong.
 */
public class LoginDialog extends DialogFragment {

    /**
     * Log tag for the only failure handled here, an incidence string that no longer parses.
     */
    private static final String TAG = LoginDialog.class.getName();
    /**
     * Bundle key of the error flag; when absent it reads as false, so the first dialog shows no
     * error.
     */
    private static final String LOGIN_ERROR = "LOGIN_ERROR";

    public static LoginDialog newInstance(String type) {
        LoginDialog dialog = new LoginDialog();
        Bundle args = new Bundle();
        args.putString(ConstantsMain.TYPE_INCIDENT, type);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds on the one-argument factory, so getArguments() is already set here;
     * incidence.toString() means a null incidence throws NullPointerException.
     */
    public static LoginDialog newInstance(String type, JSONObject incidence, boolean error) {
        LoginDialog dialog = newInstance(type);
        dialog.getArguments().putString(ConstantsMain.JSON_INCIDENCE, incidence.toString());
        dialog.getArguments().putBoolean(LOGIN_ERROR, error);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured as final so the click listener hands the same bundle to login.
        final Bundle args = getArguments();
        boolean error = args.getBoolean(LOGIN_ERROR, false);

        // Inflated with a null root because the AlertDialog supplies the parent when setView
        // attaches it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.login_dialog, null);
        final EditText user = view.findViewById(R.id.login_user_field);
        final EditText password = view.findViewById(R.id.login_password_field);
        TextView errorText = view.findViewById(R.id.login_error_text);
        errorText.setVisibility(error ? View.VISIBLE : View.GONE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(error ? R.string.login_dialog_error_title : R.string.login_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field text is read at click time, not when the dialog is built.
                        login(user.getText().toString(), password.getText().toString(), args);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void login(String user, String password, Bundle args) {
        // Both casts require the host activity to implement ShowDialogCallback and
        // TaskRetainerFragment.RunTask; any other host throws ClassCastException here.
        ShowDialogCallback showDialogCallback = (ShowDialogCallback) getActivity();
        TaskRetainerFragment.RunTask runTask = (TaskRetainerFragment.RunTask) getActivity();
        FlavourIncidenceTask task;
        String incidence = args.getString(ConstantsMain.JSON_INCIDENCE);
        // Without a stored incidence the task is built without JSON, which covers the pure login
        // types.
        if (incidence != null) {
            JSONObject incidenceJson = new JSONObject();
            try {
                // If parsing fails the empty object from the line above is kept, so the task still
                // runs, sending {} as the incidence.
                incidenceJson = new JSONObject(incidence);
            } catch (JSONException e) {
                Log.e(TAG, "login: " + e.getMessage());
            }
            task = new FlavourIncidenceTask(getParentFragmentManager(), getActivity(), incidenceJson, showDialogCallback, runTask);
        } else {
            task = new FlavourIncidenceTask(getParentFragmentManager(), getActivity(), showDialogCallback, runTask);
        }
        // The type string chooses what the task does after logging in; user and password are
        // passed as typed, even when empty.
        runTask.runTaskWithString(task, user, password, args.getString(ConstantsMain.TYPE_INCIDENT));
    }
}
