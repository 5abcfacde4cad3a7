/*
 * Stores routes directly through RealmDBRoutes.addRoute with chosen days and figures, then checks
 * the routes diary screen and the database's period queries. The screen tests read the totals, the
 * per-date headers of the list rows, the route map, favourites, deletion and the week tab. The
 * query test puts one route in each of four periods. It then checks which ids findRoutes returns
 * and how findTotalRoutes sums and formats distance, calories, time and CO2.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jaltatia.ecobici.fragment.FavoriteRoutesFragment;
import com.jaltatia.ecobici.fragment.RouteMapFragment;
import com.jaltatia.ecobici.fragment.RoutesFragment;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.modelrealm.RouteTotalRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RoutesDiaryTest extends AppTestCase {

    /**
     * Every added route shares this JSON path of three latitude/longitude pairs, so any row opens
     * the same line on the map.
     */
    private static final String PATH = "[[55.63,13.0],[55.632,13.001],[55.634,13.004]]";

    /** Stores a route of that day the way the app does (RealmDBRoutes.addRoute); returns its id. */
    private int add(Calendar day, double metres, long ms, double calories, double co2, String favoriteName) {
        RouteRealm r = new RouteRealm();
        r.setDistance(metres);
        r.setTime(ms);
        r.setCalories(calories);
        r.setCoSaved(co2);
        // Date, day, week, month, year and timestamp all come from one Calendar, so the route
        // falls into that day's week, month and year periods.
        r.setDate(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
        r.setDay(day.get(Calendar.DAY_OF_MONTH));
        r.setWeek(day.get(Calendar.WEEK_OF_YEAR));
        r.setMonth(day.get(Calendar.MONTH));
        r.setYear(day.get(Calendar.YEAR));
        r.setTimeStamp(day.getTimeInMillis());
        r.setPath(PATH);
        r.setBikeType("mechanical");
        // A route is a favourite exactly when it is given a name.
        r.setFavorite(favoriteName == null ? 0 : 1);
        r.setFavoriteName(favoriteName);
        return new RealmDBRoutes(RuntimeEnvironment.getApplication()).addRoute(r);
    }

    /**
     * The current time moved back the given number of months; the time of day is kept.
     */
    private static Calendar monthsAgo(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        return c;
    }

    /** For each row shown in the routes list: whether its day header shows. */
    private List<Boolean> headers() {
        // Only rows currently laid out as children are read, so rows scrolled out of view are not
        // counted.
        ListView list = host.top().findViewById(android.R.id.list);
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i).findViewById(R.id.LayoutHeader).isShown());
        return out;
    }

    @Test
    public void diaryShowsPeriodsOpensMapDeletesAndMarksFavourites() throws Exception {
        startPastFirstRun();
        Calendar now = Calendar.getInstance();
        // One route three months back and two from today: 5200 + 2500 + 1200 = 8900 m, shown as
        // 8.90 km.
        int older = add(monthsAgo(3), 5200, 1500000, 130, 624, null);
        add(now, 2500, 600000, 62.5, 300, null);
        add(now, 1200, 400000, 30, 144, null);
        host.run("drawer", "nav_route");
        assertEquals("3", text("total_routes"));
        assertEquals("8.90 km", text("total_distance"));
        // The older route heads its own date, and of today's two routes only the first shows the
        // date header.
        assertEquals(Arrays.asList(true, true, false), headers());

        // Row 2 opens the route map, whose polyline has the three PATH points.
        host.run("listclick", "2");
        assertTrue(shown() instanceof RouteMapFragment);
        assertEquals(Arrays.asList(new LatLng(55.63, 13.0), new LatLng(55.632, 13.001), new LatLng(55.634, 13.004)),
                host.map().getPolylines().get(0).getPoints());
        host.run("back");
        assertTrue(shown() instanceof RoutesFragment);

        // The favourite toggle lands on the older route here: naming it sets favorite to 1 and
        // stores the name, and a second tap clears the flag.
        host.run("click", "favorite_route", "type", "-", "Spring tour", "dialog", "positive");
        RouteRealm stored = new RealmDBRoutes(context).findRoute(older);
        assertEquals(1, stored.getFavorite());
        assertEquals("Spring tour", stored.getFavoriteName());
        host.run("click", "favorite_route");
        assertEquals(0, new RealmDBRoutes(context).findRoute(older).getFavorite());

        // the header route of today goes: the tab (all) reloads and today's other route heads the date
        host.run("listlongclick", "1", "dialog", "positive");
        // 5200 + 1200 = 6400 m remain, so 6.40 km, and each remaining row heads its own date.
        assertEquals("2", text("total_routes"));
        assertEquals("6.40 km", text("total_distance"));
        assertEquals(Arrays.asList(true, true), headers());

        // The week tab holds only today's remaining route; deleting it empties the list and shows
        // the no-routes view.
        host.run("click", "week_routes");
        assertEquals("1", text("total_routes"));
        host.run("listlongclick", "0", "dialog", "positive");
        assertEquals("0", text("total_routes"));
        assertEquals(View.VISIBLE, host.view("no_reg").getVisibility());
    }

    @Test
    public void aRowOfAnElectricRouteReusedForAMechanicalOneShowsItsCalories() throws Exception {
        startPastFirstRun();
        // Stored with zero calories, then switched to electric directly in Realm after addRoute.
        int electric = add(Calendar.getInstance(), 1200, 400000, 0, 0, null);
        Realm.getDefaultInstance().where(RouteRealm.class).equalTo("id", electric).findFirst().setBikeType("electric");
        add(Calendar.getInstance(), 2500, 600000, 62.5, 300, null);
        host.run("drawer", "nav_route");
        ListView list = host.top().findViewById(android.R.id.list);
        View row = list.getAdapter().getView(1, list.getChildAt(0), list); // the list scrolls the electric row away
        // Building position 1 inside the view reused from the electric row must still fill in the
        // mechanical route's 62.5 calories.
        assertEquals("62.5 cal", ((TextView) row.findViewById(R.id.calories)).getText().toString());
    }

    @Test
    public void favouritesMenuListsOnlyTheFavouriteRoutesByName() throws Exception {
        startPastFirstRun();
        // Only the first and third routes are named, so only those two count as favourites, listed
        // oldest first.
        add(monthsAgo(2), 3000, 700000, 75, 360, "Harbour loop");
        add(monthsAgo(1), 1000, 300000, 25, 120, null);
        add(Calendar.getInstance(), 4000, 900000, 100, 480, "To work");
        host.run("drawer", "nav_route", "menu", "show_favorites");

        assertTrue(shown() instanceof FavoriteRoutesFragment);
        ListView list = (ListView) host.view("favorite_routes_list");
        assertEquals(2, list.getChildCount());
        assertEquals("Harbour loop", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("To work", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }

    private static List<Integer> ids(List<RouteRealm> routes) {
        List<Integer> out = new ArrayList<>();
        for (RouteRealm r : routes) out.add(r.getId());
        return out;
    }

    @Test
    public void periodsHoldOnlyTheirRoutesAndTheirTotals() {
        // Empties the default Realm first, so the id lists hold only the four routes added here.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        Calendar now = Calendar.getInstance();
        Calendar otherWeek = Calendar.getInstance(); // this month, another week: the 1st, else the last day
        otherWeek.set(Calendar.DAY_OF_MONTH, 1);
        // When the 1st shares the current week, the month's last day is used instead.
        if (otherWeek.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)) {
            otherWeek.set(Calendar.DAY_OF_MONTH, otherWeek.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        Calendar lastYear = Calendar.getInstance(); // same week number and month, a year back
        lastYear.set(Calendar.YEAR, now.get(Calendar.YEAR) - 1);
        lastYear.set(Calendar.WEEK_OF_YEAR, now.get(Calendar.WEEK_OF_YEAR));
        lastYear.set(Calendar.DAY_OF_WEEK, now.get(Calendar.DAY_OF_WEEK));
        int old = add(monthsAgo(3), 5200, 1500000, 130, 624, null);
        int year = add(lastYear, 1000, 100000, 10, 1200, null);
        int month = add(otherWeek, 800, 300000, 20.25, 96, null);
        int week = add(now, 2500, 600000, 62.5, 300, null);
        RealmDBRoutes db = new RealmDBRoutes(RuntimeEnvironment.getApplication());

        // Only the route added now is in the week; the last-year route with the same week number
        // is left out, so the year must match as well.
        assertEquals(Arrays.asList(week), ids(db.findRoutes(2)));
        // The month period adds the other-week route; the route from three months back is in
        // neither.
        assertEquals(Arrays.asList(month, week), ids(db.findRoutes(3)));
        // findRoutes(1) holds every route in the order they were added, not by date: the last-year
        // route follows the one from three months back.
        assertEquals(Arrays.asList(old, year, month, week), ids(db.findRoutes(1)));

        RouteTotalRealm t = db.findTotalRoutes(3);
        // Month totals: 800 + 2500 = 3300 m, 20.25 + 62.5 = 82.75 cal, 300000 + 600000 ms = 15
        // minutes, 96 + 300 = 396 g.
        assertEquals(3300, t.getTotalDistance(), 0.001);
        assertEquals(2, t.getTotalRoutes());
        assertEquals("82.75 cal", t.getTotalCalories());
        assertEquals("00:15:00", t.getTotalTime());
        assertEquals("396 g", t.getTotalCOSaved());
        t = db.findTotalRoutes(2);
        // The week holds the single 600000 ms route, which is ten minutes.
        assertEquals(1, t.getTotalRoutes());
        assertEquals("00:10:00", t.getTotalTime());
        t = db.findTotalRoutes(1);
        // All four routes: 9500 m, 222.75 cal, and 624 + 1200 + 96 + 300 = 2220 g, shown in
        // kilograms as 2.22 kg.
        assertEquals(9500, t.getTotalDistance(), 0.001);
        assertEquals("222.75 cal", t.getTotalCalories());
        assertEquals("2.22 kg", t.getTotalCOSaved());
    }
}
