/*
 * Lists PublicTransportRealm stops by name in the transport_name view of the given row layout.
 */
package com.jaltatia.ecobici.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.modelrealm.PublicTransportRealm;

import java.util.ArrayList;

/**
 * Rows of the public transport list: the name of each stop.
 */
public class PublicTransportArrayAdapter extends ArrayAdapter<PublicTransportRealm> {

    private ArrayList<PublicTransportRealm> transport;

    public PublicTransportArrayAdapter(Activity activity, int layout, ArrayList<PublicTransportRealm> transport) {
        super(activity, layout, R.id.transport_name, transport);
        this.transport = transport;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or recycles the row and writes the item's toString into
        // transport_name, and the next line replaces that text with getName.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.transport_name)).setText(getItem(position).getName());
        return row;
    }

    /**
     * Returns the same list object the adapter was built with and shows, so changes to it are
     * changes to the rows.
     */
    public ArrayList<PublicTransportRealm> getTransport() {
        return transport;
    }
}
