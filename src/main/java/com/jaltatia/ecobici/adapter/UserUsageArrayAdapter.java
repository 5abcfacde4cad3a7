/*
 * Builds usage history rows from user_usage_row and reuses views through a ViewHolder in the row
 * tag. Each row shows the start and end stations with their times, and a header flag of 1 adds the
 * month of the start date above the row. formatDate turns the server timestamps into
 * day/month/year with hours and minutes, and the invoice adapter shares it.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.UserUsage;
import com.jaltatia.ecobici.util.MixUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the usage history; a row shows the month header when header is 1.
 */
public class UserUsageArrayAdapter extends ArrayAdapter<UserUsage> {

    private static final String TAG = "UserUsageArrayAdapter";
    FragmentActivity activity;

    public static class ViewHolder {
        public LinearLayout headerLayout;
        public TextView txtMonth;
        public TextView txtStationStart;
        public TextView txtDateStart;
        public TextView txtStationEnd;
        public TextView txtDateEnd;
    }

    /**
     * usages is null when the response had no "usageHistory" array; the list is then shown empty.
     */
    public UserUsageArrayAdapter(FragmentActivity activity, int textViewResourceId, List<UserUsage> usages) {
        // With a null list ArrayAdapter could not count items, so the empty list shows an empty
        // history instead.
        super(activity, textViewResourceId, usages != null ? usages : new ArrayList<UserUsage>());
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        UserUsage usage = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.user_usage_row, parent, false);
            holder = new ViewHolder();
            holder.headerLayout = convertView.findViewById(R.id.usage_header);
            holder.txtMonth = convertView.findViewById(R.id.usage_month);
            holder.txtStationStart = convertView.findViewById(R.id.usage_station_start);
            holder.txtDateStart = convertView.findViewById(R.id.usage_date_start);
            holder.txtStationEnd = convertView.findViewById(R.id.usage_station_end);
            holder.txtDateEnd = convertView.findViewById(R.id.usage_date_end);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set either way because recycled rows keep the header state of their
        // previous item.
        if (usage.getHeader() == 1) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            // The header month comes from the start date, so a ride that crosses into a new month
            // is grouped by when it began.
            holder.txtMonth.setText(MixUtils.getMonthYear(usage.getDateStart(), activity));
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }
        holder.txtStationStart.setText(usage.getStationStart());
        holder.txtDateStart.setText(formatDate(usage.getDateStart()));
        holder.txtStationEnd.setText(usage.getStationEnd());
        holder.txtDateEnd.setText(formatDate(usage.getDateEnd()));

        return convertView;
    }

    /**
     * "2026-11-03T08:15:00" gives "03/11/2026 08:15"; a missing date gives "" and an unparsable one
     * is shown as it came.
     */
    static String formatDate(String date) {
        // This check comes before parsing because SimpleDateFormat.parse throws a
        // NullPointerException on null, not a ParseException.
        if (date == null) {
            return "";
        }
        try {
            // Locale.US keeps the pattern and digits fixed whatever the device language, and both
            // formats are built on each call instead of being shared.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Seconds are dropped, so 08:15:59 still shows as 08:15.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(in.parse(date));
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date: " + e.toString());
            // The raw server text is shown instead of a blank, so a date in an unexpected format
            // stays readable.
            return date;
        }
    }
}
