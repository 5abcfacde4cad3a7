/*
 * Hosts the navigation drawer and the fragment container. Drawer taps and the start-up screen go
 * through FlavourMenuNavigation, and the activity tracks whether the map screen is showing so that
 * Back can return to it. Each resume starts a version-check task, and checkAppVersion turns the
 * action in a VersionCheck into a force-update or blocked dialog. Background work requested
 * through the callback interfaces is forwarded to a headless TaskRetainerFragment, which onCreate
 * finds by tag or adds once. The saved login flag decides which of the login or logout drawer
 * items is visible, and the activity stays registered on the bus from onCreate until onDestroy.
 */
package com.jaltatia.ecobici;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.jaltatia.ecobici.model.VersionCheck;
import com.jaltatia.ecobici.task.TaskCheckAppVersion;
import com.jaltatia.ecobici.task.TaskRetainerFragment;
import com.jaltatia.ecobici.util.BusProvider;
import com.jaltatia.ecobici.util.CheckDevice;
import com.jaltatia.ecobici.util.CustomTypefaceSpan;
import com.jaltatia.ecobici.util.FlavourDialogUtils;
import com.jaltatia.ecobici.util.FlavourMenuNavigation;
import com.jaltatia.ecobici.util.MainActivityCallbacks;
import com.jaltatia.ecobici.util.MenuNavigation;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.ShowDialogCallback;
import com.jaltatia.ecobici.util.UtilsMain;

import java.util.ArrayList;

/**
 * This have utils tasks and main initial create logic
 * Menu Options is working here
 * Fragment Transaction is done here
 */

public class MainActivity extends AppCompatActivity implements CheckDevice, NavigationView.OnNavigationItemSelectedListener, MainActivityCallbacks, TaskRetainerFragment.RunTask {

    /**
     * Log tag holding the fully qualified class name, as returned by getName.
     */
    private final String TAG = MainActivity.class.getName();

    /**
     * Set from getTitle in onCreate; afterwards it holds the value produced by
     * convertTextToTypeFace in setTitle.
     */
    private CharSequence mTitle;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * One-shot hand-off slot, null when nothing is pending: setFailureValues fills it and
     * getFailureValuesAndNull empties it on the first read.
     */
    private ArrayList<Integer> failureValuesFromBack;

    private TaskRetainerFragment taskRetainerFragment;

    /**
     * Starts true and is updated by displayStartUpScreen, displayView and displayMapFragment;
     * onBackPressed reads it to choose between returning to the map and leaving the activity.
     */
    private boolean showingMapFragment = true;

    /**
     * Request code sent with the CALL_PHONE permission request in emergencyCall, so the permission
     * result can be matched to that request.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_CALL_PHONE = 1;


    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;

    /**
     * Positive action of the force-update dialog: parses the web_url string resource and starts
     * ACTION_VIEW on it, letting the system pick an app that handles that URI.
     */
    private DialogInterface.OnClickListener goToPlayStoreAction = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            String url = getString(R.string.web_url);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Looks up the headless fragment by tag first, because after recreation the fragment
        // manager has already restored it and adding it unconditionally would create a second one.
        taskRetainerFragment = (TaskRetainerFragment) fm.findFragmentByTag("TaskRetainerFragment");

        if (taskRetainerFragment == null) {
            taskRetainerFragment = new TaskRetainerFragment();
            // The tag must match the lookup above, or every recreation adds another retainer
            // fragment.
            fm.beginTransaction().add(taskRetainerFragment, "TaskRetainerFragment").commit();
        }

        // Read here but used only at the visibility switch below, once the navigation view exists.
        boolean is_user_logged = SharedPreferencesUtils.getUserIsLogged(getBaseContext());
        // Paired with the unregister in onDestroy so the bus stops holding this activity once it
        // is destroyed.
        BusProvider.getInstance().register(this);
        setContentView(R.layout.activity_main);

        mTitle = getTitle();

        // Set up the drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

        mNavigationView.setNavigationItemSelectedListener(this);

        // Relies on the NavigationView's first child being its menu list; any other child type
        // makes this cast throw ClassCastException. NavigationMenuView is a RecyclerView, which is
        // why a vertical divider decoration can be added between the items.
        NavigationMenuView navigationMenuView = (NavigationMenuView) mNavigationView.getChildAt(0);
        navigationMenuView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        Menu navMenu = mNavigationView.getMenu();

        // Menu.size counts hidden items too, so both the login and logout items get the font
        // whichever one is shown later.
        applyFontToMenu(navMenu);

