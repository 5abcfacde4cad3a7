package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jaltatia.ecobici.modelrealm.StationRealm;
import com.jaltatia.ecobici.realmdb.RealmDBStations;
import com.jaltatia.ecobici.util.Constants;
import com.jaltatia.ecobici.util.ConstantsMain;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.TokenUtils;
import com.jaltatia.ecobici.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The version check and the map screen: stations, info window, directions, first-run dialogs, help. */
public class MapScreenTest extends AppTestCase {

    /**
     * Only these three files come back; data is one copy per test class, so any other file a test
     * changes stays changed for the tests after it. Also called in the middle of a test to undo a
     * broken file.
     */
    @After
    public void restoreData() throws Exception {
        for (String f : new String[]{"version.json", "stations.json", "status.json"}) {
            Files.copy(Paths.get("stubs/backend/data", f), data.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Asserts the text is there first, so a changed stub fails here instead of leaving the file as
     * it was; replace changes every occurrence.
     */
    private void edit(String file, String from, String to) throws Exception {
        String s = Files.readString(data.resolve(file));
        assertTrue(s.contains(from));
        Files.writeString(data.resolve(file), s.replace(from, to));
    }

    /**
     * Looks only in the top activity's fragment manager, by tag.
     */
    private boolean showing(String tag) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /** The host runner's controller of the activity shown. */
    private ActivityController<?> shownController() {
        // Reads the runner's private controller stack by reflection; its last entry is the
        // activity on top.
        List<ActivityController<?>> stack = ReflectionHelpers.getField(host, "stack");
        return stack.get(stack.size() - 1);
    }

    private Marker marker(String title) {
        // Returns the first marker whose title matches, else fails the test.
        for (Marker m : host.map().getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    private int icon(String title) {
        // Compares resource ids, so this works only for icons built from a drawable resource.
        return marker(title).getIcon().getResourceId();
    }

    /**
     * Valid only while an info window is open; the ids are looked up inside that window's view.
     */
    private String info(int id) {
        return ((TextView) host.map().getShownInfoWindowView().findViewById(id)).getText().toString();
    }

    @Test
    public void versionCheckAtStartAndOnEveryResume() throws Exception {
        start(); // NONE: the map, no dialog
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(showing("force update") || showing("blocked"));

        // Raising the minimum and cycling pause and resume shows that the check runs again on each
        // resume; wait 0 lets the response be handled.
        edit("version.json", "\"minimumVersion\": \"1.0.0\"", "\"minimumVersion\": \"2.0.0\"");
        shownController().pause().resume();
        host.run("wait", "0");
        assertTrue(showing("force update"));
        // button1 is the dialog's positive button; idling the main looper lets the click's intent
        // be recorded before it is read.
        host.topDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context.getString(R.string.web_url), view.getDataString());

        // Changing this quoted value makes a fresh start stop on the splash screen with the
        // blocked dialog instead of reaching the map.
        edit("version.json", "\"1.4.9\"", "\"1.5.0\"");
        start();
        assertTrue(host.top() instanceof SplashScreen);
        assertTrue(showing("blocked"));
        TextView message = ((DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("blocked"))
                .getDialog().findViewById(android.R.id.message);
        assertEquals("This version of the app has been blocked. Please install the latest version.", message.getText().toString());
    }

    @Test
    public void stationsSwitchLayersAndTakeNewStatusAfterTheRefreshInterval() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Written before the launch, so the app reads the shortened interval when it starts; the
        // wait of 2500 then outlasts it.
        context.getSharedPreferences(ConstantsMain.SettingsSP, 0).edit().putLong("REFRESH_TIME", 1000).commit();
        startPastFirstRun();
        // Harbour has 3 bikes and 9 slots: 3 bikes falls with the 1 to 4 cases, orange; 9 free
        // slots in slot mode gives green; the menu entry switches back.
        assertEquals(R.drawable.station_map_orange, icon("2 Harbour"));
        host.run("click", "show_slots");
        assertEquals(R.drawable.station_map_green, icon("2 Harbour"));
        host.run("menu", "show_bicycles");
        assertEquals(R.drawable.station_map_orange, icon("2 Harbour"));
        String token = SharedPreferencesUtils.getClientCredentialsAccessToken(context);

        // Both the status and the list are changed, but only the status is due, so the snippet
        // shows "9|9" while the title keeps the old name; 9 bikes is now green.
        edit("status.json", "\"id\": 2, \"status\": \"OPN\", \"bikes\": 3", "\"id\": 2, \"status\": \"OPN\", \"bikes\": 9");
        edit("stations.json", "\"Harbour\"", "\"Pier\"");
        host.run("wait", "2500"); // the refresh interval passes
        assertEquals("9|9", marker("2 Harbour").getSnippet()); // new status; the list is not due again
        assertEquals(R.drawable.station_map_green, icon("2 Harbour"));
        // The refresh reuses the stored token instead of fetching a new one.
        assertEquals(token, SharedPreferencesUtils.getClientCredentialsAccessToken(context));
    }

    @Test
    public void infoWindowShowsTheStationAndItsStarMarksAFavourite() throws Exception {
        startPastFirstRun();
        host.run("marker", "2 Harbour");
        assertEquals("2 Harbour", info(R.id.tooltip_title));
        assertEquals("3", info(R.id.bikes_number));
        assertEquals("9", info(R.id.slots_number));
        // Empty because start cleared the stored position and none has been set.
        assertEquals("", info(R.id.distace_to)); // no position yet
        // The star stores the station as the only favourite, which the station list's favourites
        // filter then shows.
        host.run("click", "favorite");
        List<StationRealm> favourites = new RealmDBStations(context).findFavorites();
        assertEquals(1, favourites.size());
        assertEquals("2", favourites.get(0).getId());

        host.run("drawer", "nav_stations", "menu", "show_favorites");
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2 Harbour", ((StationRealm) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void infoWindowTapDrawsTheRouteFromThePositionOrShowsTheError() throws Exception {
        startPastFirstRun();
        // Sets a position and taps the marker and its window before the location permission is
        // granted; the grant comes last.
        host.run("location", "55.6", "12.99", "marker", "2 Harbour", "infowindow", "2 Harbour", "grant", "ACCESS_FINE_LOCATION");
        host.run("marker", "2 Harbour");
        // Distance from the set position to the station's stub position, shown with two decimals
        // and " km".
        assertEquals("1.58 km", info(R.id.distace_to));
        host.run("infowindow", "2 Harbour");
        List<Polyline> lines = host.map().getPolylines();
        assertEquals(1, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        // The route runs from the set position to the marker, with the 5 points the directions
        // stub returns.
        assertEquals(new LatLng(55.6, 12.99), points.get(0));
        assertEquals(marker("2 Harbour").getPosition(), points.get(points.size() - 1));
        assertEquals(5, points.size());

        // The app takes its directions address from this property; swapping "/xml" for "/missing"
        // makes the request fail, and finally restores it even if the run throws, so later tests
        // see the working address.
        String url = System.getProperty("directions.url");
        System.setProperty("directions.url", url.replace("/xml", "/missing"));
        try {
            host.run("marker", "3 Old Town Square", "infowindow", "3 Old Town Square");
        } finally {
            System.setProperty("directions.url", url);
        }
        assertEquals(context.getString(R.string.error_when_retrieving_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunDialogsComeInOrder() throws Exception {
        // On a fresh install the privacy policy comes first and the location question only after
        // it is accepted; answering yes asks for fine location.
        start();
        assertTrue(showing("privacy_policy"));
        assertFalse(showing("back location"));
        host.run("click", "accept_button");
        assertTrue(showing("back location"));
        host.run("dialog", "positive");
        assertTrue(host.events.toString().contains("[android.permission.ACCESS_FINE_LOCATION]"));
        // Closing the next popup and opening the map again must not bring either first-run dialog
        // back.
        host.run("click", "btnclose", "drawer", "nav_map");
        assertFalse(showing("privacy_policy") || showing("back location"));
    }

    @Test
    public void thePrivacyPolicyOnScreenIsMadeAgainWithTheActivity() throws Exception {
        start();
        // Switching to night and applying the new configuration recreates the activity while the
        // policy is on screen; accepting in the new one must still store the answer.
        RuntimeEnvironment.setQualifiers("+night"); // the dark theme is turned on while the policy shows
        shownController().configurationChange(context.getResources().getConfiguration());
        host.run("click", "accept_button");
        assertTrue(SharedPreferencesUtils.isPrivacyPolicyShown(context));
    }

    @Test
    public void locationUpdatesStopWhileTheMapIsPausedAndStartAgainOnResume() throws Exception {
        startPastFirstRun();
        host.run("grant", "ACCESS_FINE_LOCATION");
        ShadowLocationManager location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        ActivityController<?> map = shownController();
        // A first pause and resume, once the permission is granted, starts the updates; wait 0
        // runs what the resume posted.
        map.pause().resume();
        host.run("wait", "0");
        assertEquals(1, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        map.pause();
        assertEquals(0, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Resume must add exactly one listener again, not a second.
        map.resume();
        host.run("wait", "0");
        assertEquals(1, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void aStationsListThatFailsToLoadIsFetchedAgainAtTheNextRefresh() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(ConstantsMain.SettingsSP, 0).edit().putLong("REFRESH_TIME", 1000).commit();
        startPastFirstRun();
        // A timestamp of 1 is far in the past, so the next refresh loads the list, and the
        // unreadable file makes that load fail.
        SharedPreferencesUtils.saveStationRefreshTimestamp(context, 1); // the list is due
        Files.writeString(data.resolve("stations.json"), "unreadable");
        host.run("wait", "2500");
        restoreData();
        edit("stations.json", "\"Harbour\"", "\"Pier\"");
        host.run("wait", "2500");
        // Throws unless the failed list was fetched again at the next refresh and the new name
        // reached the markers.
        marker("2 Pier");
    }

    @Test
    public void tutorialOnceADayAtMostFiveTimesAndNeverAfterDontShowAgain() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // One day (86400000 ms) back, in the same yyyy-MM-dd form the app compares; storing it
        // lets the next map visit count as a new day.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        // Three earlier shows, so the next one is the 4th; showing is turned back on after
        // startPastFirstRun turned it off.
        SharedPreferencesUtils.saveCountDialog(context, 3);
        startPastFirstRun();
        SharedPreferencesUtils.saveShowDialog(context, true);
        host.run("drawer", "nav_map");
        assertTrue(showing("welcom")); // 4th show
        host.run("click", "btnclose", "drawer", "nav_map");
        assertFalse(showing("welcom")); // same day
        SharedPreferencesUtils.saveCurrentDateDialog(context, yesterday);
        host.run("drawer", "nav_map");
        assertTrue(showing("welcom")); // 5th show
        host.run("click", "btnclose");
        SharedPreferencesUtils.saveCurrentDateDialog(context, yesterday);
        host.run("drawer", "nav_map");
        assertFalse(showing("welcom")); // no 6th

        // A count of 0 shows the tutorial again, but ticking the checkbox before closing stops it
        // even on a later day.
        SharedPreferencesUtils.saveCountDialog(context, 0);
        host.run("drawer", "nav_map");
        assertTrue(showing("welcom"));
        host.run("click", "check_show_dialog", "click", "btnclose");
        SharedPreferencesUtils.saveCurrentDateDialog(context, yesterday);
        host.run("drawer", "nav_map");
        assertFalse(showing("welcom"));
    }

    @Test
    public void helpShowsTwoPagesWithDots() throws Exception {
        startPastFirstRun();
        host.run("menu", "show_help");
        ViewPager2 pager = (ViewPager2) host.view("tutorial_popup_pager");
        View popup = pager.getRootView();
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) popup.findViewById(R.id.tutorial_popup_pagination)).getChildCount());
        // The first page shows help_box1; after one left swipe it is gone and help_box2 shows.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.help_box1).getVisibility());
        host.run("swipe", "tutorial_popup_pager", "left");
        assertEquals(View.GONE, popup.findViewById(R.id.help_box1).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.help_box2).getVisibility());
    }

    @Test
    public void rulesTokenExpiryRefreshDueAndIcons() throws Exception {
        context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // With an expiry of 3600 and the last refresh 3595 s ago the stored token is still used;
        // 3605 s ago a different one is fetched.
        SharedPreferencesUtils.saveClientCredentialsExpiresIn(context, 3600);
        SharedPreferencesUtils.saveClientCredentialsAccessToken(context, "old");
        SharedPreferencesUtils.saveClientCredentialsRefreshTime(context, now - 3595000);
        assertEquals("old", TokenUtils.validateClientCredentialsToken(context)); // reused until it expires
        SharedPreferencesUtils.saveClientCredentialsRefreshTime(context, now - 3605000);
        assertNotEquals("old", TokenUtils.validateClientCredentialsToken(context));

        RealmDBStations db = new RealmDBStations(context);
        db.deleteAllStations();
        SharedPreferencesUtils.saveStationRefreshTimestamp(context, now);
        // An empty store counts as due even with a fresh timestamp; one stored station makes it
        // not due until the timestamp is 5 s older than the default interval.
        assertTrue(db.validateTimeStamp()); // none stored
        db.createStationsFromJson("[{\"id\":1,\"name\":\"A\",\"address\":\"\",\"stationType\":\"BIKE\",\"location\":{\"lat\":1,\"lon\":2}}]");
        assertFalse(db.validateTimeStamp());
        SharedPreferencesUtils.saveStationRefreshTimestamp(context, now - Constants.NEXT_STATIONS_REFRESH_DEFAULT - 5000);
        assertTrue(db.validateTimeStamp());
        // The bikes and slots time was never written, so it is due; 5 s inside STATUS_REFRESH_TIME
        // it is not, 5 s past it is again.
        assertTrue(db.validateTimeStampOfStationsList(context)); // bikes and slots never refreshed
        db.writeStationRefreshBikesAndSlotsOnlyTimeOnSharedPreferences(now - ConstantsMain.STATUS_REFRESH_TIME + 5000);
        assertFalse(db.validateTimeStampOfStationsList(context));
        db.writeStationRefreshBikesAndSlotsOnlyTimeOnSharedPreferences(now - ConstantsMain.STATUS_REFRESH_TIME - 5000);
        assertTrue(db.validateTimeStampOfStationsList(context));

        // Same colour rules for both types, with tpv icons for "BIKE,TPV": in bike mode 5 bikes is
        // green, 1 to 4 orange, 0 red; in slot mode 0 slots is red and 4 orange; closed is black
        // whatever the counts.
        int[][] cases = { // type (0 BIKE, 1 BIKE,TPV), closed, bikes, slots, mode (0 BIKE, 1 SLOT), icon
                {0, 0, 5, 0, 0, R.drawable.station_map_green}, {0, 0, 4, 9, 0, R.drawable.station_map_orange},
                {0, 0, 1, 9, 0, R.drawable.station_map_orange}, {0, 0, 0, 9, 0, R.drawable.station_map_red},
                {0, 0, 9, 0, 1, R.drawable.station_map_red}, {0, 1, 9, 9, 0, R.drawable.station_map_black},
                {1, 0, 5, 0, 0, R.drawable.tpv_green}, {1, 0, 9, 4, 1, R.drawable.tpv_orange},
                {1, 0, 0, 9, 0, R.drawable.tpv_red}, {1, 1, 9, 9, 1, R.drawable.tpv_black}};
        for (int[] c : cases) {
            StationRealm s = new StationRealm();
            s.setStationType(c[0] == 0 ? "BIKE" : "BIKE,TPV");
            s.setStatus(c[1] == 1 ? "CLS" : "OPN");
            s.setBikes(c[2]);
            s.setSlots(c[3]);
            assertEquals(c[5], Utils.selectIcon(s, c[4] == 0 ? "BIKE" : "SLOT", context).getResourceId());
        }
    }
}
