package com.jaltatia.ecobici.util.incidence;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the bicycle failure report from the form's checkboxes.
 */
public class Bicycle {
    private static final String TAG = Bicycle.class.getCanonicalName();

    /**
     * For each checked checkBox1..checkBox{numPreg} adds the integer value of the string resource
     * prefix + i (e.g. "inc_bic_val3"). An empty list means no box was checked.
     */
    public static ArrayList<Integer> prepareIncidence(Context context, View layout, String packageName, int numPreg, String prefix) {
        ArrayList<Integer> incidence = new ArrayList<>();
        for (int i = 1; i <= numPreg; i++) {
            int id = context.getResources().getIdentifier("checkBox" + i, "id", packageName);
            CheckBox checkBox = (CheckBox) layout.findViewById(id);
            if (checkBox.isChecked()) {
                int valueId = context.getResources().getIdentifier(prefix + i, "string", packageName);
                incidence.add(Integer.parseInt(context.getString(valueId)));
            }
        }
        return incidence;
    }

    /**
     * The report body: {"bikeId": ..., "bikeType": ..., "failures": [...]}.
     */
    public static JSONObject writeJSON(ArrayList<Integer> incidence, String bikeId, int bikeType) {
        JSONObject json = new JSONObject();
        try {
            json.put("bikeId", bikeId);
            json.put("bikeType", bikeType);
            json.put("failures", new JSONArray(incidence));
        } catch (JSONException e) {
            Log.e(TAG, "Error writing bicycle incidence: " + e.toString());
        }
        return json;
    }
}
