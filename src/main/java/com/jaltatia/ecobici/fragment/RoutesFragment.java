/*
 * Shows the user's recorded bike routes as a list, with week, month and all tabs and summary
 * totals above it. Loading is handed to TaskLoadRoute, which receives the shared routes list, the
 * adapter, the total text views, the spinner and this fragment. Tapping a row opens
 * RouteMapFragment for that route. Long-pressing a row opens DeleteRouteDialog, which calls back
 * into deleteRoute; deleteRoute removes the record and reloads the tab held in currentFilter.
 * onViewCreated must run before any load, because it creates the list and adapter and looks up the
 * views the task is given.
 */
package com.jaltatia.ecobici.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.RouteArrayAdapter;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;
import com.jaltatia.ecobici.task.TaskLoadRoute;
import com.jaltatia.ecobici.util.ConstantsMain;

import java.util.ArrayList;
import java.util.List;

public class RoutesFragment extends ListFragment {

    private static final String QUERY_TYPE = " a LEFT JOIN ";

    /**
     * Confirmation dialog for deleting one route. Only the list position is stored, in its
     * arguments, so the dialog can be recreated by the framework without holding a reference to
     * the list fragment. Cancel has no listener and does nothing.
     */
    public static class DeleteRouteDialog extends DialogFragment {

