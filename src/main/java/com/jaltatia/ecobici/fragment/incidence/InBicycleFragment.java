/*
 * Lets the user pick bicycle damage types by tapping eight image toggles, shows each pick as text
 * in up to eight numbered labels, and passes the picked ids to InBicycleFormFragment when Next is
 * tapped. Selection state is kept in three parallel pieces: failureValues (ids 1 to 8),
 * failureTexts (the shown strings) and currentItem (how many labels are visible).
 * switchAndProcessButton grows these together and removeItemFromList shrinks them together.
 * Tapping a listed label goes through switchAndProcessClicked, which finds the matching image by
 * the label's text, turns it off and removes the entry. Ids placed in failureValuesFromBack before
 * onCreateView are replayed as image taps, so an earlier selection is rebuilt on a new view.
 */
package com.jaltatia.ecobici.fragment.incidence;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.BusProvider;

import java.util.ArrayList;

public class InBicycleFragment extends Fragment {

    /**
     * Picked failure ids in the order they were picked. Index i matches failureTexts index i and
     * label inc_item{i+1}. The form fragment receives this list when Next is tapped.
     */
    private ArrayList<Integer> failureValues = new ArrayList<>();
    /**
     * Display strings of the picked failures, read from string resources inc_bic_item1 to
     * inc_bic_item8. Removal finds entries by matching these strings, not by id.
     */
    private ArrayList<String> failureTexts = new ArrayList<>();
    /**
     * Ids to restore when the view is next built. Values below 9 are replayed as image taps in
     * onCreateView. A 9 is instead appended to failureValues when Next is tapped. Callers fill it
     * through getFailureValuesFromBack.
     */
    private ArrayList<Integer> failureValuesFromBack = new ArrayList<>();
    private RelativeLayout relativeLayout;
    /**
     * Number of selected failures, which is also the index of the next free slot. Labels inc_item1
     * to inc_item{currentItem} are the visible ones.
     */
    private int currentItem = 0;
    /**
     * Image toggles indexed by failure id minus one, so id 3 is listButton[2], the img_brakes
     * view.
     */
    private ImageView listButton[] = new ImageView[8];

    public InBicycleFragment() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        getActivity().setTitle(getActivity().getResources().getString(R.string.report_damage));
        // Registered each time a view is built and unregistered in onDestroyView, so registration
        // follows the view's lifetime.
        BusProvider.getInstance().register(this);
        relativeLayout = (RelativeLayout) inflater.inflate(R.layout.incidence_report_damage, container, false);

