/*
 * Inflates the incidence menu, sets the screen title and wires its three entries so that each
 * opens its report screen in the activity's container.
 */
package com.jaltatia.ecobici.fragment.incidence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.R;

/**
 * Problem report menu: bicycle, electric bicycle or lost card. Each screen is kept on the back
 * stack; the two bicycle ones are tagged "InBicycle" because InBicycleFormFragment looks the damage
 * screen up by that tag on back.
 */
public class FlavourIncidenceMainFragment extends Fragment {

    public FlavourIncidenceMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.report_problem));
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.incidence_menu, container, false);

        TextView bicycle = linearLayout.findViewById(R.id.incidence_menu_bicycle);
        bicycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bicycle screens share one tag, so a lookup by "InBicycle" finds whichever
                // of the two is open.
                open(new InBicycleFragment(), "InBicycle");
            }
        });

        TextView electricBicycle = linearLayout.findViewById(R.id.incidence_menu_electric_bicycle);
        electricBicycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new InElectricBicycleFragment(), "InBicycle");
            }
        });

        TextView lostCard = linearLayout.findViewById(R.id.incidence_menu_lost_card);
        lostCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen gets no tag, so a lookup by "InBicycle" never finds it.
                open(new InLostCardFragment(), null);
            }
        });

        return linearLayout;
    }

    /**
     * Uses the activity's fragment manager, so replace swaps whatever fragment sits in
     * R.id.container, and addToBackStack(null) lets Back undo that swap.
     */
    private void open(Fragment fragment, String tag) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, fragment, tag)
                .commit();
    }
}
