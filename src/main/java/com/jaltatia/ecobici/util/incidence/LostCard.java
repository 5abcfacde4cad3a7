package com.jaltatia.ecobici.util.incidence;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the lost card report from the form's e-mail, name and first name.
 */
public class LostCard {
    private static final String TAG = LostCard.class.getCanonicalName();

    public LostCard(Activity activity) {
    }

    /**
     * Returns the values in the order writeJSON reads them: e-mail, name, first name.
     */
    public ArrayList<String> prepareIncidence(String email, String name, String firstName) {
        ArrayList<String> incidence = new ArrayList<>();
        incidence.add(email);
        incidence.add(name);
        incidence.add(firstName);
        return incidence;
    }

    public JSONObject writeJSON(ArrayList<String> incidence) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", incidence.get(0));
            json.put("name", incidence.get(1));
            json.put("firstName", incidence.get(2));
        } catch (JSONException e) {
            Log.e(TAG, "Error writing lost card incidence: " + e.toString());
        }
        return json;
    }
}
