/*
 * Groups UI and environment helpers for activities. They set custom fonts on the action bar and on
 * tabs, check connectivity and offer a dialog that leads to wireless settings, hide the keyboard,
 * check Play services and initialise Maps, make map surfaces transparent and read the app label.
 * The methods share no state, and each works only on the context, activity or view passed in. The
 * font helpers load the typeface from assets on every call.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.material.tabs.TabLayout;
import com.jaltatia.ecobici.R;

public class UtilsMain {

    public static void changeActionBarFont(FragmentActivity activity) {
        // Looks up the framework's action_bar_title id by name; when no such view is found, tv is
        // null and nothing changes.
        int actionBarTitle = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView tv = ((TextView) activity.findViewById(actionBarTitle));
        Typeface face = Typeface.createFromAsset(activity.getAssets(), "fonts/" + "Raleway-Bold.ttf");
        if (tv != null) {
            tv.setTypeface(face);
        }
    }

    /**
     * @param c
     * @return true if the active network uses cellular or wifi transport
     */
    public static boolean isOnline(Context c) {
        // Return the current active Network, if present.
        boolean netDetect = false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        /* active network can return null if device is not connected */
        Network networkObj = connectivityManager.getActiveNetwork();

        // With no active network, or no capabilities for it, the result stays false.
        if (networkObj != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(networkObj);

            // Only cellular and Wi-Fi transports count, so a network that uses only Ethernet or
            // Bluetooth returns false.
            if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)))) {
                netDetect = true;

            }
        }
        return netDetect;
    }

    public static void showNoConnectionDialog(final FragmentActivity activity) {
        DialogInterface.OnClickListener setCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The positive button opens the system wireless settings; the negative button gets
                // no listener.
                activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        };

        DialogInterface.OnClickListener backCallback = null;

        // The dialog is shown as a fragment under the tag "logout", through the activity's support
        // fragment manager.
        FlavourDialogUtils.showAlertWithPositiveAndNegative(
                activity.getResources().getString(R.string.internet_settings),
                activity.getResources().getString(R.string.internet_not_enabled),
                true,
                R.string.settings,
                setCallback,
                R.string.cancel,
                backCallback
        ).show(activity.getSupportFragmentManager(), "logout");
    }

    public static void hideKeyboard(View v, Context c) {
        // A null view is ignored, since hiding needs its window token.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /* *********************************************************************************************
        SERVICES NEEDED VALIDATION
    **********************************************************************************************/

    public static boolean validateGoogleServices(Context c) {
        boolean validate = false;

        if (c != null) {
            try {
                // Maps is initialised only after Play services report SUCCESS. A null context, any
                // other status or an exception from the availability check returns false, while an
                // exception from initialize is logged and still returns true.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS) {
                    validate = true;
                }

                //initialize maps when google services are available
                if (validate) {
                    MapsInitializer.initialize(c.getApplicationContext());
                }
            } catch (Exception e) {
                Log.e("UtilsMain", "validateGoogleServices Error: " + e.toString());
            }
        }

        return validate;
    }

    public static void setMapTransparent(ViewGroup group) {
        // Recurses through nested groups and clears the background of every SurfaceView it meets,
        // at any depth.
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public static void changeTabsFont(TabLayout tabLayout, FragmentActivity activity, String path) {

        // Get tab layout.
        ViewGroup tabRoot = (ViewGroup) tabLayout.getChildAt(0);
        // Relies on the TabLayout's first child being the strip that holds one ViewGroup per tab;
        // a tab child that is not a ViewGroup makes the cast throw ClassCastException.
        if (tabRoot == null)
            return;

        // Loop through the tabs.
        for (int i = 0; i < tabRoot.getChildCount(); i++) {

            // Get next tab.
            ViewGroup tabHolder = (ViewGroup) tabRoot.getChildAt(i);
            if (tabHolder == null)
                continue;

            // Loop through holder children.
            for (int j = 0; j < tabHolder.getChildCount(); j++) {

                // Get next view.
                View view = tabHolder.getChildAt(j);
                if (view == null)
                    continue;

                // Check the view is text view.
                if (view instanceof TextView) {

                    // Get custom font.
                    Typeface typeface = Typeface.createFromAsset(activity.getAssets(), path);
                    // The typeface is loaded again for each text view found, not once per call.
                    if (typeface == null)
                        continue;

                    ((TextView) view).setTypeface(typeface);
                }
            }
        }
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal kept in nonLocalizedLabel; otherwise the
        // string resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
