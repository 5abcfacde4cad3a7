/*
 * Drives the app end to end through login, logout, token refresh and the usage and invoice lists,
 * checking the tokens SharedPreferencesUtils stores and the fragment on screen. Every test first
 * calls startPastFirstRun, then sends scripted steps to host and reads the shown fragment. The
 * helpers share state with the tests: login drives the dialog, texts flattens a view's text, and
 * row renders one list item. Known users and passwords are served by the test backend; the last
 * test instead feeds JSON through fragment arguments.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.material.navigation.NavigationView;
import com.jaltatia.ecobici.fragment.FlavorMapFragment;
import com.jaltatia.ecobici.fragment.UserInvoiceFragment;
import com.jaltatia.ecobici.fragment.UserUsageFragment;
import com.jaltatia.ecobici.model.UserInvoice;
import com.jaltatia.ecobici.model.UserUsage;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;

import org.junit.Test;

/** Login, logout, usage and invoice history, against the backend stand-in's users. */
public class AccountTest extends AppTestCase {

    /**
     * Steps run in order: open drawer item nav, type into the user and password fields, then press
     * the dialog's positive button.
     */
    private void login(String nav, String user, String password) throws Exception {
        host.run("drawer", nav, "type", "login_user_field", user, "type", "login_password_field", password, "dialog", "positive");
    }

    private boolean drawerShows(int id) {
        // Reads the visibility of a drawer menu item; login and logout are toggled by hiding one
        // and showing the other.
        return ((NavigationView) host.top().findViewById(R.id.navigation_view)).getMenu().findItem(id).isVisible();
    }

    private static String texts(View v) {
        // A TextView stops the recursion, so an EditText or Button inside it counts once, as its
        // own text.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        // Depth-first in child order, each text followed by "|". Example: a row holding TextViews
        // "A" and "B" gives "A|B|", so "|B|" matches a whole label that is not the first.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private String row(int i) {
        ListFragment f = (ListFragment) shown();
        // A null convertView forces a freshly bound view for item i, so the text reflects the
        // adapter's current data.
        return texts(f.getListAdapter().getView(i, null, f.getListView()));
    }

    private String token() {
        return SharedPreferencesUtils.getUserAccessToken(context);
    }

    @Test
    public void loginNeedsAConnectionAndTheRightPasswordThenStoresTheTokensAndShowsLogout() throws Exception {
        startPastFirstRun();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // A null active network makes the app report no connection; the saved info is restored
        // after the dialog is dismissed.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.run("drawer", "nav_login");
        assertTrue(texts(host.topDialog().getWindow().getDecorView()).contains(context.getString(R.string.internet_not_enabled)));
        host.run("dialog", "negative");
        shadowOf(cm).setActiveNetworkInfo(wifi);

        login("nav_login", "anna", "wrong");
        // A wrong password reopens the dialog with its error text visible and leaves the tokens
        // empty.
        assertTrue(host.view("login_error_text").isShown());
        assertFalse(SharedPreferencesUtils.getUserIsLogged(context));
        assertEquals("", token());
        host.run("dialog", "negative");

        login("nav_login", "anna", "bike1234");
        assertTrue(SharedPreferencesUtils.getUserIsLogged(context));
        assertFalse(token().isEmpty());
        assertFalse(SharedPreferencesUtils.getUserRefreshToken(context).isEmpty());
        // The login response's lifetime is stored as sent.
        assertEquals(3600, SharedPreferencesUtils.getUserTimeExpiresIn(context));
        assertTrue(drawerShows(R.id.nav_logout));
        assertFalse(drawerShows(R.id.nav_login));
    }

    @Test
    public void logoutAsksThenErasesTheTokensAndShowsTheMapButKeepsThemWhenTheBackendFails() throws Exception {
        startPastFirstRun();
        login("nav_login", "anna", "bike1234");
        host.run("drawer", "nav_users");
        assertTrue(shown() instanceof UserUsageFragment);

        host.run("drawer", "nav_logout");
        assertTrue(texts(host.topDialog().getWindow().getDecorView()).contains(context.getString(R.string.want_to_logout)));
        host.run("dialog", "positive");
        // Confirming logout clears the flag and both tokens and returns to the map.
        assertFalse(SharedPreferencesUtils.getUserIsLogged(context));
        assertEquals("", token());
        assertEquals("", SharedPreferencesUtils.getUserRefreshToken(context));
        assertTrue(drawerShows(R.id.nav_login));
        assertTrue(shown() instanceof FlavorMapFragment);

        login("nav_login", "anna", "bike1234");
        String token = token();
        // With the backend down the logout request fails, so the tokens and the flag must stay as
        // they were; startBackend runs in finally so a failure here does not break the next tests.
        stopBackend();
        try {
            host.run("drawer", "nav_logout", "dialog", "positive");
        } finally {
            startBackend();
        }
        assertTrue(SharedPreferencesUtils.getUserIsLogged(context));
        assertEquals(token, token());
        // The progress dialog must close even on the failure path.
        assertNull(host.topDialog()); // the progress dialog is gone
    }

