package com.jaltatia.ecobici.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.fragment.RoutesFragment;
import com.jaltatia.ecobici.modelrealm.RouteRealm;
import com.jaltatia.ecobici.realmdb.RealmDBRoutes;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SettingsPreferences;
import com.jaltatia.ecobici.util.UtilsMain;

import java.util.List;

/**
 * Adapter for the saved routes list; each row can show a day header and a favorite star that
 * toggles the route's favorite state.
 */
public class RouteArrayAdapter extends ArrayAdapter<RouteRealm>{

	private String separatorDate="";
	private String separatorCurrentDate="";
	FragmentActivity activity;
	private String favName;
	private boolean isFavorite;
	/**
	 * Caches a row's views in the view tag so findViewById runs only when a row is inflated.
	 * txtCalories and txtCOSaved stay null for rows inflated as electric.
	 */
	public static class ViewHolder {			
		public TextView txtDistance;		
		public TextView txtTime;
		public TextView txtSpeedAv;
		public TextView txtSpeedMax;
		public TextView txtCalories;
		public TextView txtCOSaved;
		public TextView txtDay;
		public TextView txtDate;
        public ImageView favorite;
        public LinearLayout headerLayout;
	}
    
    List<RouteRealm> routes;

    public RouteArrayAdapter(FragmentActivity activity, int textViewResourceId, List<RouteRealm> routes) {

		super(activity, textViewResourceId, routes);
		this.activity = activity;
		this.routes = routes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        RouteRealm currentRoute = getItem(position);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the views from XML. A recycled row is reused only when it was inflated for the
        // same bike type, as the electric row has no calories or CO2 views.
        if (convertView == null || (((ViewHolder) convertView.getTag()).txtCalories == null) != currentRoute.getBikeType().equals("electric")) {

            // Inflate the corresponding row layout based on whether it is an electric or mechanical bike
            if(currentRoute.getBikeType().equals("electric") ) {
                convertView = inflater.inflate(R.layout.route_electric_bike_row, null);
            }
            else {
                convertView = inflater.inflate(R.layout.route_row, null);
            }

            
            holder = new ViewHolder();

            // Initialize elements common to both types of bikes

            holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
            holder.txtTime = (TextView) convertView.findViewById(R.id.time);
            holder.txtSpeedAv = (TextView) convertView.findViewById(R.id.speed_av);
            holder.txtSpeedMax = (TextView) convertView.findViewById(R.id.speed_max);
            holder.favorite = (ImageView)  convertView.findViewById(R.id.favorite_route);

            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.LayoutHeader);
            holder.txtDay = (TextView) convertView.findViewById(R.id.txtDay);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);

            // Initialize elements only required when of a mechanical bike. Electric bike does not have calories and CO Saved
            if (!currentRoute.getBikeType().equals("electric")) {
                holder.txtCalories = (TextView) convertView.findViewById(R.id.calories);
                holder.txtCOSaved = (TextView) convertView.findViewById(R.id.co_saved);
            }

