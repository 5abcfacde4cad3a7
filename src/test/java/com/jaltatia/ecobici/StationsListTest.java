/*
 * Checks the stations list reached from the drawer by reading the shown rows as text after each
 * scripted action. With a granted position, rows are ordered by distance. Each row shows bikes, or
 * free slots after show_slots. A search filters the rows without regard to case, and the rows
 * follow a pulled refresh of the status file. A tap opens the station on the map, and favourites
 * are listed separately. StationsDistanceController is also tested directly, for an unknown
 * position and for sorting.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.android.gms.maps.model.LatLng;
import com.jaltatia.ecobici.fragment.StationsFragment;
import com.jaltatia.ecobici.model.StationsDistanceController;
import com.jaltatia.ecobici.modelrealm.LocationRealm;
import com.jaltatia.ecobici.modelrealm.StationRealm;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stations list (drawer "stations"). */
public class StationsListTest extends AppTestCase {

    /** Each shown row as "number | name | distance". */
    private List<String> rows() {
        // Only the laid-out child rows are read.
        ViewGroup list = (ViewGroup) host.view("list");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            out.add(text(r, R.id.station_number) + " | " + text(r, R.id.station_name) + " | " + text(r, R.id.station_distance));
        }
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listByDistanceSearchesSwitchesTabsAndFollowsAPulledRefresh() throws Exception {
        startPastFirstRun();
        // The given position is 64 m from Market Hall; the other stations follow by growing
        // distance.
        host.run("grant", "ACCESS_FINE_LOCATION", "location", "55.5965", "13.0100", "drawer", "nav_stations");

        assertTrue(shown() instanceof StationsFragment);
        // The leading number is the station's bikes, for example 4 for Market Hall.
        assertEquals(Arrays.asList("4 | 7 Market Hall | 64 m", "0 | 3 Old Town Square | 1.19 km", "1 | 4 Castle Park | 1.47 km",
                "7 | 1 Central Station | 1.52 km", "12 | 5 University | 1.98 km", "3 | 2 Harbour | 2.35 km",
                "0 | 6 Beach Road | 2.94 km"), rows());

        // Switching to slots changes the leading number to free slots, 8 for Market Hall.
        host.run("click", "show_slots");
        assertEquals("8 | 7 Market Hall | 64 m", rows().get(0));

        // Matching ignores case: aRK finds Market Hall and Castle Park, and the distance order and
        // slots view are kept.
        host.run("type", "inputSearch", "aRK");
        assertEquals(Arrays.asList("8 | 7 Market Hall | 64 m", "10 | 4 Castle Park | 1.47 km"), rows());
        host.run("type", "inputSearch", "5");
        assertEquals(Arrays.asList("2 | 5 University | 1.98 km"), rows());
        // An empty search brings back all seven stations.
        host.run("type", "inputSearch", "");
        assertEquals(7, rows().size());

        Path status = data.resolve("status.json");
        // Market Hall's counts are rewritten in the status file, and the pull reloads them: with
        // slots still shown, the row now reads 3.
        Files.writeString(status, Files.readString(status).replace("\"bikes\": 4, \"slots\": 8", "\"bikes\": 9, \"slots\": 3"));
        host.run("pull", "list");
        assertEquals("3 | 7 Market Hall | 64 m", rows().get(0));
        // the search works on the refreshed stations too
        host.run("type", "inputSearch", "market");
        assertEquals(Arrays.asList("3 | 7 Market Hall | 64 m"), rows());
    }

    @Test
    public void tapOpensTheStationOnTheMapAndFavouritesSwitch() throws Exception {
        startPastFirstRun();
        // With no favourite stored yet, the favourites view shows the empty message and no rows.
        host.run("drawer", "nav_stations", "menu", "show_favorites");
        assertEquals("Favourites", title());
        assertEquals(context.getString(R.string.no_reg_fav_station), text("no_reg"));
        assertEquals(0, rows().size());

        // No position was given in this test; row 2 is Old Town Square, and tapping it centres the
        // map on the station and opens its info window.
        host.run("menu", "show_stations", "listclick", "2");
        assertEquals(new LatLng(55.6058, 13.0006), host.map().getCameraPosition().target);
        assertEquals("3 Old Town Square", host.map().getShownInfoWindowMarker().getTitle());
        // Marking it as a favourite on the map and going back returns to the list.
        host.run("click", "favorite", "back");
        assertTrue(shown() instanceof StationsFragment);

        host.run("menu", "show_favorites");
        // Without a known position the distance text is empty.
        assertEquals(Arrays.asList("0 | 3 Old Town Square | "), rows());
        host.run("menu", "show_stations");
        assertEquals("Stations", title());
        assertEquals(7, rows().size());
    }

    @Test
    public void withoutAPositionNothingIsMeasuredOrReordered() {
        List<StationRealm> in = new ArrayList<>();
        for (double lat : new double[] {55.62, 55.60}) {
            StationRealm s = new StationRealm();
            LocationRealm l = new LocationRealm();
            l.setLat(lat);
            l.setLon(13.0);
            s.setLocation(l);
            in.add(s);
        }
        StationsDistanceController c = new StationsDistanceController();
        // NaN coordinates mean no position: the list comes back in the same order and the distance
        // stays 0.
        ArrayList<StationRealm> same = c.getDistancesStation(new ArrayList<>(in), Double.NaN, Double.NaN);
        assertEquals(in, same);
        assertEquals(0f, same.get(0).getDistance(), 0f);
        // From 55.599 the station at 55.60 is 0.001° of latitude away, about 111 m, so it sorts
        // ahead of the one at 55.62.
        ArrayList<StationRealm> sorted = c.getDistancesStation(new ArrayList<>(in), 55.599, 13.0);
        assertEquals(Arrays.asList(in.get(1), in.get(0)), sorted);
        assertEquals(111, sorted.get(0).getDistance(), 1);
    }
}
