/*
 * Shows a user's invoice history as a list with month headers, built from the JSON string passed
 * in the "invoiceResponse" argument. onCreate parses that string into UserInvoice models and wraps
 * them in an adapter before onCreateView inflates the layout. onCreateView then attaches that same
 * adapter and shows a message when the parsed history is empty. The options menu switches to the
 * usage history by handing both raw responses to a new UserUsageFragment.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.UserInvoiceArrayAdapter;
import com.jaltatia.ecobici.model.UserInvoice;
import com.jaltatia.ecobici.util.MixUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInvoiceFragment extends ListFragment {


    private final String TAG = "UserInvoice";
    private RelativeLayout mRelativeLayout;
    private UserInvoiceArrayAdapter mAdapter;
    private ListView listView;
    /**
     * Stays null if the response cannot be parsed as far as the invoiceHistory array; the empty
     * message appears only when this is non-null and empty.
     */
    private List<UserInvoice> invoices;
    /**
     * Month-and-year label of the previously mapped entry; it starts empty so the first entry
     * always opens a header.
     */
    private String month = "";
    private Bundle bundle;

    public UserInvoiceFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.invoice_history));
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.user_invoice_list, container, false);
        listView = mRelativeLayout.findViewById(android.R.id.list);
        // The adapter was built in onCreate, which has already run, so the list gets its rows
        // without parsing again.
        listView.setAdapter(mAdapter);

        if (invoices != null && invoices.size() == 0) {
            TextView emptyView = mRelativeLayout.findViewById(R.id.no_reg);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getActivity().getResources().getString(R.string.no_reg_user_invoice));
        }
        return mRelativeLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        bundle = new Bundle();

        // The arguments must carry this key before the fragment is created; without arguments
        // getArguments() returns null and this line throws.
        String invoiceResponse = getArguments().getString("invoiceResponse");
        mapData(invoiceResponse);

        loadInvoice();

        setHasOptionsMenu(true);
    }

    private void mapData(String invoiceResponse) {
        try {
            JSONObject obj = new JSONObject(invoiceResponse);
            // Text that is not JSON, or a missing invoiceHistory key, throws here and leaves
            // invoices null; the exception is only logged.
            JSONArray json_array = obj.getJSONArray("invoiceHistory");
            invoices = new LinkedList<>();

            // newest entries first; a header is set whenever the month changes
            for (int i = json_array.length() - 1; i >= 0; i--) {
                UserInvoice model = new UserInvoice();

                // Null or absent fields are skipped, so the model keeps its defaults for them.
                if (!json_array.getJSONObject(i).isNull("id"))
                    model.setInvoiceId(json_array.getJSONObject(i).getInt("id"));

                if (!json_array.getJSONObject(i).isNull("amount"))
                    model.setAmount(json_array.getJSONObject(i).getDouble("amount"));

                if (!json_array.getJSONObject(i).isNull("currencyId"))
                    model.setCurrencyId(json_array.getJSONObject(i).getString("currencyId"));

                if (!json_array.getJSONObject(i).isNull("date"))
                    model.setDate(json_array.getJSONObject(i).getString("date"));

                if (!json_array.getJSONObject(i).isNull("type"))
                    model.setType(json_array.getJSONObject(i).getString("type"));

                if (!json_array.getJSONObject(i).isNull("status"))
                    model.setStatus(json_array.getJSONObject(i).getString("status"));

                // Only the immediately preceding entry is compared: entries whose months read A,
                // A, B in loop order get headers 1, 0, 1.
                if (!month.equals("")) {
                    if (!month.equals(MixUtils.getMonthYear(json_array.getJSONObject(i).getString("date"), getContext()))) {
                        model.setHeader(1);
                    }else{
                        model.setHeader(0);
                    }
                } else {
                    model.setHeader(1);
                }

                // Unlike the fields above, date is read without a null check, so an entry lacking
                // it throws JSONException and ends the loop, keeping the entries already added.
                month = MixUtils.getMonthYear(json_array.getJSONObject(i).getString("date"), getContext());

                invoices.add(model);

            }
        } catch (JSONException e) {
            Log.e(TAG, "Error on User Invoice map data: " + e.toString());
        }
    }


    private void loadInvoice() {
        try {
            // One adapter instance backs both setListAdapter here and the ListView attached in
            // onCreateView.
            mAdapter = new UserInvoiceArrayAdapter(getActivity(), android.R.id.list, invoices);
            mAdapter.setNotifyOnChange(true);
            setListAdapter(mAdapter);
            if (invoices != null && invoices.size() == 0) {
                // When this runs from onCreate no view exists yet, so the branch is skipped and
                // onCreateView shows the empty message instead.
                if (mRelativeLayout != null) {
                TextView emptyView = mRelativeLayout.findViewById(R.id.no_reg);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getActivity().getResources().getString(R.string.no_reg_user_invoice));
                }
            }



        } catch (Exception e) {
            Log.e(TAG, "Error on load invoice: " + e.toString());
        }

    }


    @Override
    public void onDestroy() {
        // listView is assigned in onCreateView, so this relies on the view having been created.
        listView.invalidateViews();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_invoice_list, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_usage:
                showUsage();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showUsage() {
        try {
            Fragment newFragment = new UserUsageFragment();

            // The bundle field is reused, so each call overwrites the same two keys; both
            // responses travel on so the usage screen can parse its own data and switch back here.
            bundle.putString("invoiceResponse", getArguments().getString("invoiceResponse"));
            bundle.putString("usageResponse", getArguments().getString("usageResponse"));
            newFragment.setArguments(bundle);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // A null name with INCLUSIVE pops the whole back stack, and the replace below is not
            // added to it, so back from the usage screen does not return here.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, newFragment).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error on show Usage: " + e.toString());
        }
    }




}
