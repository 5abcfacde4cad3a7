/*
 * Handles a navigation-drawer selection by mapping the menu item ID either to a new root fragment
 * for the main container or to a side action: login, logout, a task launch, share or an emergency
 * call. When a fragment was chosen, the back stack is emptied and the fragment replaces the
 * container content. The drawer is closed in every case, and a FragmentChange tells the caller
 * what kind of switch happened. Several paths cast the activity to MainActivity,
 * ShowDialogCallback or TaskRetainerFragment.RunTask, so it must implement all of these.
 */
package com.jaltatia.ecobici.util;

import android.content.DialogInterface;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.fragment.AboutFragment;
import com.jaltatia.ecobici.fragment.FlavorMapFragment;
import com.jaltatia.ecobici.fragment.RoutesFragment;
import com.jaltatia.ecobici.fragment.StationsFragment;
import com.jaltatia.ecobici.fragment.TutorialSlideFlavourFragment;
import com.jaltatia.ecobici.fragment.incidence.FlavourIncidenceMainFragment;
import com.jaltatia.ecobici.task.FlavourIncidenceTask;
import com.jaltatia.ecobici.task.FlavourUserUsageTask;
import com.jaltatia.ecobici.task.TaskRetainerFragment;

public class MenuNavigation {
    private static final String TAG = MenuNavigation.class.getCanonicalName();

    /**
     * Result of displayFragment: NoChange when no screen was swapped, ChangeToMap for the map, and
     * ChangeToOther for any other screen change, including the usage path that starts a task.
     */
    public enum FragmentChange {
        NoChange,
        ChangeToMap,
        ChangeToOther
    }

    public static FragmentChange displayFragment(FragmentActivity activity, int itemId, DrawerLayout mDrawerLayout, NavigationView mNavigationView) {
        Fragment fragment = null;
        FragmentChange fragmentChange = FragmentChange.NoChange;
        // Read once before the switch, so each branch sees the login state at the moment of the
        // tap.
        boolean userIsLogged = SharedPreferencesUtils.getUserIsLogged(activity);
        switch (itemId) {
            case R.id.nav_map: /* Load the map fragment */
                Log.d(TAG, "displayView: Constants.MAP");
                fragment = new FlavorMapFragment();
                fragmentChange = FragmentChange.ChangeToMap;
                break;
            case R.id.nav_about: /* Load the about us fragment */
                Log.d(TAG, "displayView: Constants.ABOUT");
                fragment = new AboutFragment();
                fragmentChange = FragmentChange.ChangeToOther;
                break;
            case R.id.nav_login: /* Show the login dialog */
                Log.d(TAG, "displayView: Constants.LOGIN");
                // Login requires connectivity. When the user is already logged in the tap does
                // nothing, and the result stays NoChange.
                if (UtilsMain.isOnline(activity.getApplicationContext())) {
                    if (!userIsLogged) {
                        LoginDialog d = LoginDialog.newInstance("LOGIN");
                        d.show(activity.getSupportFragmentManager(), "login dialog");
                    }
                } else {
                    UtilsMain.showNoConnectionDialog(activity);
                }
                break;
            case R.id.nav_logout:
                if (UtilsMain.isOnline(activity.getApplicationContext())) {
                    if (userIsLogged) {
                        String message = activity.getString(R.string.want_to_logout);
                        // Runs only after the user confirms: it starts the logout task, swaps the
                        // visibility of the login and logout menu items, and returns to the map.
                        // The cancel button has no listener, so declining only dismisses the
                        // dialog.
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentManager fm = activity.getSupportFragmentManager();
                                new FlavourIncidenceTask(fm, activity, (ShowDialogCallback) activity, (TaskRetainerFragment.RunTask) activity).logout();
                                mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
                                mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
                                ((MainActivity) activity).displayMapFragment();
                            }
                        };
                        FlavourDialogUtils.showAlertWithPositiveAndNegativeAndIcon(
                                activity.getResources().getString(R.string.logout), message, true,
                                R.string.ok, positiveListener,
                                R.string.cancel, null,
                                R.drawable.appicon
                        ).show(activity.getSupportFragmentManager(), "logout");
                    }
                } else {
                    UtilsMain.showNoConnectionDialog(activity);
                }
                break;
            case R.id.nav_route: /* Load the route fragment */
                Log.d(TAG, "displayView: Constants.ROUTES");
                fragment = new RoutesFragment();
                fragmentChange = FragmentChange.ChangeToOther;
                break;
            case R.id.nav_stations: /* Load the stations fragment */
                Log.d(TAG, "displayView: Constants.STATIONS");
                fragment = new StationsFragment();
                fragmentChange = FragmentChange.ChangeToOther;
                break;
            case R.id.nav_users:/* Load the login or user usage fragment */
                Log.d(TAG, "displayView: Constants.USERS");
                // No fragment is set on this path, so the container replacement below is skipped
                // even though ChangeToOther is returned; the task is handed the fragment manager
                // instead. Logged-out users get a login dialog tagged LOGIN_USAGE rather than
                // LOGIN.
                if (userIsLogged) { //Load the user fragment
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    ((TaskRetainerFragment.RunTask) activity).runTaskWithString(new FlavourUserUsageTask(activity, (ShowDialogCallback) activity, fragmentManager), "", "");
                    fragmentChange = FragmentChange.ChangeToOther;
                } else { //Ask the username and password
                    LoginDialog d = LoginDialog.newInstance("LOGIN_USAGE");
                    d.show(activity.getSupportFragmentManager(), "login dialog");
                }
                break;
            case R.id.nav_how_to:
                Log.d(TAG, "displayView: Constants.TUTORIAL ");
                fragment = new TutorialSlideFlavourFragment();
                fragmentChange = FragmentChange.ChangeToOther;
                break;
            case R.id.nav_incidence:
                Log.d(TAG, "displayView: Constants.INCIDENCES");
                fragment = new FlavourIncidenceMainFragment();
                fragmentChange = FragmentChange.ChangeToOther;
                break;
            // Share and emergency act through MainActivity and leave both the fragment and the
            // result unchanged.
            case R.id.nav_share:
                Log.d(TAG, "displayView: Constants.SHARE");
                ((MainActivity) activity).shareApplication();
                break;
            case R.id.nav_emergency:
                Log.d(TAG, "displayView: Constants.EMERGENCY");
                ((MainActivity) activity).emergencyCall();
                break;
        }
        // Popping the whole back stack inclusively before replacing makes the chosen screen the
        // new root, so back does not return to screens opened before it.
        if (fragment != null) {
            Log.d(TAG, "displayView: fragmentManager");
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            //Remove everything inside the back stack
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
        //Closing drawer on item click.
        mDrawerLayout.closeDrawer(mNavigationView);
        // Unknown item IDs match no branch and yield NoChange, though the drawer is still closed.
        return fragmentChange;
    }
}
