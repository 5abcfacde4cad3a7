/*
 * Form for reporting a bicycle failure: the user enters a bicycle id and ticks numbered check
 * boxes. Sending builds a JSON report and submits it with FlavourIncidenceTask, or hands it to a
 * login dialog when the user is logged out. Check boxes are looked up by resource name,
 * "checkBox1" to "checkBoxN", with N taken from the inc_bic_number string. They are used to
 * restore the ticks passed in "failureValues" and, on back, to copy the current ticks into the
 * parent InBicycleFragment tagged "InBicycle". The fragment registers on the event bus when its
 * view is created and unregisters in onDestroy.
 */
package com.jaltatia.ecobici.fragment.incidence;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.task.FlavourIncidenceTask;
import com.jaltatia.ecobici.task.TaskRetainerFragment;
import com.jaltatia.ecobici.util.BusProvider;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.ShowDialogCallback;
import com.jaltatia.ecobici.util.UtilsMain;
import com.jaltatia.ecobici.util.incidence.Bicycle;

import java.util.ArrayList;

import org.json.JSONObject;

public class InBicycleFormFragment extends Fragment{

    /**
     * Passed as the third task parameter and to the login dialog to mark the report as a bicycle
     * incident.
     */
    private final String TYPE_INCIDENT = "INC_BIC";
    /**
     * Set in onCreateView and read by the back handler, which therefore needs the view to have
     * been created.
     */
    private int numChecks;
    private EditText idBicycle;
    private RelativeLayout relativeLayout;
    /**
     * Cached together with res for getIdentifier lookups of check boxes by name.
     */
    private String packageName;
    private Resources res;

    public InBicycleFormFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BusProvider.getInstance().register(this);

        packageName = getActivity().getPackageName();
        res = getResources();
        // Must be present in the arguments; each value is the number of a box to tick below.
        ArrayList<Integer> values = getArguments().getIntegerArrayList("failureValues");

        RelativeLayout r = (RelativeLayout) inflater.inflate(R.layout.incidence_bicycle, container, false);
        relativeLayout = r;
        TextView send = (TextView) r.findViewById(R.id.incidence_send);

        idBicycle = (EditText) r.findViewById(R.id.idbicycle);
        idBicycle.requestFocus();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An id made only of whitespace counts as empty; the error and hint are shown and
                // nothing is sent.
                if (idBicycle.getText().toString().trim().equals("")) {
                    idBicycle.setError(getString(R.string.empty_bic_id_alert));
                    idBicycle.setHint(getString(R.string.empty_bic_id_mg));
                } else {
                    // The question count comes from a string resource, so it must parse as an
                    // integer or parseInt throws.
                    int numPreg = Integer.parseInt(getString(R.string.inc_bic_number));
                    ArrayList<Integer> incidence = Bicycle.prepareIncidence(getActivity(), relativeLayout, getActivity().getPackageName(), numPreg, "inc_bic_val");
                    // An empty list is treated as nothing selected and shows the fields_to_fill
                    // alert below.
                    if (incidence.size() != 0) {
                        if (UtilsMain.isOnline(getActivity())) {
                            JSONObject incidents = Bicycle.writeJSON(incidence, idBicycle.getText().toString(), 0);
                            if (SharedPreferencesUtils.getUserIsLogged(getActivity())) {
                                // The host activity must implement both ShowDialogCallback and
                                // TaskRetainerFragment.RunTask, or these casts throw
                                // ClassCastException.
                                new FlavourIncidenceTask(getFragmentManager(), getActivity(), incidents, (ShowDialogCallback) getActivity(), (TaskRetainerFragment.RunTask) getActivity()).execute(new String[]{"", "", TYPE_INCIDENT});
                            } else {
                                // The login task sends the report once the user has logged in.
                                LoginDialog loginDialog = LoginDialog.newInstance(TYPE_INCIDENT, incidents, false);
                                loginDialog.show(getActivity().getSupportFragmentManager(), "login dialog");
                                if (SharedPreferencesUtils.getUserIsLogged(getActivity())) {
                                    new FlavourIncidenceTask(getFragmentManager(), getActivity(), incidents, (ShowDialogCallback) getActivity(), (TaskRetainerFragment.RunTask) getActivity()).execute(new String[]{"", "", TYPE_INCIDENT});
                                }
                            }
                        } else {
                            // Offline, no report is built or sent; only the no-connection dialog
                            // appears.
                            UtilsMain.showNoConnectionDialog((AppCompatActivity) getActivity());
                        }
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.fields_to_fill))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.ok), null)
                                .create()
                                .show();
                    }
                }
            }
        });


        //Set Type face in Checkbox
        String fontRoute = getString(R.string.font_regular);
        // Loaded once and applied to the id field and to every check box.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontRoute);
        idBicycle.setTypeface(font);

        numChecks = Integer.parseInt(getActivity().getResources().getString(R.string.inc_bic_number));

        // Expects each of checkBox1 to checkBoxN to exist in the layout; a missing one leaves
        // findViewById returning null and setTypeface throws.
        for(int i = 1; i < numChecks + 1; i++){
            int id = res.getIdentifier("checkBox" + i, "id", packageName);
            CheckBox checkBox = (CheckBox) r.findViewById(id);
            checkBox.setTypeface(font);
        }

        // Restores earlier ticks, e.g. [2, 5] checks checkBox2 and checkBox5; a number with no
        // matching box throws as above.
        for (int i = 0; i < values.size(); i++){
            int id = res.getIdentifier("checkBox" + values.get(i), "id", packageName);
            CheckBox checkBox = (CheckBox) r.findViewById(id);
            checkBox.setChecked(true);

        }

        return r;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Back in the id field only drops focus to the root view (in touch mode clearFocus alone
        // leaves none), so the rest of the press reaches the root view listener.
        idBicycle.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    idBicycle.clearFocus();
                    getView().requestFocus();
                }
                return false;
            }
        });
        // The root view must be focusable in touch mode and hold focus to receive the key events
        // the back handler listens for.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(actionButtonBack());
    }

    // on back, hands the checked failures back to the parent fragment before popping
    private View.OnKeyListener actionButtonBack(){
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of back is handled; the key-down returns false and passes on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Needs an InBicycleFragment tagged "InBicycle" in the parent manager; without
                    // one the lookup yields null and the next line throws.
                    InBicycleFragment bicycleFragment = (InBicycleFragment)getParentFragmentManager().findFragmentByTag("InBicycle");
                    bicycleFragment.resetFailureValue();

                    // After resetFailureValue, each ticked box number is appended in ascending
                    // order, e.g. checkBox2 and checkBox5 ticked append 2 then 5.
                    for (int i = 1; i <= numChecks; i++){
                        int id = res.getIdentifier("checkBox" + i, "id", packageName);
                        CheckBox checkBox = (CheckBox) relativeLayout.findViewById(id);
                        // Unlike the loops in onCreateView, a box missing from the layout is
                        // skipped here rather than throwing.
                        if (checkBox != null) {
                            if (checkBox.isChecked()){
                                bicycleFragment.getFailureValuesFromBack().add(i);
                            }
                        }
                    }
                    getFragmentManager().popBackStack();

                    // Returning true consumes the event, so no other handler acts on this back
                    // press after the pop.
                    return true;
                } else {
                    return false;
                }
            }
        };
    }


}