        /**
         * Creates the dialog and remembers, in its arguments, the position of the route to delete.
         */
        public static DeleteRouteDialog newInstance(int position) {

            DeleteRouteDialog f = new DeleteRouteDialog();
            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.delete_route_label))
                    .setMessage(getActivity().getResources().getString(R.string.delete_route_question))
                    .setIcon(ContextCompat.getDrawable(getContext(), R.drawable.appicon))
                    .setPositiveButton(getActivity().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete only if ok
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MainActivity) {
                                // The list fragment is found at click time in R.id.container. If
                                // something else has replaced it by then, the instanceof check
                                // fails and nothing is deleted.
                                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                                if (fragment != null && fragment instanceof RoutesFragment) {
                                    ((RoutesFragment) fragment).deleteRoute(getArguments().getInt("position"));
                                }

                            }

                        }
                    }).setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);

            return alertDialogBuilder.create();
        }

    }

    private ListView listView;
    private RouteArrayAdapter routeAdapter;
    /**
     * One list object is created in onViewCreated and given to the adapter and to every
     * TaskLoadRoute. Positions from row clicks and long-presses index into it.
     */
    private List<RouteRealm> routes;
    private RelativeLayout mRelativeLayout;
    private ProgressBar spinner;
    private TextView txtTotalDistance;
    private TextView txtTotalRoutes;
    private TextView txtTotalCalories;
    private TextView txtTotalTime;
    private TextView txtTotalCOSaved;
    private TextView noReg;
    // Filter types: 1 = all, 2 = week, 3 = month
    private int currentFilter = ConstantsMain.TOTAL_ROUTES_WEEK;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.routesList));
        // Kept in a field because onViewCreated looks up the summary views from this layout.
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.route_list, container, false);

        listView = mRelativeLayout.findViewById(android.R.id.list);
        listView.setAdapter(routeAdapter);

        spinner = mRelativeLayout.findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        final TextView weekRoutes = mRelativeLayout.findViewById(R.id.week_routes);
        final TextView monthRoutes = mRelativeLayout.findViewById(R.id.month_routes);
        final TextView allRoutes = mRelativeLayout.findViewById(R.id.all_routes);
        noReg = mRelativeLayout.findViewById(R.id.no_reg);



        // Each tab handler does the same three things. It reloads with its filter, records that
        // filter so a later delete reloads the same tab, and moves the underline drawable to
        // itself while resetting the other two tabs to the plain background.
        weekRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRoutes(ConstantsMain.TOTAL_ROUTES_WEEK);
                currentFilter = ConstantsMain.TOTAL_ROUTES_WEEK;
                weekRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.route_marker_bottom));
                monthRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
                allRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
            }
        });

        monthRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRoutes(ConstantsMain.TOTAL_ROUTES_MONTH);
                currentFilter = ConstantsMain.TOTAL_ROUTES_MONTH;
                weekRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
                monthRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.route_marker_bottom));
                allRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));

            }
        });

        allRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRoutes(ConstantsMain.TOTAL_ROUTES_ALL);
                currentFilter = ConstantsMain.TOTAL_ROUTES_ALL;
                weekRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
                monthRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
                allRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.route_marker_bottom));
            }
        });


        // Returning true consumes the long press, so onListItemClick is not also fired for the
        // same touch.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                deleteRouteDialog(position);
                return true;
            }
        });

        return mRelativeLayout;
    }



    private void loadRoute(TextView weekRoutes, TextView monthRoutes, TextView allRoutes, int filterType) {
        loadRoutes(filterType);
        currentFilter = ConstantsMain.TOTAL_ROUTES_ALL;
        weekRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
        monthRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.color.tab_stations_background));
        allRoutes.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.route_marker_bottom));
    }

    private void deleteRouteDialog(int position) {

        DeleteRouteDialog newFragment = DeleteRouteDialog.newInstance(position);
        newFragment.show(getActivity().getSupportFragmentManager(), "delete route dialog");
    }

    /**
     * The position must still match the list shown when the dialog was opened, since it indexes
     * routes directly. The route's id and date are read first and both are passed to
     * RealmDBRoutes. After that the current tab is reloaded so the rows and totals reflect the
     * deletion. The work runs on a new background thread, not the UI thread.
     */
    public void deleteRoute(final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Integer routeId = routes.get((position)).getId();
                RealmDBRoutes dbRoutes = new RealmDBRoutes(getActivity());
                dbRoutes.deleteRoute(routeId, routes.get(position).getDate());
                loadRoutes(currentFilter);
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * A new TaskLoadRoute is built for each load, and all of its input comes through the
     * constructor; the empty array passes no parameters. Any view or list field still null at this
     * point is passed to the task as null.
     */
    private void loadRoutes(int type) {
        TaskLoadRoute task = new TaskLoadRoute(getActivity(), txtTotalDistance, txtTotalRoutes,
                txtTotalCalories,
                txtTotalTime, txtTotalCOSaved, type,
                routes, routeAdapter, noReg, this, spinner);
        task.execute(new String[0]);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        routes = new ArrayList<>();
        routeAdapter = new RouteArrayAdapter(getActivity(), android.R.id.list, routes);
        routeAdapter.notifyDataSetChanged();
        // Registering through ListFragment is what routes row taps to onListItemClick below.
        setListAdapter(routeAdapter);

        // These lookups must come before loadRoutes below, because the task is given these
        // references when it is constructed.
        txtTotalDistance = mRelativeLayout.findViewById(R.id.total_distance);
        txtTotalRoutes = mRelativeLayout.findViewById(R.id.total_routes);
        txtTotalCalories = mRelativeLayout.findViewById(R.id.total_calories);
        txtTotalTime = mRelativeLayout.findViewById(R.id.total_time);
        txtTotalCOSaved = mRelativeLayout.findViewById(R.id.co_saved);
        noReg = mRelativeLayout.findViewById(R.id.no_reg);

        // Start out with filter all, also the tab a delete reloads
        loadRoutes(ConstantsMain.TOTAL_ROUTES_ALL);
        currentFilter = ConstantsMain.TOTAL_ROUTES_ALL;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        // The clicked position maps straight into routes, and only the route's id is forwarded.
        loadRouteMap(routes.get(position).getId());

    }

    @Override
    public void onDestroy() {
        // listView is only set once onCreateView has run, hence the null check.
        if (listView != null) {
            listView.invalidateViews();
        }
        super.onDestroy();
    }

    /**
     * The id is sent as a string under "route_id". The transaction is added to the back stack so
     * Back returns to this list. Any exception while building or committing it is logged, not
     * rethrown, so the list simply stays on screen.
     */
    public void loadRouteMap(Integer routeId) {

        try {
            Fragment fragment = new RouteMapFragment();
            Bundle bundle = new Bundle();

            bundle.putString("route_id", String.valueOf(routeId));
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container, fragment).commit();
            getActivity().setTitle(getResources().getString(R.string.route_detail));
        } catch (Exception ex) {
            Log.e("Loading Route Map", "Unable to create Map: " + ex);
        }
    }

    /**
     * Empty override; the menu items stay exactly as inflated in onCreateOptionsMenu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.routes_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // show_favorites swaps in the favorites list. Any other item goes to the superclass.
            case R.id.show_favorites:
                loadFavoriteRoutes();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadFavoriteRoutes() {
        Fragment fragment = new FavoriteRoutesFragment();
        // Unlike loadRouteMap, this adds no back stack entry, so Back does not return to this
        // list.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public RouteArrayAdapter getRouteAdapter() {
        return routeAdapter;
    }

    public void setRouteAdapter(RouteArrayAdapter routeAdapter) {
        this.routeAdapter = routeAdapter;
    }

    public List<RouteRealm> getRoutes() {
        return routes;
    }

    /**
     * Only this field is replaced. The adapter and any task already running keep the list object
     * they were given earlier.
     */
    public void setRoutes(List<RouteRealm> routes) {
        this.routes = routes;
    }


    /**
     * Safe to call from any thread, because the work is posted to the UI thread. Only the first
     * route whose id matches is marked favorite (1) with the given name. If none matches, the list
     * is unchanged but is still redrawn. invalidateViews redraws the visible rows from the updated
     * objects.
     */
    public void notifyNewFavorite(int routeID, String name) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for (int i=0; i<routes.size(); i++) {

                    if (routes.get(i).getId()==routeID) {
                        routes.get(i).setFavorite(1);
                        routes.get(i).setFavoriteName(name);
                        break;
                    }
                }

                listView.invalidateViews();
            }
        });
    }

}
