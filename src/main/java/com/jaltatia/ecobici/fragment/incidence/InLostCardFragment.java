/*
 * Collects an email, a name and a first name for a lost card report and sends it with
 * IncidenceTask when the send button is tapped. The email must pass MixUtils.isValidEmail and the
 * device must be online. Otherwise, the email field shows an error or a no-connection dialog
 * appears. LostCard builds the report as JSON. If SharedPreferencesUtils reports no logged-in
 * user, a LoginDialog carrying the report is shown instead of sending directly. idEmail, idName,
 * idFirstName and TYPE_INCIDENT are inherited from the parent type.
 */
package com.jaltatia.ecobici.fragment.incidence;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.task.IncidenceTask;
import com.jaltatia.ecobici.task.TaskRetainerFragment;
import com.jaltatia.ecobici.util.BusProvider;
import com.jaltatia.ecobici.util.LoginDialog;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;
import com.jaltatia.ecobici.util.ShowDialogCallback;
import com.jaltatia.ecobici.util.UtilsMain;
import com.jaltatia.ecobici.util.incidence.LostCard;

import org.json.JSONObject;

public class InLostCardFragment extends InLostCardMainFragment {
    public InLostCardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Held in a final local so the click listener can reach it.
        final Context context = getContext();

        // Registered while the view exists; onDestroyView unregisters it.
        BusProvider.getInstance().register(this);
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.incidence_card, container, false);
        TextView sendIncidenceButton = frameLayout.findViewById(R.id.incidence_send);
        idEmail = frameLayout.findViewById(R.id.id_email);
        idName = frameLayout.findViewById(R.id.id_name);
        idFirstName = frameLayout.findViewById(R.id.id_first_name);

        sendIncidenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: email format first, then connectivity. So an invalid email
                // shows its error even when offline.
                if (MixUtils.isValidEmail(idEmail.getText().toString())) {
                    if (UtilsMain.isOnline(context)) {
                        LostCard lostCard = new LostCard(getActivity());
                        // prepareIncidence takes email, name and first name in that order.
                        // writeJSON turns the result into the JSON handed to the task or the login
                        // dialog.
                        JSONObject incidence = lostCard.writeJSON(lostCard.prepareIncidence(idEmail.getText().toString(),
                                idName.getText().toString(),
                                idFirstName.getText().toString()));
                        /*
                        * If the user is not logged, you get user data and then you are
                        * reported incidence.
                        * */
                        if (!SharedPreferencesUtils.getUserIsLogged(context)) {
                            // The login dialog is shown on the parent fragment manager.
                            FragmentManager fragmentManager = getParentFragmentManager();
                            // The login task sends the report once the user has logged in.
                            LoginDialog loginDlg = LoginDialog.newInstance(TYPE_INCIDENT, incidence, false);
                            loginDlg.show(fragmentManager, "login dialog");

                            /*If the user logs in successfully then the incidence is reported. */
                            if (SharedPreferencesUtils.getUserIsLogged(context)) {
                                IncidenceTask incidenceTask = new IncidenceTask(getParentFragmentManager(),
                                        getActivity(),
                                        incidence,
                                        (ShowDialogCallback) getActivity(),
                                        (TaskRetainerFragment.RunTask) getActivity());
                                incidenceTask.execute("", "", TYPE_INCIDENT);
                            }
                        } else {
                            // A logged-in user sends directly. The host activity must implement
                            // both ShowDialogCallback and TaskRetainerFragment.RunTask, or these
                            // casts throw ClassCastException.
                            IncidenceTask incidenceTask = new IncidenceTask(getParentFragmentManager(),
                                    context,
                                    incidence,
                                    (ShowDialogCallback) getActivity(),
                                    (TaskRetainerFragment.RunTask) getActivity());
                            incidenceTask.execute("", "", TYPE_INCIDENT);
                        }
                    } else {
                        // The cast requires the host to be an AppCompatActivity.
                        UtilsMain.showNoConnectionDialog((AppCompatActivity) getActivity());
                    }
                } else {
                    // Marks the field with an error and changes its hint text; the typed email
                    // stays in place.
                    idEmail.setError(getString(R.string.wrong_email_alert));
                    idEmail.setHint(getString(R.string.wrong_email_mg));
                }
            }
        });

        return frameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }
}