        //the next button opens the failure form fragment with the selected failures
        TextView nextButton = (TextView) relativeLayout.findViewById(R.id.incidence_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 9 in the restore list has no image toggle, so it is carried over by appending
                // it after the picked ids. For example, picks [2, 5] with 9 restored send [2, 5,
                // 9].
                if (failureValuesFromBack.contains(Integer.valueOf(9))) {
                    failureValues.add(failureValues.size(), 9);
                }
                Bundle args = new Bundle();
                // The form fragment reads the picked ids from its arguments under the key
                // "failureValues".
                args.putIntegerArrayList("failureValues", failureValues);
                Fragment incidenceBicycleFormFragment = new InBicycleFormFragment();
                incidenceBicycleFormFragment.setArguments(args);
                // addToBackStack lets Back return to this fragment, which then builds a new view
                // through onCreateView and replays failureValuesFromBack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.container, incidenceBicycleFormFragment)
                        .commit();
                getActivity().setTitle(getResources().getString(R.string.problem_report));
            }
        });

        // Each toggle's listener captures its own failure id, from 1 for seat through 8 for dirty.
        // That id selects string inc_bic_item{id} and is the value sent onward.
        listButton[0] = relativeLayout.findViewById(R.id.img_seat);
        listButton[0].setOnClickListener(actionButtonBike(listButton[0], relativeLayout, 1));

        listButton[1] = relativeLayout.findViewById(R.id.img_lights);
        listButton[1].setOnClickListener(actionButtonBike(listButton[1], relativeLayout, 2));

        listButton[2] = relativeLayout.findViewById(R.id.img_brakes);
        listButton[2].setOnClickListener(actionButtonBike(listButton[2], relativeLayout, 3));

        listButton[3] = relativeLayout.findViewById(R.id.img_tires);
        listButton[3].setOnClickListener(actionButtonBike(listButton[3], relativeLayout, 4));

        listButton[4] = relativeLayout.findViewById(R.id.img_speeds);
        listButton[4].setOnClickListener(actionButtonBike(listButton[4], relativeLayout, 5));

        listButton[5] = relativeLayout.findViewById(R.id.img_chains);
        listButton[5].setOnClickListener(actionButtonBike(listButton[5], relativeLayout, 6));

        listButton[6] = relativeLayout.findViewById(R.id.img_bells);
        listButton[6].setOnClickListener(actionButtonBike(listButton[6], relativeLayout, 7));

        listButton[7] = relativeLayout.findViewById(R.id.img_dirty);
        listButton[7].setOnClickListener(actionButtonBike(listButton[7], relativeLayout, 8));

        // The eight labels inc_item1 to inc_item8 are the display slots. Tapping any of them
        // removes the failure whose text it currently shows.
        TextView[] textView = new TextView[8];
        textView[0] = relativeLayout.findViewById(R.id.inc_item1);
        textView[1] = relativeLayout.findViewById(R.id.inc_item2);
        textView[2] = relativeLayout.findViewById(R.id.inc_item3);
        textView[3] = relativeLayout.findViewById(R.id.inc_item4);
        textView[4] = relativeLayout.findViewById(R.id.inc_item5);
        textView[5] = relativeLayout.findViewById(R.id.inc_item6);
        textView[6] = relativeLayout.findViewById(R.id.inc_item7);
        textView[7] = relativeLayout.findViewById(R.id.inc_item8);

        textView[0].setOnClickListener(actionButtonLabel(textView[0], relativeLayout));
        textView[1].setOnClickListener(actionButtonLabel(textView[1], relativeLayout));
        textView[2].setOnClickListener(actionButtonLabel(textView[2], relativeLayout));
        textView[3].setOnClickListener(actionButtonLabel(textView[3], relativeLayout));
        textView[4].setOnClickListener(actionButtonLabel(textView[4], relativeLayout));
        textView[7].setOnClickListener(actionButtonLabel(textView[7], relativeLayout));
        textView[5].setOnClickListener(actionButtonLabel(textView[5], relativeLayout));
        textView[6].setOnClickListener(actionButtonLabel(textView[6], relativeLayout));


        // Replays restored ids on the freshly inflated view. Id i toggles listButton[i - 1], so
        // only 1 to 8 are handled here. Each id is added only if its image tag reads OFF at that
        // point.
        for (int i: failureValuesFromBack) {
            if (i < 9) {
                switchAndProcessButton(listButton[i - 1], relativeLayout, i);
            }
        }

        return relativeLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Builds a label listener. The captured label, not the clicked view v, supplies the text to
     * remove.
     */
    private View.OnClickListener actionButtonLabel(final TextView label, final View view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAndProcessClicked(label, view);
            }
        };
    }

    /**
     * Builds an image listener bound to one failure id. The layout passed in is where the numbered
     * labels are looked up.
     */
    private View.OnClickListener actionButtonBike(final ImageView button,
                                                 final RelativeLayout relativeLayout,
                                                 final int failureID) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAndProcessButton(button, relativeLayout, failureID);
            }
        };
    }

    /**
     * Toggles one failure by its image tag. If the tag is OFF, it becomes ON and the failure fills
     * the next label slot. Any other tag becomes OFF and the failure is removed by its text.
     */
    private void switchAndProcessButton(ImageView button, View view, int failureID) {

        // Reads the text from string resource inc_bic_item{failureID}, so failureID 4 reads
        // inc_bic_item4. The same text later serves as the key for removal.
        final String resultItem = getStringResourceByName("inc_bic_item" + failureID);
        try {
            if (button.getTag().equals("OFF")) {

                button.setTag("ON");
                button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.inc_dot_on));

                // Inserting at currentItem keeps both lists aligned with the label slots. The slot
                // label is found by name, e.g. currentItem 2 gives "inc_item3".
                failureValues.add(currentItem, failureID);
                failureTexts.add(currentItem, resultItem);
                int resId = getResources().getIdentifier("inc_item" + (currentItem + 1),
                        "id", getActivity().getPackageName());
                // Incremented only after the slot name is built from the old value. So the first
                // pick fills inc_item1 and leaves currentItem at 1.
                currentItem++;
                TextView txt = view.findViewById(resId);
                txt.setVisibility(View.VISIBLE);
                txt.setText(resultItem);
            } else {
                button.setTag("OFF");
                button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.inc_dot_off));
                removeItemFromList(view, resultItem);
            }
        } catch (Exception exception) {
            // Any exception in the toggle is only logged, and the click ends there.
            Log.e("Switch and Process", "Error" + exception);
        }
    }

    /**
     * Handles a tap on a listed label. Its text is compared with each of the eight failure strings
     * to find the matching image. That image's tag is set OFF, it gets the off drawable, and the
     * entry is removed from the lists.
     */
    private void switchAndProcessClicked(TextView label, View view) {
        String resultItem = label.getText().toString();
        String objectName = "";

        if (resultItem.equals(getString(R.string.inc_bic_item1))) {
            ((ImageView) view.findViewById(R.id.img_seat)).setTag("OFF");
            objectName = "img_seat";
        } else if (resultItem.equals(getString(R.string.inc_bic_item2))){
            ((ImageView) view.findViewById(R.id.img_lights)).setTag("OFF");
            objectName = "img_lights";
        } else if (resultItem.equals(getString(R.string.inc_bic_item3))){
            ((ImageView) view.findViewById(R.id.img_brakes)).setTag("OFF");
            objectName = "img_brakes";
        } else if (resultItem.equals(getString(R.string.inc_bic_item4))){
            ((ImageView) view.findViewById(R.id.img_tires)).setTag("OFF");
            objectName = "img_tires";
        } else if (resultItem.equals(getString(R.string.inc_bic_item5))){
            ((ImageView) view.findViewById(R.id.img_speeds)).setTag("OFF");
            objectName = "img_speeds";
        } else if (resultItem.equals(getString(R.string.inc_bic_item6))){
            ((ImageView) relativeLayout.findViewById(R.id.img_chains)).setTag("OFF");
            objectName = "img_chains";
        } else if (resultItem.equals(getString(R.string.inc_bic_item7))){
            ((ImageView) view.findViewById(R.id.img_bells)).setTag("OFF");
            objectName = "img_bells";
        } else if (resultItem.equals(getString(R.string.inc_bic_item8))) {
            ((ImageView) relativeLayout.findViewById(R.id.img_dirty)).setTag("OFF");
            objectName = "img_dirty";
        }

        // Looks up the image again by the id name chosen in the branch above, so the off drawable
        // can be swapped in.
        int id = getResources().getIdentifier(objectName, "id", getActivity().getPackageName());
        ((ImageView) view.findViewById(id)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.inc_dot_off));
        removeItemFromList(view, resultItem);
    }

    /**
     * Drops the entry with this text, hides the last visible label, then rewrites the remaining
     * labels from failureTexts. Example: with failures 1 then 3 selected, removing 1 leaves [3],
     * hides inc_item2, sets currentItem to 1 and writes the text for 3 into inc_item1.
     */
    private void removeItemFromList(View view, String resultItem) {
        // Finds the entry by text and removes it from both lists at the same index, so they stay
        // aligned.
        for (int i = 0; i < failureTexts.size(); i++) {
            if (failureTexts.get(i).equals(resultItem)) {
                failureValues.remove(i);
                failureTexts.remove(i);
            }
        }
        // currentItem still holds the old count here, so this names the last visible slot. For
        // example, a count of 2 gives inc_item2.
        int resId = getResources().getIdentifier("inc_item" + currentItem,"id", getActivity().getPackageName());
        TextView txt = view.findViewById(resId);
        txt.setVisibility(View.GONE);
        currentItem--;

        // Rewrites labels 1 to currentItem from failureTexts, so the remaining picks close the gap
        // left by the removed one.
        for (int i = 0; i < currentItem; i++) {
            resId = getResources().getIdentifier("inc_item" + (i + 1),"id", getActivity().getPackageName());
            txt = view.findViewById(resId);
            txt.setText(failureTexts.get(i));
        }
    }

    /**
     * Empties all selection state, including the restore list. The labels and image tags already
     * on screen are not touched.
     */
    public void resetFailureValue() {
        currentItem = 0;
        failureTexts.clear();
        failureValues.clear();
        failureValuesFromBack.clear();
    }

    /**
     * Returns the list itself. Ids a caller adds to it are replayed the next time onCreateView
     * runs.
     */
    public ArrayList<Integer> getFailureValuesFromBack() {
        return failureValuesFromBack;
    }

    /**
     * Looks up a string resource by its name in the app package, for example "inc_bic_item2".
     */
    private String getStringResourceByName(String aString) {

        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }
}