            convertView.setTag(holder);

        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only a header value of 1 shows the day header; any other value hides it.
        if (currentRoute.getHeader() == 1) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.txtDay.setText(MixUtils.getDayName(currentRoute.getTimeStamp(), activity));
            holder.txtDate.setText(MixUtils.getDateText(currentRoute.getTimeStamp(), activity));
        } else {
            // GONE rather than INVISIBLE so the row takes no space, and recycled rows that showed
            // a header lose it.
            holder.headerLayout.setVisibility(View.GONE);
        }
            String strTime = MixUtils.formatTimeRow(currentRoute.getTime());
            holder.txtTime.setText(strTime);

            //Determine whether the user is using Kilometers or miles as units
            if (SettingsPreferences.getDistanceUnits(activity).equals("METERS")) {
                holder.txtDistance.setText(MixUtils.formatDist(currentRoute.getDistance()));
                holder.txtSpeedAv.setText(MixUtils.parseSpeedToKMH(currentRoute.getSpeedAv()));
                holder.txtSpeedMax.setText(MixUtils.parseSpeedToKMH(currentRoute.getSpeedMax()));
                //Initialize the info label for Calories and Carbon Saved only if user is on a mechanical bike
                if (!currentRoute.getBikeType().equals("electric")) {
                    holder.txtCalories.setText(MixUtils.getCaloriesString(Double.valueOf(currentRoute.getCalories())));
                    holder.txtCOSaved.setText(MixUtils.getCO2SavedString(Double.valueOf(currentRoute.getCoSaved())));
                }
            } else {
                holder.txtDistance.setText(MixUtils.formatDistImperial(currentRoute.getDistance(), activity.getResources()));
                holder.txtSpeedAv.setText(MixUtils.parseSpeedToMPH(currentRoute.getSpeedAv()));
                holder.txtSpeedMax.setText(MixUtils.parseSpeedToMPH(currentRoute.getSpeedMax()));
                //Initialize the info label for Calories and Carbon Saved only if user is on a mechanical bike
                if (!currentRoute.getBikeType().equals("electric")) {
                    holder.txtCalories.setText(MixUtils.getCaloriesString(Double.valueOf(currentRoute.getCalories())));
                    holder.txtCOSaved.setText(MixUtils.formatCO2SavedToImperial(currentRoute.getCoSaved()));
                }
            }
            // Only 1 counts as favorite. Both branches set the icon so a recycled row never keeps
            // the previous route's star.
            if (currentRoute.getFavorite() == 1){
                holder.favorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_on));
            }else{
                holder.favorite.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite));
            }
            // Add favorite event listener
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyFavorite(view, currentRoute);
            }
        });

        return convertView;
    }
   /**
    * The view is the clicked star, so findViewById matches the view itself through its
    * favorite_route id.
    */
   private  void modifyFavorite(View view, RouteRealm route){
        try {
            ImageView favoriteStar = (ImageView) view.findViewById(R.id.favorite_route);
            RealmDBRoutes realmDBRoutes = new RealmDBRoutes(getContext());
            // Removing a favorite takes effect at once in the model, the icon and the database;
            // adding one goes through the naming dialog.
            if (route.getFavorite() == 1 ){
                route.setFavorite(0);
                favoriteStar.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite));
                realmDBRoutes.deleteFavorite(route.getId());
            }else{
                askIfFavorite(route);
                // The route, icon and database change here only when FavoriteDialog.isFavorite is
                // true.
                if(FavoriteDialog.isFavorite){
                    route.setFavorite(1);
                    favoriteStar.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_on));
                    route.setFavoriteName(FavoriteDialog.favName);
                    realmDBRoutes.addFavorite(route.getId(),route.getFavoriteName());
                }
            }



       }catch (Exception ex){
           // Any failure is logged and swallowed, so the click never propagates an exception.
           Log.e("Modify Route Favorite","Unable to modify Favorite: " + ex);
       }
    }

    private void askIfFavorite(RouteRealm route){
    FavoriteDialog favDialog =   FavoriteDialog.newInstance(route.getId());
    favDialog.show(activity.getSupportFragmentManager(),"name favorite");

    }

    /**
     * This dialog appears when the user click the favorite icon
     * User can change edit the name default name of the favorite item
     */
    public static class FavoriteDialog extends DialogFragment {

        /**
         * The route id, name and result are static and shared by every instance, so only one
         * dialog's are held at a time; the name field belongs to its dialog.
         */
        private static final String SAVE_FAVORITE_NAME = "SAVE_FAVORITE_NAME";

        private static int routeID;
        private static String favName = "";
        private EditText input;
        private static boolean isFavorite;
        /**
         * Create a new instance of FavoriteDialog for the given route id.
         */
        public static FavoriteDialog newInstance(int id) {

            // A later newInstance call replaces this id for any dialog still showing.
            routeID = id;
            // Starts false; only the OK button sets it to true.
            isFavorite =false;
            return new FavoriteDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // The input is null until onCreateDialog has run. Saving the typed text lets the
            // dialog restore it when it is recreated, for example on rotation.
            if (input != null) {

                outState.putString(SAVE_FAVORITE_NAME, input.getText() != null ? input.getText().toString() : "");

            }

        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String restoredName;

            // On a first show there is nothing to restore and the field starts empty.
            if (savedInstanceState != null) {
                restoredName = savedInstanceState.getString(SAVE_FAVORITE_NAME);

            } else {
                restoredName = null;
            }

            input = new EditText(getActivity());
            // Cleared so a cancelled dialog does not leave an earlier name behind.
            favName = "";

            //does the formatting of the input text including margin to look like AlertDialog's proposed design.
            FrameLayout container = new FrameLayout(getActivity());
            // The EditText is wrapped in a FrameLayout so its margins have a parent that applies
            // them.
            final FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            final float marginLeft = getActivity().getResources().getDimension(R.dimen.assign_tour_name_dialog_edittext_margin_left_right);
            final float marginTop = getActivity().getResources().getDimension(R.dimen.assign_tour_name_dialog_edittext_margin_top_bottom);
            // Dimensions are floats in pixels and are truncated to int, e.g. 19.5 becomes 19.
            textParams.setMargins((int) marginLeft, (int) marginTop, (int) marginLeft, (int) marginTop);
            input.setLayoutParams(textParams);
            container.addView(input);

            if (restoredName != null) {

                input.setText(restoredName);
                // Puts the cursor after the restored text.
                input.setSelection(restoredName.length());
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.route)
                    .setMessage(R.string.assign_tour_name)
                    .setIcon(R.drawable.appicon)
                    .setView(container)

                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                           // The name is taken exactly as typed; an empty name is accepted.
                           favName = String.valueOf(input.getText());
                            isFavorite = true;

                            UtilsMain.hideKeyboard(input, getActivity());


                            // The database write and the list notification run on a new thread, so
                            // the click handler returns without waiting for them. The activity is
                            // taken now, as the dismissed dialog may be detached when the thread runs.
                            final FragmentActivity activity = getActivity();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    RealmDBRoutes realmDBRoutes = new RealmDBRoutes(activity);
                                    realmDBRoutes.addFavorite(routeID, favName);
                                    // The list is notified only when the host is MainActivity and
                                    // its container shows a RoutesFragment; otherwise only the
                                    // database write happens.
                                    if(activity instanceof MainActivity){



                                        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                                        if(fragment!= null && fragment instanceof RoutesFragment){

                                            ((RoutesFragment)fragment).notifyNewFavorite(routeID, favName);

                                        }



                                    }

                                }
                            }).start();
                        }


                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        // Cancelling leaves isFavorite false and favName empty, so nothing is
                        // stored.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User cancelled the dialog
                            UtilsMain.hideKeyboard(input, getActivity());
                        }
                    });


            // Create the AlertDialog object and return it
            return builder.create();

        }

    }

}
