/*
 * Builds the app's alert dialogs as a DialogFragment whose content comes from static fields rather
 * than from instance state. Each static factory writes the title, message, button text IDs,
 * listeners, flags and a popup type code into those statics, then returns a fresh instance.
 * onCreateDialog later reads whatever the statics hold when the framework asks for the dialog.
 * Because every instance shares the statics, a dialog must be created and shown before the next
 * factory call, or it picks up the newer configuration. Button listeners are chosen by popup type:
 * some types get listeners built here that reach into the hosting activity's fragments, and the
 * rest use the listener a caller passed in.
 */
package com.jaltatia.ecobici.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.fragment.FlavorMapFragment;
import com.jaltatia.ecobici.fragment.MapFragment;
import com.jaltatia.ecobici.fragment.incidence.FlavourIncidenceMainFragment;
import com.jaltatia.ecobici.task.FlavourIncidenceTask;
import com.jaltatia.ecobici.task.TaskRetainerFragment;

import org.json.JSONException;

public class DialogUtils extends DialogFragment {

    //region Fields
    //Popup types
    public static final int SHOW_NO_CONNECTION_POPUP = 0;
    /**
     * Popup type codes stored in which. The two listener getters switch on them, and only
     * INCIDENCE_REPORTED, SAVE_ROUTE_DIALOG, ROUTE_DETAIL_DIALOG and BLOCK_CARD get a positive
     * listener built inside this class.
     */
    public static final int INCIDENCE_REPORTED = 1;
    public static final int INCIDENCE_NOT_REPORTED = 2;
    public static final int INCIDENCE_ERROR = 3;
    public static final int SHOW_MESSAGE = 4;
    public static final int SHOW_BLOCKED_POPUP = 5;
    public static final int SHOW_UPDATE_AVAILABLE_POPUP = 6;
    public static final int SHOW_FORCE_UPDATE = 7;
    public static final int CREATE_ALERT_DIALOG = 8;
    public static final int SAVE_ROUTE_DIALOG = 9;
    public static final int ROUTE_DETAIL_DIALOG = 10;
    public static final int BLOCK_CARD = 11;


    /**
     * Bundle key under which saveRouteDialog stores the route's final time; it is read back when
     * the positive listener is built.
     */
    public static final String SAVE_ROUTE_FINAL_TIME = "SAVE_ROUTE_FINAL_TIME";

    /**
     * Popup type of the most recently configured dialog. Every factory sets it and onCreateDialog
     * reads it, so, like the fields below, it is shared by all instances.
     */
    protected static int which;
    protected static String title;
    protected static String message;
    /**
     * Read by the BLOCK_CARD positive listener as the task's two string arguments.
     */
    protected static String usernameValue;
    protected static String passwordValue;

    /**
     * Decide which buttons onCreateDialog adds and whether back or an outside tap can dismiss the
     * dialog.
     */
    protected static boolean hasPositive;
    protected static boolean hasNegative;
    protected static boolean isCancelable;

    /**
     * String resource IDs for the button labels. They matter only while the matching has-flag is
     * true, because values left by earlier dialogs are not cleared.
     */
    protected static int positiveTextID;
    protected static int negativeTextID;
    protected static int iconID;
    /**
     * Caller-supplied listeners. A null listener still gives a button, and the AlertDialog
     * dismisses on that click without further action.
     */
    protected static DialogInterface.OnClickListener negativeButtonListener;
    protected static DialogInterface.OnClickListener positiveButtonListener;

    /**
     * Set by newInstanceWithIcon and cleared by both newInstance variants, so an icon never
     * carries over into a dialog built through those.
     */
    protected static boolean hasIcon;
    private Activity activity;

    /**
     * Returns a bare instance, so all configuration must already be in the statics.
     */
    protected static DialogUtils newInstance() {
        hasIcon = false;
        return new DialogUtils();
    }

    /**
     * Used by createAlertDialogIcon; iconID is a drawable resource ID passed straight to
     * AlertDialog.Builder.setIcon.
     */
    private static DialogUtils newInstanceWithIcon(int iconID) {
        hasIcon = true;
        DialogUtils.iconID = iconID;
        return new DialogUtils();
    }

