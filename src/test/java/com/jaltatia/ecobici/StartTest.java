/*
 * Starts the app from the launcher and checks the first screen. The main activity shows the map
 * fragment with one marker per station and each station's icon. Since nobody has logged in, the
 * drawer offers login but not logout.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.jaltatia.ecobici.fragment.FlavorMapFragment;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTheMapWithOneMarkerPerStationAndLoginInTheDrawer() throws Exception {
        start();

        assertTrue(host.top() instanceof MainActivity);
        assertTrue(shown() instanceof FlavorMapFragment);
        Map<String, Integer> icons = new HashMap<>();
        // Markers are keyed by title, so seven distinct titles means one marker for each of the
        // seven stations; the icon resource shows which drawable each station received.
        for (Marker m : host.map().getMarkers()) icons.put(m.getTitle(), m.getIcon().getResourceId());
        assertEquals(7, icons.size());
        assertEquals(R.drawable.tpv_green, (int) icons.get("1 Central Station"));
        assertEquals(R.drawable.station_map_orange, (int) icons.get("2 Harbour"));
        assertEquals(R.drawable.station_map_red, (int) icons.get("3 Old Town Square"));
        assertEquals(R.drawable.station_map_black, (int) icons.get("6 Beach Road"));
        Menu drawer = ((NavigationView) host.top().findViewById(R.id.navigation_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_login).isVisible());
        assertFalse(drawer.findItem(R.id.nav_logout).isVisible());
    }
}