    @Test
    public void userWhenLoggedOutLogsInFirstThenListsUsageAndSwitchesToInvoicesAndBack() throws Exception {
        startPastFirstRun();
        login("nav_users", "anna", "bike1234");

        assertTrue(shown() instanceof UserUsageFragment);
        assertEquals(5, ((ListFragment) shown()).getListAdapter().getCount());
        assertTrue(row(0).contains("|Central Station|"));
        assertTrue(row(0).contains("|University|"));
        assertTrue(row(4).contains("|Market Hall|"));

        host.run("menu", "show_invoice");
        assertTrue(shown() instanceof UserInvoiceFragment);
        assertEquals(3, ((ListFragment) shown()).getListAdapter().getCount());
        assertTrue(row(0), row(0).contains("|PENDING|10.00 SEK|"));
        assertTrue(row(2), row(2).contains("|PAID|250.00 SEK|"));

        host.run("menu", "show_usage");
        assertTrue(shown() instanceof UserUsageFragment);
        assertEquals(5, ((ListFragment) shown()).getListAdapter().getCount());
    }

    @Test
    public void aUserWithoutHistorySeesTheNoDataTexts() throws Exception {
        startPastFirstRun();
        login("nav_login", "erik", "cycle5678");
        host.run("drawer", "nav_users");
        assertEquals(context.getString(R.string.no_data), text("no_reg"));
        host.run("menu", "show_invoice");
        assertEquals(context.getString(R.string.no_reg_user_invoice), text("no_reg"));
    }

    @Test
    public void anExpiredUserTokenIsRefreshedWithTheRefreshTokenBeforeUse() throws Exception {
        startPastFirstRun();
        login("nav_login", "anna", "bike1234");
        String token = token(), refresh = SharedPreferencesUtils.getUserRefreshToken(context);
        host.run("drawer", "nav_users");
        assertEquals(token, token());

        // Moves the receive time 3601 s back, one second past the 3600 s lifetime, so the next use
        // must refresh.
        SharedPreferencesUtils.saveUserRefreshTime(context, System.currentTimeMillis() - 3601 * 1000L);
        // Leaving and reopening the usage screen makes it load again with the aged token.
        host.run("drawer", "nav_map", "drawer", "nav_users");
        assertNotEquals(token, token());
        // The refresh token is rotated too, not only the access token.
        assertNotEquals(refresh, SharedPreferencesUtils.getUserRefreshToken(context));
        // The receive time is reset to roughly now.
        assertTrue(SharedPreferencesUtils.getUserRefreshTime(context) > System.currentTimeMillis() - 60000);
        assertTrue(shown() instanceof UserUsageFragment);
    }

    @Test
    public void usageKeepsTheServerOrderInvoicesAreListedBackwardsAndEachNewMonthGetsAHeader() throws Exception {
        startPastFirstRun();
        Bundle args = new Bundle();
        // Fragment arguments carry canned JSON, so this test needs no login or network.
        args.putString("usageResponse", "{\"usageHistory\":[" + usage("2026-11-20") + "," + usage("2026-11-03") + ","
                + usage("2026-10-31") + "," + usage("2025-10-15") + "]}");
        args.putString("invoiceResponse", "{\"invoiceHistory\":[" + invoice(1, "2026-09-05") + "," + invoice(2, "2026-10-01") + ","
                + invoice(3, "2026-10-20") + "," + invoice(4, "2026-11-02") + "]}");
        UserUsageFragment usage = new UserUsageFragment();
        usage.setArguments(args);
        ((FragmentActivity) host.top()).getSupportFragmentManager().beginTransaction().replace(R.id.container, usage).commitNow();
        // Waits for the activity to finish showing the fragment, so its menu exists for the switch
        // to invoices.
        host.run("wait", "0"); // the screen shows it, with its menu

        ListAdapter a = usage.getListAdapter();
        String[] dates = {"2026-11-20", "2026-11-03", "2026-10-31", "2025-10-15"};
        // A header marks the first entry of a new month: the second usage shares the first's
        // month, while the fourth shares the third's month but not its year, and still gets one.
        int[] headers = {1, 0, 1, 1};
        for (int i = 0; i < 4; i++) {
            assertTrue(((UserUsage) a.getItem(i)).getDateStart().startsWith(dates[i]));
            assertEquals("usage " + i, headers[i], ((UserUsage) a.getItem(i)).getHeader());
        }
        // The first row renders its month header as the first text.
        assertTrue(row(0).startsWith("November 2026|"));

        host.run("menu", "show_invoice");
        a = ((ListFragment) shown()).getListAdapter();
        // Invoices are given oldest first with amount equal to their number, so the reversed list
        // reads 4, 3, 2, 1.
        double[] amounts = {4, 3, 2, 1};
        // After reversal the two invoices that share a month sit at positions 1 and 2, so only the
        // second of them lacks a header.
        headers = new int[]{1, 1, 0, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(amounts[i], ((UserInvoice) a.getItem(i)).getAmount(), 0);
            assertEquals("invoice " + i, headers[i], ((UserInvoice) a.getItem(i)).getHeader());
        }
    }

    private static String usage(String day) {
        // One usage entry on the given day, started and ended the same morning at fixed times.
        return "{\"stationStart\":\"A\",\"stationEnd\":\"B\",\"dateStart\":\"" + day + "T08:00:00\",\"dateEnd\":\"" + day + "T08:20:00\"}";
    }

    private static String invoice(int n, String day) {
        // Amount equals n, so the list order can be checked by amount alone.
        return "{\"id\":" + n + ",\"amount\":" + n + ".0,\"currencyId\":\"SEK\",\"date\":\"" + day + "T09:00:00\",\"type\":\"PAID\",\"status\":\"Pass\"}";
    }
}