    /**
     * Only this variant attaches arguments. Fragment arguments are kept when the fragment is
     * recreated, which is why the save-route time travels here rather than in a static.
     */
    private static DialogUtils newInstance(Bundle args) {
        hasIcon = false;
        DialogUtils dialog = new DialogUtils();
        dialog.setArguments(args);
        Log.d("bndl", "new instance, bund nul?" + (args == null));
        return dialog;
    }

    /**
     * Assembles the AlertDialog from the current statics. A null or empty title or message is
     * skipped, leaving the dialog without that part, and each button appears only when its flag is
     * set.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // Applied on the fragment rather than the builder because DialogFragment controls
        // back-press and outside-touch dismissal of the dialog it hosts.
        setCancelable(isCancelable);
        if (title != null && title.length() > 0)
            adb.setTitle(title);

        if (message != null && message.length() > 0)
            adb.setMessage(message);


        if (hasPositive) {
            // Listeners are resolved with getArguments(), which is null for every factory except
            // saveRouteDialog. Only the SAVE_ROUTE_DIALOG branch reads it.
            adb.setPositiveButton(positiveTextID, getPositiveButtonListener(getArguments()));
        }

        if (hasNegative) {
            adb.setNegativeButton(negativeTextID, getNegativeButtonListener(getArguments()));
        }

        if(hasIcon){
            adb.setIcon(iconID);
        }
        activity = getActivity();
        return adb.create();
    }

    /**
     * Non-cancelable single-OK dialog. The title comes from the caller's string resource and the
     * message appends the email domain on its own line. Its type falls to the default branch, so
     * the empty listener below is the one the button gets.
     */
    public static DialogUtils incidenceNotReportedDialog(Context ctx, String emailDomain, int stringRes) {
        which = INCIDENCE_NOT_REPORTED;
        title = ctx.getResources().getString(stringRes);
        message = ctx.getResources().getString(R.string.incidence_sent_error) + "\n" + emailDomain;
        positiveTextID = R.string.ok;
        hasPositive = true;
        hasNegative = false;
        isCancelable = false;
        positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //just dismiss
            }
        };
        return newInstance();
    }

    /**
     * Chooses the positive listener by popup type. Four types get a listener built here against
     * the live activity; the others get the static listener a factory stored, which may be null.
     */
    private DialogInterface.OnClickListener getPositiveButtonListener(Bundle args) {

        DialogInterface.OnClickListener positiveButtonListener;

        switch (which) {
            case INCIDENCE_REPORTED:
                // Rebuilt from getActivity() instead of reusing the listener
                // incidenceReportedDialog stored, which captured that factory's Context. The host
                // must be a MainActivity for the cast to succeed.
                positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlavourIncidenceMainFragment fragment = new FlavourIncidenceMainFragment();
                        FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();

                        //Remove everything inside the back stack
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // Popping the whole back stack first makes the incidence screen the new
                        // root, so pressing back does not return to screens stacked before it.
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .commit();
                    }
                };
                break;
            case CREATE_ALERT_DIALOG:
                positiveButtonListener = DialogUtils.positiveButtonListener;
                break;
            case SAVE_ROUTE_DIALOG:
                // Read once when the dialog is built. For example, a dialog from
                // saveRouteDialog(..., 90000) passes 90000 to saveRoutePressed.
                final long finalTime = args.getLong(SAVE_ROUTE_FINAL_TIME);
                positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // Does nothing unless the host is MainActivity and the container currently
                        // holds a MapFragment, so a tap after navigating elsewhere has no effect.
                        if (activity instanceof MainActivity) {
                            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                            if (fragment != null && fragment instanceof MapFragment) {
                                ((MapFragment) fragment).saveRoutePressed(finalTime);
                            }
                        }
                    }
                };
                break;
            case ROUTE_DETAIL_DIALOG:
                positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                            if (fragment != null && fragment instanceof MapFragment) {
                                ((MapFragment) fragment).showRouteDetailPressed();
                            }
                        }
                    }
                };
                break;
            case BLOCK_CARD:
                positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ((TaskRetainerFragment.RunTask) getActivity()).runTaskWithString(
                                new FlavourIncidenceTask(getFragmentManager(), getActivity(), (ShowDialogCallback) getActivity(), (TaskRetainerFragment.RunTask) getActivity())
                                , usernameValue, passwordValue, "INC_BLOCK_CARD");
                    }
                };
                break;
            default:
                positiveButtonListener = DialogUtils.positiveButtonListener;
        }
        return positiveButtonListener;
    }

    /**
     * Instance method that writes the same statics as the factories (this. resolves to the static
     * fields) and returns a new instance, not this one.
     */
    public DialogUtils dialogOneButton(String title, String message, int positiveTextID, DialogInterface.OnClickListener positiveButtonListener) {
        this.which = SHOW_MESSAGE;
        this.title = title;
        this.message = message;
        this.positiveTextID = positiveTextID;
        this.hasPositive = true;
        this.hasNegative = false;
        this.isCancelable = false;
        this.positiveButtonListener = positiveButtonListener;
        return newInstance();
    }

    /**
     * The two route dialogs get a listener that notifies a FlavorMapFragment in the container.
     * Every other type falls through to the stored negativeButtonListener, which may be null.
     */
    private DialogInterface.OnClickListener getNegativeButtonListener(Bundle args) {
        switch (which) {
            case SAVE_ROUTE_DIALOG:
            case ROUTE_DETAIL_DIALOG:
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                            if (fragment != null && fragment instanceof FlavorMapFragment) {
                                ((FlavorMapFragment) fragment).cancelSaveRoutePressed();
                            }
                        }
                    }
                };
        }
        return negativeButtonListener;
    }

    /**
     * Untitled, non-cancelable notice with one button wired to the caller's listener.
     * negativeTextID is left untouched but goes unused because hasNegative is false.
     */
    public static DialogUtils showNoConnectionPopUp(Context ctx, DialogInterface.OnClickListener listener) {
        which = SHOW_NO_CONNECTION_POPUP;
        title = null;
        message = ctx.getResources().getString(R.string.versionCheckNoInternet);
        DialogUtils.positiveTextID = R.string.versionCheckNoInternetButton;
        DialogUtils.positiveButtonListener = listener;
        DialogUtils.hasPositive = true;
        DialogUtils.hasNegative = false;
        isCancelable = false;
        return newInstance();
    }

    /**
     * The message resource takes the email domain as a format argument. The listener stored here
     * is not the one the button gets, because the INCIDENCE_REPORTED branch of
     * getPositiveButtonListener builds its own.
     */
    public static DialogUtils incidenceReportedDialog(final Context context, String emailDomain) throws JSONException {
        which = INCIDENCE_REPORTED;
        title = context.getResources().getString(R.string.report_problem);
        message = context.getResources().getString(R.string.form_sent_successfully, emailDomain);
        positiveTextID = R.string.ok;
        hasPositive = true;
        hasNegative = false;
        isCancelable = false;
        positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlavourIncidenceMainFragment fragment = new FlavourIncidenceMainFragment();
                FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();

                //Remove everything inside the back stack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .commit();
            }
        };
        return newInstance();
    }

    /**
     * Same shape as incidenceNotReportedDialog but with a fixed title and no email domain. The
     * empty listener leaves the button's own dismissal as the only effect.
     */
    public static DialogUtils incidenceErrorDialog(Context context) {
        which = INCIDENCE_ERROR;
        title = context.getResources().getString(R.string.report_problem);
        message = context.getResources().getString(R.string.incidence_sent_error);
        positiveTextID = R.string.ok;
        hasPositive = true;
        hasNegative = false;
        isCancelable = false;
        positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };
        return newInstance();
    }

    /**
     * Untitled single-button message. context goes unused because the text arrives already
     * resolved.
     */
    public static DialogUtils showMessage(Context context, String message, DialogInterface.OnClickListener listener) {
        which = SHOW_MESSAGE;
        title = null;
        DialogUtils.message = message;
        DialogUtils.positiveTextID = R.string.versionCheckShowMessageButton;
        hasPositive = true;
        hasNegative = false;
        isCancelable = false;
        DialogUtils.positiveButtonListener = listener;
        return newInstance();
    }

    /**
     * Resolves the title and message resource IDs through context. Null button IDs fall back to
     * defaults; for example, a null positiveResourceId gives versionCheckShowMessageButton. The
     * negative button, when shown, has no listener and only dismisses.
     */
    public static DialogUtils showMessage(Context context, int title, int message, DialogInterface.OnClickListener listener, boolean showNegative, Integer positiveResourceId, Integer negativeResourceId) {
        which = SHOW_MESSAGE;
        DialogUtils.title = context.getString(title);
        DialogUtils.message = context.getString(message);
        DialogUtils.positiveTextID = positiveResourceId != null ? positiveResourceId : R.string.versionCheckShowMessageButton;
        DialogUtils.negativeTextID = negativeResourceId != null ? negativeResourceId : R.string.cancel;
        hasPositive = true;
        hasNegative = showNegative;
        isCancelable = false;
        DialogUtils.positiveButtonListener = listener;
        DialogUtils.negativeButtonListener = null;
        return newInstance();
    }

    /**
     * A null or empty msg falls back to the default blocked text. With no buttons and cancelable
     * off, the dialog offers no way to close it from the dialog itself.
     */
    public static DialogUtils showBlockedPopUp(Context ctx, String msg) {
        if (msg != null) {
            if (!msg.equals("")) {
                message = msg;
            } else {
                message = ctx.getResources().getString(R.string.versionCheckDefaultBlockedText);
            }
        } else {
            message = ctx.getResources().getString(R.string.versionCheckDefaultBlockedText);
        }
        which = SHOW_BLOCKED_POPUP;
        title = null;
        hasPositive = false;
        hasNegative = false;
        isCancelable = false;
        return newInstance();
    }

    /**
     * Same empty-message fallback. The update and later buttons are each wired to their own caller
     * listener.
     */
    public static DialogUtils showUpdateAvailablePopUp(Context context, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener negativeListener) {
        if (msg != null) {
            if (!msg.equals("")) {
                message = msg;
            } else {
                message = context.getResources().getString(R.string.versionCheckDefaultUpdateAvailableText);
            }
        } else {
            message = context.getResources().getString(R.string.versionCheckDefaultUpdateAvailableText);
        }
        which = SHOW_UPDATE_AVAILABLE_POPUP;
        title = context.getResources().getString(R.string.versionCheckUpdateAvailablePopupTitle);
        DialogUtils.positiveTextID = R.string.versionCheckUpdateAvailableUpdateButton;
        DialogUtils.negativeTextID = R.string.versionCheckUpdateAvailableLaterButton;
        hasPositive = true;
        hasNegative = true;
        isCancelable = false;
        DialogUtils.positiveButtonListener = listener;
        DialogUtils.negativeButtonListener = negativeListener;
        return newInstance();
    }

    /**
     * Single update button and not cancelable, so that button, which also dismisses, is the only
     * exit from the dialog.
     */
    public static DialogUtils showForceUpdate(Context context, String msg, DialogInterface.OnClickListener listener) {
        if (msg != null) {
            if (!msg.equals("")) {
                message = msg;
            } else {
                message = context.getResources().getString(R.string.versionCheckDefaultForceUpdateText);
            }
        } else {
            message = context.getResources().getString(R.string.versionCheckDefaultForceUpdateText);
        }
        which = SHOW_FORCE_UPDATE;
        title = context.getResources().getString(R.string.versionCheckForceUpdatePopupTitle);
        DialogUtils.positiveTextID = R.string.versionCheckForceUpdateButton;
        hasPositive = true;
        hasNegative = false;
        isCancelable = false;
        DialogUtils.positiveButtonListener = listener;
        return newInstance();
    }

    public static DialogUtils saveRouteDialog(String title, String message, @StringRes int positiveButtonResourceId, @StringRes int negativeButtonResourceId, long finalTime) {
        initAlertDialog(title, message, false, positiveButtonResourceId, null, negativeButtonResourceId, null, true, true);
        // initAlertDialog sets which to CREATE_ALERT_DIALOG, so it must be overwritten afterwards.
        // Otherwise the positive button would take the null listener passed in, and the bundled
        // final time would never be read.
        which = SAVE_ROUTE_DIALOG;
        final Bundle bundle = new Bundle();
        bundle.putLong(SAVE_ROUTE_FINAL_TIME, finalTime);
        return newInstance(bundle);
    }

    /**
     * Same ordering as saveRouteDialog but without arguments. Both button listeners come from the
     * ROUTE_DETAIL_DIALOG branches.
     */
    public static DialogUtils routeDetailDialog(String title, String message, @StringRes int positiveButtonResourceId, @StringRes int negativeButtonResourceId) {
        initAlertDialog(title, message, false, positiveButtonResourceId, null, negativeButtonResourceId, null, true, true);
        which = ROUTE_DETAIL_DIALOG;
        return newInstance();
    }

    /**
     * Positive button only. The cancel text and null negative listener are passed but not stored,
     * because setNegativeButton is false.
     */
    public static DialogUtils showAlertWithPositiveButton(String message, boolean isCancelable, @StringRes int positiveDialogText, DialogInterface.OnClickListener positiveListener) {
        return createAlertDialog(null, message, isCancelable, positiveDialogText, positiveListener, R.string.cancel, null, true, false);
    }

    /**
     * Two-button dialog with an icon, built through newInstanceWithIcon.
     */
    public static DialogUtils showAlertWithPositiveAndNegativeAndIcon (String title, String message, boolean isCancelable,
                                                                       @StringRes int positiveDialogText, DialogInterface.OnClickListener positiveActionListener,
                                                                       @StringRes int negativeDialogText, DialogInterface.OnClickListener negativeActionListener,
                                                                       int icon){
        return createAlertDialogIcon(title,message, isCancelable, positiveDialogText, positiveActionListener, negativeDialogText, negativeActionListener, true, true, icon);
    }

    public static DialogUtils showAlertWithPositiveAndNegative(String title, String message, boolean isCancelable,
                                                              @StringRes int positiveDialogText, DialogInterface.OnClickListener positiveActionListener,
                                                              @StringRes int negativeDialogText, DialogInterface.OnClickListener negativeActionListener) {
        return createAlertDialog(title, message, isCancelable, positiveDialogText, positiveActionListener, negativeDialogText, negativeActionListener, true, true);
    }

    /**
     * Negative button only. The ok text and null positive listener are not stored, because
     * setPositiveButton is false.
     */
    public static DialogUtils showAlertWithNegativeButton(String message, boolean isCancelable, @StringRes int negativeDialogText, DialogInterface.OnClickListener negativeListener) {
        return createAlertDialog(null, message, isCancelable, R.string.ok, null, negativeDialogText, negativeListener, false, true);
    }

    private static DialogUtils createAlertDialogIcon(String title, String message, boolean isCancelable, @StringRes int positiveDialogText, DialogInterface.OnClickListener positiveActionListener, @StringRes int negativeDialogText, DialogInterface.OnClickListener negativeActionListener, boolean setPositiveButton, boolean setNegativeButton, int icon) {
        initAlertDialog(title, message, isCancelable, positiveDialogText, positiveActionListener, negativeDialogText, negativeActionListener, setPositiveButton, setNegativeButton);
        return newInstanceWithIcon(icon);
    }

    private static DialogUtils createAlertDialog(String title, String message, boolean isCancelable, @StringRes int positiveDialogText, DialogInterface.OnClickListener positiveActionListener, @StringRes int negativeDialogText, DialogInterface.OnClickListener negativeActionListener, boolean setPositiveButton, boolean setNegativeButton) {
        initAlertDialog(title, message, isCancelable, positiveDialogText, positiveActionListener, negativeDialogText, negativeActionListener, setPositiveButton, setNegativeButton);
        return newInstance();
    }

    /**
     * Shared setup for the generic alert factories. It stores type CREATE_ALERT_DIALOG and copies
     * text and listeners for enabled buttons only, so a disabled button keeps the previous
     * dialog's values, which stay unused while its flag is false.
     */
    private static void initAlertDialog(String title, String message, boolean isCancelable, @StringRes int positiveDialogText, DialogInterface.OnClickListener positiveActionListener, @StringRes int negativeDialogText, DialogInterface.OnClickListener negativeActionListener, boolean setPositiveButton, boolean setNegativeButton) {
        which = CREATE_ALERT_DIALOG;
        DialogUtils.title = title;
        DialogUtils.message = message;
        DialogUtils.isCancelable = isCancelable;
        hasPositive = setPositiveButton;
        hasNegative = setNegativeButton;

        if (setPositiveButton) {
            positiveTextID = positiveDialogText;
            DialogUtils.positiveButtonListener = positiveActionListener;
        }

        if (setNegativeButton) {
            negativeTextID = negativeDialogText;
            DialogUtils.negativeButtonListener = negativeActionListener;
        }
    }

    @NonNull
    private static Dialog createAlertDialog2(Activity activity) {
        Log.d("dgut", "createAlert2");

        AlertDialog alert = new AlertDialog.Builder(activity).setMessage("asdasdasd: " + which).create();

        return alert;
    }

    private DialogInterface.OnClickListener dialogButtonAction(String action) {
        switch (action) {
            case "DISMISS":
            default:
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                };
        }
    }
}
