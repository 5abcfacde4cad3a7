/*
 * Reads the favourite routes from the route store once, when the view is created, and lists them
 * in a two-line system row. The top line shows the route's favourite name, and the bottom line
 * shows its date and formatted distance. A later change to favourites shows only after the view is
 * built again.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.ConstantsMain;

import java.util.List;

/**
 * List of the favourite routes: each row shows the name given to the route, its date and distance.
 */
public class FavoriteRoutesFragment extends Fragment {

    private static final String TAG = FavoriteRoutesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        getActivity().setTitle(getResources().getString(R.string.favorite_routes));
        View view = inflater.inflate(R.layout.fragment_favorite_routes, container, false);

        ListView listView = (ListView) view.findViewById(R.id.favorite_routes_list);
        // With no favourites the list hides and favorite_routes_empty shows instead.
        listView.setEmptyView(view.findViewById(R.id.favorite_routes_empty));

        // 1 = every period
        List<RouteRealm> favorites = new RealmDBRoutes(getActivity()).findFavorites(ConstantsMain.TOTAL_ROUTES_ALL);
        // The superclass fills text1 with the route's toString, and getView then overwrites both
        // lines.
        listView.setAdapter(new ArrayAdapter<RouteRealm>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, favorites) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass recycles rows, so both lines must be set on every call.
                View row = super.getView(position, convertView, parent);
                RouteRealm route = getItem(position);
                // Any unit setting other than "METERS" gets the imperial format, and the second
                // line joins the date and distance with two spaces.
                String distance = SettingsPreferences.getDistanceUnits(getContext()).equals("METERS")
                        ? MixUtils.formatDist(route.getDistance())
                        : MixUtils.formatDistImperial(route.getDistance(), getResources());
                ((TextView) row.findViewById(android.R.id.text1)).setText(route.getFavoriteName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(route.getDate() + "  " + distance);
                return row;
            }
        });
        return view;
    }
}
