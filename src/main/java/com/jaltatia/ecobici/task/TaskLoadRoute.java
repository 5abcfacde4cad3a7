/*
 * Loads saved route statistics and the route list from the Realm database off the main thread,
 * then fills the routes screen. doInBackground queries totals and routes with the same filter and
 * builds a fresh adapter over the result. onPostExecute writes the totals into the text views,
 * shows the empty label only for an empty list, hides the spinner and hands the routes and adapter
 * to the fragment.
 */
package com.jaltatia.ecobici.task;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jaltatia.ecobici.adapter.RouteArrayAdapter;
import com.jaltatia.ecobici.fragment.RoutesFragment;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.modelrealm.RouteTotalRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SettingsPreferences;

import java.util.List;

public class TaskLoadRoute extends AsyncTask<String, Void, Void> {
    private FragmentActivity activity;
    private TextView txtTotalDistance;
    private TextView txtTotalRoutes;
    private TextView txtTotalCalories;
    private TextView txtTotalTime;
    private TextView txtTotalCOSaved;
    private RouteTotalRealm routeTotal;
    private List<RouteRealm> routes;
    /**
     * Passed unchanged to both the totals query and the list query so the two always describe the
     * same set of routes.
     */
    private Integer totalFilter;
    /**
     * The adapter given to the constructor is replaced in doInBackground, so only the new one
     * reaches the fragment.
     */
    private RouteArrayAdapter adapter;
    private TextView noReg;
    private RoutesFragment fragment;
    private ProgressBar spinner;

    public TaskLoadRoute(FragmentActivity activity,
                         TextView txtTotalDistance,
                         TextView txtTotalRoutes,
                         TextView txtTotalCalories,
                         TextView txtTotalTime,
                         TextView txtTotalCOSaved,
                         Integer totalFilter,
                         List<RouteRealm> routes,
                         RouteArrayAdapter adapter,
                         TextView noReg,
                         RoutesFragment fragment,
                         ProgressBar spinner){

        this.activity = activity;
        this.txtTotalCalories = txtTotalCalories;
        this.txtTotalCOSaved = txtTotalCOSaved;
        this.txtTotalDistance = txtTotalDistance;
        this.txtTotalRoutes = txtTotalRoutes;
        this.txtTotalTime = txtTotalTime;
        this.totalFilter = totalFilter;
        this.routes = routes;
        this.adapter = adapter;
        this.noReg = noReg;
        this.fragment = fragment;
        this.spinner = spinner;
    }


    protected Void doInBackground(String... params) {
        RealmDBRoutes realmDBRoutes = new RealmDBRoutes(activity);
        // Both queries run before the adapter is built, so the adapter wraps the freshly loaded
        // list.
        this.routeTotal = realmDBRoutes.findTotalRoutes(totalFilter);
        this.routes = realmDBRoutes.findRoutes(totalFilter);
        adapter = new RouteArrayAdapter(activity, android.R.id.list, routes);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // A null total leaves the summary text views as they were.
        if (routeTotal != null) {
            //Format distance according to the selected units
            if (SettingsPreferences.getDistanceUnits(activity).equals("METERS")) {
                txtTotalDistance.setText(MixUtils.formatDist(routeTotal.getTotalDistance()));
            } else {
                txtTotalDistance.setText(MixUtils.formatDistImperial(routeTotal.getTotalDistance(), activity.getResources()));
            }
            txtTotalRoutes.setText(String.valueOf(routeTotal.getTotalRoutes()));
            txtTotalCalories.setText(String.valueOf(routeTotal.getTotalCalories()));
            txtTotalTime.setText(String.valueOf(routeTotal.getTotalTime()));
            txtTotalCOSaved.setText(String.valueOf(routeTotal.getTotalCOSaved()));
        }

        // A null list counts as not empty, so the empty label is hidden then.
        if (routes != null && routes.size() == 0) {
            noReg.setVisibility(View.VISIBLE);
        }else {
            noReg.setVisibility(View.GONE);
        }

        // The spinner is optional and may be passed as null.
        if (spinner != null){
            spinner.setVisibility(View.GONE);
        }
        // The fragment gets both the list and the adapter so later changes in the fragment use the
        // same data the adapter shows.
        adapter.notifyDataSetChanged();
        fragment.setRoutes(routes);
        fragment.setListAdapter(adapter);
    }

}
