/*
 * Shows a user's ride history as a list with month headers, parsed from the JSON string in the
 * "usageResponse" argument. onCreate maps each usageHistory entry to a UserUsage model, wraps the
 * list in an adapter and asks the hosting MainActivity to refresh its drawer. All of this happens
 * before onCreateView inflates the layout and attaches that adapter. The options menu switches to
 * the invoice list by passing both raw responses to a new UserInvoiceFragment.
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

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.adapter.UserUsageArrayAdapter;
import com.jaltatia.ecobici.model.UserUsage;
import com.jaltatia.ecobici.util.MixUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUsageFragment extends ListFragment {


    private final String TAG = "UserUsageFragment";
    private RelativeLayout mRelativeLayout;
    private UserUsageArrayAdapter mAdapter;
    private ListView listView;
    /**
     * Null when parsing fails before the usageHistory array is read; only a non-null empty list
     * triggers the no-data message.
     */
    private List<UserUsage> usages;
    /**
     * Month-and-year of the previous entry's start date; empty at first so the opening entry
     * always gets a header.
     */
    private String month = "";
    private Bundle bundle;

    public UserUsageFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.usage_history));
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.user_info_list, container, false);
        listView = mRelativeLayout.findViewById(android.R.id.list);
        // Reuses the adapter built in onCreate, which has already run.
        listView.setAdapter(mAdapter);

        if (usages != null && usages.size() == 0) {
            TextView emptyView = mRelativeLayout.findViewById(R.id.no_reg);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getActivity().getResources().getString(R.string.no_data));
        }
        return mRelativeLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        bundle = new Bundle();
        // The same arguments also carry invoiceResponse, which showInvoice forwards unchanged.
        String usageResponse = getArguments().getString("usageResponse");
        mapData(usageResponse);
        loadUsage();

        setHasOptionsMenu(true);
    }


    private void mapData(String usageResponse) {
        try {
            JSONObject obj = new JSONObject(usageResponse);
            JSONArray json_array = obj.getJSONArray("usageHistory");
            Log.d("JASON USAGES", json_array + "");
            usages = new LinkedList<>();

            // a header is set whenever the month changes
            for (int i = 0; i < json_array.length(); i++) {
                // Entries keep their array order here, whereas the invoice list reads its array
                // from the end.
                UserUsage model = new UserUsage();

                if (!json_array.getJSONObject(i).isNull("stationStart"))
                    model.setStationStart(json_array.getJSONObject(i).getString("stationStart"));


                if (!json_array.getJSONObject(i).isNull("stationEnd"))
                    model.setStationEnd(json_array.getJSONObject(i).getString("stationEnd"));

                if (!json_array.getJSONObject(i).isNull("dateStart"))
                    model.setDateStart(json_array.getJSONObject(i).getString("dateStart"));

                if (!json_array.getJSONObject(i).isNull("dateEnd"))
                    model.setDateEnd(json_array.getJSONObject(i).getString("dateEnd"));

                // Only the preceding entry is compared, so start months A, A, B, A give headers 1,
                // 0, 1, 1.
                if (!month.equals("")) {
                    if (!month.equals(MixUtils.getMonthYear(json_array.getJSONObject(i).getString("dateStart"), getContext()))) {
                        model.setHeader(1);
                    } else {
                        model.setHeader(0);
                    }
                } else {
                    model.setHeader(1);
                }

                // dateStart is read without a null check, so an entry lacking it throws
                // JSONException, ending the loop with the earlier entries kept.
                month = MixUtils.getMonthYear(json_array.getJSONObject(i).getString("dateStart"), getContext());

                usages.add(model);

            }


        } catch (JSONException e) {

            Log.e(TAG, "Error on User Usage mapData: " + e.toString());
        }
    }


    private void loadUsage() {
        try {
            // After the adapter is set, the host is cast to MainActivity to refresh its drawer; a
            // different host throws ClassCastException, which the catch below only logs.
            mAdapter = new UserUsageArrayAdapter(getActivity(), android.R.id.list, usages);
            mAdapter.setNotifyOnChange(true);
            setListAdapter(mAdapter);

            if (usages != null && usages.size() == 0) {
                // The view does not exist yet when this runs from onCreate, so the empty message
                // comes from onCreateView.
                if (mRelativeLayout != null) {
                    TextView emptyView = mRelativeLayout.findViewById(R.id.no_reg);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(getActivity().getResources().getString(R.string.no_data));
                }
            }

            ((MainActivity) getActivity()).updateDrawer();
        } catch (Exception e) {
            Log.e(TAG, "Error on Load Usage: " + e.toString());
        }

    }

    @Override
    public void onDestroy() {
        // Depends on onCreateView having assigned listView.
        listView.invalidateViews();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_usage_list, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.show_invoice:
                showInvoice();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void showInvoice() {
        try {
            Fragment newFragment = new UserInvoiceFragment();

            // Both responses are forwarded so the invoice screen can parse its data and switch
            // back; the reused bundle gets the same keys overwritten on each call.
            bundle.putString("invoiceResponse", getArguments().getString("invoiceResponse"));
            bundle.putString("usageResponse", getArguments().getString("usageResponse"));
            newFragment.setArguments(bundle);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Clears the entire back stack, and the replace is not recorded on it, so back does
            // not return to this list.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, newFragment).commit();
        } catch (Exception e) {
            Log.e(TAG, "Error on showInvoice: " + e.toString());
        }
    }







}
