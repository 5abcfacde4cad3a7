/*
 * Records rides in two ways. Through the main screen, location is granted and position fixes are
 * scripted. Directly on a RouteController, a listener collects the distance and speed it reports.
 * The screen tests check the recording controls, the drawn line and markers across a rotation, and
 * the save and cancel dialogs. They also check the route stored through RealmDBRoutes and shown
 * again on the detail map. The controller test checks how a saved route's distance, speeds,
 * calories, CO2, path and date fields are derived from three fixes.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jaltatia.ecobici.fragment.RouteMapFragment;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;
import com.jaltatia.ecobici.services.route.controller.RouteController;
import com.jaltatia.ecobici.util.MixUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RecordRouteTest extends AppTestCase {

    /**
     * A short ride of three fixes used in order; both the drawn polyline and the stored distance
     * are checked against them.
     */
    private static final double[][] RIDE = {{55.6050, 13.0038}, {55.6056, 13.0046}, {55.6065, 13.0051}};

    @Test
    public void recordingDrawsTheRideKeepsItOnRotationAndSavesItForTheDetailMap() throws Exception {
        // Fine location is granted up front, so rec starts recording at once instead of asking for
        // a permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startPastFirstRun();
        // Elapsed-clock reading taken before recording; after stop, the time since this reading is
        // the upper bound for the stored route time.
        long before = SystemClock.elapsedRealtime();
        host.run("click", "route_rec");
        // While recording, stop replaces rec and the route popup is shown.
        assertTrue(host.view("route_stop").isShown());
        assertFalse(host.top().findViewById(R.id.route_rec).isShown());
        assertTrue(host.view("route_popup").isShown());

        // Fixes further apart than the service's fastest interval (1 s); the screen turns midway.
        host.run("location", "" + RIDE[0][0], "" + RIDE[0][1], "wait", "1500",
                "location", "" + RIDE[1][0], "" + RIDE[1][1], "rotate", "wait", "1500",
                "location", "" + RIDE[2][0], "" + RIDE[2][1]);
        assertFalse(text("chronometer").equals("00:00:00"));
        // Expected distance is the sum of the two segments measured with Location.distanceBetween,
        // then formatted with the app's MixUtils.
        float metres = between(RIDE[0], RIDE[1]) + between(RIDE[1], RIDE[2]);
        assertEquals(MixUtils.formatDist(metres), text("route_distance"));
        assertFalse(text("route_speed").equals(MixUtils.parseSpeedToKMH(0)));
        // Before stop there is a start marker but no end marker, and the line kept all three
        // points through the rotation.
        assertRide(host.map().getPolylines(), host.map().getMarkers(), false);

        host.run("click", "route_stop");
        long elapsed = SystemClock.elapsedRealtime() - before;
        assertTrue(dialogShows(R.string.save_route));
        host.run("dialog", "positive");

        // findRoutes(1) returns every stored route, so exactly one means the ride was saved once.
        List<RouteRealm> stored = new RealmDBRoutes(context).findRoutes(1);
        assertEquals(1, stored.size());
        RouteRealm route = stored.get(0);
        assertEquals(metres, route.getDistance(), 0.01);
        // Two 1500 ms waits between fixes give at least 3000 ms; the upper bound is the time
        // measured around the whole recording.
        assertTrue(route.getTime() >= 3000 && route.getTime() <= elapsed);
        assertEquals("mechanical", route.getBikeType());

        // After the save, a second dialog offers the route detail; accepting it opens the route
        // map with the end marker at the last point.
        assertTrue(dialogShows(R.string.route_detail));
        host.run("dialog", "positive");
        assertTrue(shown() instanceof RouteMapFragment);
        assertRide(host.map().getPolylines(), host.map().getMarkers(), true);
    }

    /**
     * Whether the top dialog has any view showing the given string resource, searched from the
     * window's decor view.
     */
    private boolean dialogShows(int text) {
        ArrayList<View> found = new ArrayList<>();
        host.topDialog().getWindow().getDecorView().findViewsWithText(found, context.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** One polyline through the ride, the start marker at its first point and the end one (if asked) at its last. */
    private void assertRide(List<Polyline> lines, List<Marker> markers, boolean ended) {
        assertEquals(1, lines.size());
        assertEquals(ContextCompat.getColor(context, R.color.purple_poyline), lines.get(0).getColor());
        List<LatLng> expected = new ArrayList<>();
        for (double[] p : RIDE) expected.add(new LatLng(p[0], p[1]));
        assertEquals(expected, lines.get(0).getPoints());
        // Markers are told apart only by icon resource, so a missing end marker leaves end as
        // null.
        LatLng start = null, end = null;
        for (Marker m : markers) {
            if (m.getIcon().getResourceId() == R.drawable.ic_start) start = m.getPosition();
            if (m.getIcon().getResourceId() == R.drawable.ic_end) end = m.getPosition();
        }
        assertEquals(expected.get(0), start);
        assertEquals(ended ? expected.get(2) : null, end);
    }

    @Test
    public void recAsksForLocationThenForTheGpsWithoutAPosition() throws Exception {
        startPastFirstRun();
        host.run("click", "route_rec");
        // Without fine location granted, pressing rec requests background location as the only
        // permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked.requestedPermissions));

        // Once granted but with no position known, the app offers the GPS settings; declining
        // leaves recording off, so stop stays hidden.
        host.run("grant", "ACCESS_BACKGROUND_LOCATION");
        assertTrue(dialogShows(R.string.gps_settings));
        host.run("dialog", "negative");
        assertFalse(host.top().findViewById(R.id.route_stop).isShown());
    }

    @Test
    public void stopThenCancelStoresNothingAndEnablesClearRoutes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startPastFirstRun();
        // Two fixes, then stop; the negative answer to the save dialog discards the ride.
        host.run("click", "route_rec", "location", "55.6050", "13.0038", "wait", "1500",
                "location", "55.6056", "13.0046", "click", "route_stop", "dialog", "negative");
        assertTrue(new RealmDBRoutes(context).findRoutes(1).isEmpty());
        assertNull(host.topDialog());
        assertTrue(shadowOf(host.top()).getOptionsMenu().findItem(R.id.clear_routes).isEnabled());
    }

    @Test
    public void distanceAndSpeedFollowTheFixesAndTheSavedRouteCarriesItsFiguresAndDates() throws Exception {
        // Works on the controller alone, without an activity screen, on an emptied default Realm,
        // so the period queries find only this route.
        context = RuntimeEnvironment.getApplication();
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        final List<Float> distances = new ArrayList<>(), speeds = new ArrayList<>();
        RouteController controller = new RouteController();
        // Only drawDistance and drawSpeed are recorded; the drawing callbacks return null because
        // there is no map here.
        controller.setRouteLocationChangedListener(new RouteController.OnRouteLocationChangedListener() {
            public Polyline drawPolyline(Polyline polylineRoute, double latitude, double longitude) { return null; }
            public void centerMap(Location location) { }
            public Polyline addInitialPolyline(double latitude, double longitude) { return null; }
            public Marker addPolylineIcon(int color, double latitude, double longitude) { return null; }
            public void drawDistance(float distance) { distances.add(distance); }
            public void drawSpeed(float speed) { speeds.add(speed); }
        });
        // a to b is a step north and b to c a step east, giving the two segments noted further
        // down.
        double[] a = {55.6000, 13.0}, b = {55.6009, 13.0}, c = {55.6009, 13.0030};
        controller.addLocation(fix(a, 0, -1));
        controller.addLocation(fix(b, 10000, -1)); // no speed in the fix: the segment over its 10 s
        controller.addLocation(fix(c, 40000, 3f)); // the fix's own speed
        float ab = between(a, b), metres = ab + between(b, c);
        // The first fix reports zero distance and speed; each later fix adds its segment to the
        // running distance.
        assertEquals(Arrays.asList(0f, ab, metres), distances);
        // When a fix has no speed, speed falls back to segment length over the time between fixes:
        // about 100.20 / 10 = 10.02 m/s. The third fix uses its own 3 m/s.
        assertEquals(Arrays.asList(0f, ab / 10, 3f), speeds);

        long from = System.currentTimeMillis();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Saved with 600000 ms, that is 600 s, which the average speed uses instead of the fix
        // times.
        controller.saveRoute(600000, activity);
        // findRoutes(2) and findRoutes(3) give the week and month periods; a route saved now
        // belongs to both.
        List<RouteRealm> week = new RealmDBRoutes(context).findRoutes(2), month = new RealmDBRoutes(context).findRoutes(3);
        assertEquals(1, week.size());
        assertEquals(1, month.size());
        RouteRealm route = week.get(0);
        assertEquals(metres, route.getDistance(), 0.001);
        assertEquals(600000, route.getTime());
        // The average is metres over 600 s, about 0.48 m/s; the maximum is the fallback 10.02 m/s,
        // which is larger than the fix's 3 m/s.
        assertEquals(metres / 600.0, route.getSpeedAv(), 1e-6);
        assertEquals(ab / 10, route.getSpeedMax(), 1e-6);
        // 100.20 m north, then 189.10 m east: 289.30 m at 30 kcal and 150 g of CO2 a kilometre
        assertEquals(289.30, metres, 0.01);
        // 0.2893 km × 30 = 8.679 and 0.2893 km × 150 ≈ 43.40; the float distance puts the CO2
        // figure at 43.396.
        assertEquals(8.679, route.getCalories(), 0.001);
        assertEquals(43.396, route.getCoSaved(), 0.001);
        // The path is stored as JSON latitude/longitude pairs, one per fix in order.
        assertEquals("[[55.6,13.0],[55.6009,13.0],[55.6009,13.003]]", route.getPath());

        // The timestamp falls between the moment before the save and now. Every date field comes
        // from it through the default Calendar: the yyyy-MM-dd date, day of month, week of year,
        // zero-based month and year.
        assertTrue(route.getTimeStamp() >= from && route.getTimeStamp() <= System.currentTimeMillis());
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(route.getTimeStamp());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(saved.getTime()), route.getDate());
        assertEquals(saved.get(Calendar.DAY_OF_MONTH), route.getDay());
        assertEquals(saved.get(Calendar.WEEK_OF_YEAR), route.getWeek());
        assertEquals(saved.get(Calendar.MONTH), route.getMonth());
        assertEquals(saved.get(Calendar.YEAR), route.getYear());
    }

    /**
     * Builds a gps Location; a negative speed means none is set, so the fix carries no speed.
     */
    private static Location fix(double[] p, long time, float speed) {
        Location l = new Location("gps");
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        l.setTime(time);
        if (speed >= 0) l.setSpeed(speed);
        return l;
    }

    /**
     * Distance in metres between two lat/lon pairs; distanceBetween writes it to the first array
     * slot.
     */
    private static float between(double[] a, double[] b) {
        float[] d = new float[1];
        Location.distanceBetween(a[0], a[1], b[0], b[1], d);
        return d[0];
    }
}
