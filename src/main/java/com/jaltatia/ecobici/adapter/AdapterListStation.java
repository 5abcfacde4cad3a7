/*
 * Binds StationRealm items to rows of the given layout and reuses inflated rows through a
 * ViewHolder kept in each row's tag. imageFilter decides both the number shown and the count that
 * colours the icon, and setImageFilter changes it and redraws the visible rows. getObjects returns
 * the list the ArrayAdapter itself holds, so distances written into those stations, or a sort done
 * through the adapter, show up in the rows.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.modelrealm.StationRealm;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.ConstantsMain;

import java.util.ArrayList;

/**
 * Rows of the stations list: name, bikes (image filter 0) or free slots (1) with the icon of the
 * map's thresholds (closed black, 0 red, 1 to 4 orange, above 4 green) and the distance when known.
 */
public class AdapterListStation extends ArrayAdapter<StationRealm> {

    private int layout;
    private ArrayList<StationRealm> objects;
    private Integer imageFilter;

    static class ViewHolder {
        TextView txtName;
        TextView txtNumber;
        TextView txtDistance;
        ImageView icon;
    }

    public AdapterListStation(Context context, int layout, ArrayList<StationRealm> objects, Integer imageFilter) {
        super(context, layout, objects);
        this.layout = layout;
        this.objects = objects;
        this.imageFilter = imageFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and searched for its views, and a recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.station_name);
            holder.txtNumber = (TextView) convertView.findViewById(R.id.station_number);
            holder.txtDistance = (TextView) convertView.findViewById(R.id.station_distance);
            holder.icon = (ImageView) convertView.findViewById(R.id.station_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StationRealm station = getItem(position);
        // Example: a station with 3 bikes and 10 slots shows 3 and the orange icon when the filter
        // is on bikes, and shows 10 with the green icon when the filter is on slots.
        int number = imageFilter == ConstantsMain.BIKES ? station.getBikes() : station.getSlots();
        holder.txtName.setText(station.getName());
        holder.txtNumber.setText(String.valueOf(number));
        holder.icon.setImageResource(selectIcon(station, number));
        // 0 means no distance measured yet.
        holder.txtDistance.setText(station.getDistance() > 0 ? MixUtils.formatDist(station.getDistance()) : "");
        return convertView;
    }

    private int selectIcon(StationRealm station, int number) {
        // Only an exact "BIKE,TPV" type uses the tpv icon set.
        boolean tpv = "BIKE,TPV".equals(station.getStationType());
        // The checks run in order: a CLS status is black whatever the count, then above 4 is
        // green, exactly 0 is red, and 1 to 4 falls through to orange.
        if ("CLS".equals(station.getStatus())) {
            return tpv ? R.drawable.tpv_black : R.drawable.station_map_black;
        } else if (number > 4) {
            return tpv ? R.drawable.tpv_green : R.drawable.station_map_green;
        } else if (number == 0) {
            return tpv ? R.drawable.tpv_red : R.drawable.station_map_red;
        }
        return tpv ? R.drawable.tpv_orange : R.drawable.station_map_orange;
    }

    /**
     * The rows shown, in their order (the list the adapter works on).
     */
    public ArrayList<StationRealm> getObjects() {
        return objects;
    }

    /**
     * StationsGPSController's STATE sort reads this to choose between bikes and slots.
     */
    public Integer getImageFilter() {
        return imageFilter;
    }

    public void setImageFilter(int imageFilter) {
        this.imageFilter = imageFilter;
        notifyDataSetChanged();
    }
}