        // Exactly one of the two items ends up visible: login when the saved flag is false, logout
        // when it is true.
        if (!is_user_logged) {
            enableLogin();
        } else {
            enableLogout();
        }

        // The home button has to be enabled for its taps to reach onOptionsItemSelected, where the
        // drawer toggle consumes them.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(/* host Activity */this, mDrawerLayout, R.string.app_name_title, R.string.app_name_title);

        // Opening the drawer hides the soft keyboard, using the root content view as the token
        // source.
        mDrawerToggle = new ActionBarDrawerToggle(/* host Activity */this, mDrawerLayout, R.string.app_name_title, R.string.app_name_title) {
            @Override
            public void onDrawerOpened(View drawerView) {
                UtilsMain.hideKeyboard(findViewById(android.R.id.content), getBaseContext());
            }

            @Override
            public void onDrawerClosed(View view) {
            }
        };

        // Replaces the default indicator with the app's own drawer icon.
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);


        // Registering the toggle lets it follow drawer slides and fire the onDrawerOpened override
        // above.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Runs only on first creation; after recreation the fragment manager restores the
        // container's fragment, and replacing it here would throw that state away.
        if (savedInstanceState == null) {
            displayStartUpScreen();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home taps open or close the drawer and are consumed here; every other item falls through
        // to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title shown in the action bar goes through MixUtils.convertTextToTypeFace first,
        // including the titles set by replaceFragmentAndSetTitle.
        mTitle = MixUtils.convertTextToTypeFace(title, this);
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Applies the regular font to every item of a menu
     *
     * @param mi menu
     */
    private void applyFontToMenu(Menu mi) {
        // Loads assets/fonts/ plus the file name from font_regular; createFromAsset throws if that
        // file is missing.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.font_regular));

        for (int i = 0; i < mi.size(); i++) {

            MenuItem item = mi.getItem(i);

            SpannableString mNewTitle = new SpannableString(item.getTitle());
            // The span covers the whole title, from 0 to its length, with inclusive flags so that
            // text inserted at either end also takes the font.
            mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(mNewTitle);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator after rotation or another
        // configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task is built on every resume because an AsyncTask instance can execute only once,
        // so the version is checked each time the activity returns to the foreground. The
        // application context and this activity are handed to the task.
        TaskCheckAppVersion task = new TaskCheckAppVersion(getApplicationContext(), this);
        task.execute(new String[0]);
    }

    @Override
    public void checkAppVersion(VersionCheck versionCheck) {
        DialogFragment newFragment;
        String TAG_DIALOG;
        try {
            // A null action makes the string switch throw NullPointerException, which is caught
            // and logged below, as are failures from showing a dialog. For example, FORCE_UPDATE
            // shows a dialog tagged "force update" whose action is goToPlayStoreAction, while NONE
            // and unknown actions do nothing.
            switch (versionCheck.getAction()) {
                case "FORCE_UPDATE":
                    newFragment = FlavourDialogUtils.showForceUpdate(this, versionCheck.getText(), goToPlayStoreAction);
                    TAG_DIALOG = "force update";
                    newFragment.show(getSupportFragmentManager(), TAG_DIALOG);
                    break;
                case "BLOCKED":
                    // The blocked popup receives only the text and no click listener.
                    newFragment = FlavourDialogUtils.showBlockedPopUp(this, versionCheck.getText());
                    TAG_DIALOG = "blocked";
                    newFragment.show(getSupportFragmentManager(), TAG_DIALOG);
                    break;
                case "NONE":
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "checkAppVersion: " + e);
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Returning false tells NavigationView not to mark the tapped item as selected.
        displayView(menuItem.getItemId());

        return false;
    }


    private void displayStartUpScreen() {

        // The stored start-up screen id sets the flag before displayView runs; displayView can
        // then override it based on the FragmentChange it gets back.
        int startUpScreen = SettingsPreferences.getStartUpScreen(this);

        showingMapFragment = startUpScreen == R.id.nav_map;

        displayView(startUpScreen);

    }

    /*
    * Main function to change fragments
    * @itemId id of the selected item in the drawer
    * */
    protected void displayView(int itemId) {

        // Only ChangeToMap and ChangeToOther change the flag; any other result leaves it as it
        // was.
        MenuNavigation.FragmentChange fragmentChange = FlavourMenuNavigation.displayFragment(this, itemId, mDrawerLayout, mNavigationView);

        if (fragmentChange == MenuNavigation.FragmentChange.ChangeToMap) {
            showingMapFragment = true;
        } else if (fragmentChange == MenuNavigation.FragmentChange.ChangeToOther) {
            showingMapFragment = false;
        }

        Log.d(TAG, "displayView: end");

    }


    /**
     * Share Application
     *
     */
    public void shareApplication() {
        // Shares plain text made of share_general, a space and web_url, and the user picks the
        // target app.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_general) + " " + getResources().getString(R.string.web_url));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }


    /**
     * Make a emergencyCall
     *
     *
     */
    public void emergencyCall() {

        // Without the permission, this call requests it and shows a toast, but no call is placed;
        // the user has to start emergencyCall again after granting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_ACCESS_CALL_PHONE);

            Toast permissionToast = Toast.makeText(getBaseContext(), getResources().getText(R.string.callPermissionsText), Toast.LENGTH_LONG);
            // On Android 11+ a text toast of an app targeting 11+ has no view (getView() is null),
            // and a view may lack the standard message TextView, hence the null checks before
            // centring the text.
            TextView v = permissionToast.getView() == null ? null : (TextView) permissionToast.getView().findViewById(android.R.id.message);

            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }

            permissionToast.show();

        } else {

            // Runs only when the positive button is pressed. ACTION_CALL dials the number directly
            // rather than opening the dialer, which is why CALL_PHONE is checked first.
            DialogInterface.OnClickListener callListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + getResources().getString(R.string.emergency_call_number)));
                    startActivity(intent);

                }
            };

            // The message reads as want_call_phone, a space, the number and "?", and the dialog
            // offers OK and Cancel buttons with the app icon.
            DialogFragment newFragment = FlavourDialogUtils.showAlertWithPositiveAndNegativeAndIcon(null, getResources().getString(R.string.want_call_phone) + " " + getResources().getString(R.string.emergency_call_number) + "?", true, R.string.ok, callListener, R.string.cancel, null, R.drawable.appicon);
            String TAG_DIALOG = "emergency call";
            newFragment.show(getSupportFragmentManager(), TAG_DIALOG);

        }

    }

    @Override
    public void enableLogout() {
        // Both items must exist in the drawer menu; if either is missing, findItem returns null
        // and setVisible throws NullPointerException.
        mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
        mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
    }

    public void enableLogin() {
        mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
        mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
    }

    @Override
    public void onBackPressed() {

        // Back is handled in order: close an open drawer, go back to the screen a map or form was
        // opened from, then return to the map from any other screen, and only then let the system
        // finish the activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Back-stack entries are popped before the map check, so a screen that was pushed on
            // the stack goes back to the screen it was opened from.
            super.onBackPressed();
        } else if (!showingMapFragment) {
            // When a non-map screen is showing and the back stack is empty, Back goes to the map
            // instead of closing the activity.
            displayMapFragment();
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Returns the pending list and clears the slot, so each list is delivered once and a second
     * call returns null.
     */
    public ArrayList<Integer> getFailureValuesAndNull() {

        ArrayList<Integer> failureList = failureValuesFromBack;

        failureValuesFromBack = null;

        return failureList;
    }

    public void setFailureValues(ArrayList<Integer> failureValues) {
        failureValuesFromBack = failureValues;
    }

    /**
     * Util function that help us to change fragment from fragments
     * We use this for the callbacks-listener
     */
    @Override
    public void showDialog(DialogFragment newFragment, String TAG_DIALOG) {
        newFragment.show(getSupportFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void replaceFragmentAndSetTitle(Fragment fragment, int title) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with INCLUSIVE pops every back-stack entry, and the replace below is not
        // added to the stack, so Back can no longer return to screens stacked earlier.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        // The title arrives as a resource id and is resolved to a string, then shown through the
        // setTitle override above so it gets the custom font.
        setTitle(getResources().getString(title));
    }

    @Override
    public void runTask(AsyncTask asyncTask) {
        // This and the three methods that follow delegate to the retainer fragment and depend on
        // onCreate having assigned it.
        taskRetainerFragment.runTask(asyncTask);
    }

    @Override
    public void runTaskWithString(AsyncTask asyncTask, String... params) {
        taskRetainerFragment.runTask(asyncTask, params);
    }

    @Override
    public ShowDialogCallback getShowDialogCallback() {
        return taskRetainerFragment.getShowDialogCallback();
    }

    @Override
    public void onFinish() {
        taskRetainerFragment.onFinish();
    }


    /**
     * Does nothing while the map is already showing; otherwise it sets the flag before navigating
     * and does not use the FragmentChange result, unlike displayView.
     */
    public void displayMapFragment() {
        if (!showingMapFragment) {
            showingMapFragment = true;
            FlavourMenuNavigation.displayFragment(this, R.id.nav_map, mDrawerLayout, mNavigationView);
        }
    }

    public void updateDrawer() {
    }


}
