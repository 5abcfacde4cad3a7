package com.jaltatia.ecobici.fragment.incidence;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Base of the lost card form: the fields it fills and the incidence type it sends.
 */
public class InLostCardMainFragment extends Fragment {

    protected final String TYPE_INCIDENT = "INC_LOST";
    protected EditText idEmail;
    protected EditText idName;
    protected EditText idFirstName;
}
