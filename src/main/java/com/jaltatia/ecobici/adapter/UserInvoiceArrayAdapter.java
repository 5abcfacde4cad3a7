/*
 * Builds invoice history rows from user_invoice_row and reuses views through a ViewHolder stored
 * in the row tag. Each row shows the amount with its currency, the date and the status. Rows whose
 * header flag is 1 also show the month of the invoice date above them, so the month grouping is
 * only as good as the flags the caller set. Dates go through the usage adapter's formatDate.
 */
package com.jaltatia.ecobici.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.model.UserInvoice;
import com.jaltatia.ecobici.util.MixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the invoice history; a row shows the month header when header is 1.
 */
public class UserInvoiceArrayAdapter extends ArrayAdapter<UserInvoice> {

    FragmentActivity activity;

    public static class ViewHolder {
        public LinearLayout headerLayout;
        public TextView txtMonth;
        public TextView txtAmount;
        public TextView txtDate;
        public TextView txtStatus;
    }

    /**
     * invoices is null when the response had no "invoiceHistory" array; the list is then shown
     * empty.
     */
    public UserInvoiceArrayAdapter(FragmentActivity activity, int textViewResourceId, List<UserInvoice> invoices) {
        // ArrayAdapter reads the list for its count, so a null list would fail, and the empty one
        // keeps the screen working.
        super(activity, textViewResourceId, invoices != null ? invoices : new ArrayList<UserInvoice>());
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        UserInvoice invoice = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.user_invoice_row, parent, false);
            holder = new ViewHolder();
            holder.headerLayout = convertView.findViewById(R.id.invoice_header);
            holder.txtMonth = convertView.findViewById(R.id.invoice_month);
            holder.txtAmount = convertView.findViewById(R.id.invoice_amount);
            holder.txtDate = convertView.findViewById(R.id.invoice_date);
            holder.txtStatus = convertView.findViewById(R.id.invoice_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility because a recycled row may still show the header of the
        // item it held before.
        if (invoice.getHeader() == 1) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.txtMonth.setText(MixUtils.getMonthYear(invoice.getDate(), activity));
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }
        // Example: amount 12.5 with currency EUR gives "12.50 EUR", and with no currency it gives
        // "12.50 " with a trailing space. The decimal mark follows the device locale.
        holder.txtAmount.setText(String.format(Locale.getDefault(), "%.2f %s", invoice.getAmount(),
                invoice.getCurrencyId() != null ? invoice.getCurrencyId() : ""));
        holder.txtDate.setText(UserUsageArrayAdapter.formatDate(invoice.getDate()));
        holder.txtStatus.setText(invoice.getStatus());

        return convertView;
    }
}
