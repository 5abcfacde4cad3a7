/*
 * Station list screen that lets the options menu switch between all stations and favorite
 * stations. It builds on StationFragmentMain and uses its fields flag, originalStations, query and
 * spinner, and its searchStations method. On each switch the new source list is fetched from
 * RealmDBStations and filtered again with the current query. The two menu items act as a toggle:
 * only the one for the other view is visible.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.realmdb.RealmDBStations;

public class StationsFragment extends StationFragmentMain {

    /**
     * Set on the first fresh view creation. On any later view creation, or on restoring saved
     * state, the spinner is hidden at once.
     */
    private boolean alreadyLoaded;
    private Menu menu;

    private final static String TAG = "StationsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState == null && !alreadyLoaded) {
            alreadyLoaded = true;
        } else {

            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept so onOptionsItemSelected can toggle item visibility. That handler
        // therefore relies on this method having run first.
        this.menu = menu;
        inflater.inflate(R.menu.stations_list, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {

            // Stations are fetched again from the database each time, not cached. The search then
            // runs on that list with the query already typed, so switching views keeps the filter.
            case R.id.show_stations:
                Log.d(TAG, "onOptionsItemSelected: show_stations");
                flag = "all";
                this.getActivity().setTitle(getResources().getString(R.string.stations));
                originalStations = new RealmDBStations(getActivity()).getAllStations();
                searchStations(originalStations, query);
                menu.findItem(R.id.show_stations).setVisible(false);
                menu.findItem(R.id.show_favorites).setVisible(true);
                return true;

            case R.id.show_favorites:
                Log.d(TAG, "onOptionsItemSelected: show_favorites");
                flag = "favorites";
                this.getActivity().setTitle(getResources().getString(R.string.favorite_routes));
                // The same flow as show_stations, but the source is findFavorites and the visible
                // items are swapped the other way.
                originalStations = new RealmDBStations(getActivity()).findFavorites();
                searchStations(originalStations, query);
                menu.findItem(R.id.show_stations).setVisible(true);
                menu.findItem(R.id.show_favorites).setVisible(false);
                return true;

            default:
                Log.d(TAG, "onOptionsItemSelected: default");
                return super.onOptionsItemSelected(item);

        }

    }

}
