package com.jaltatia.ecobici.model;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.MixUtils;
import com.jaltatia.ecobici.util.SettingsPreferences;

/**
 * Pop-up over the map that shows the time, distance and speed of the route being recorded. The
 * time shown is the one of the route's chronometer controller, given through the
 * OnTimeChangeListener; the Chronometer view only gives the tick.
 */
public class PopUpRoute {

    private static final String TAG = PopUpRoute.class.getSimpleName();

    private LayoutInflater inflater;
    private Activity activity;
    private View popUpView;
    private Chronometer chronometer;
    private TextView distanceText;
    private TextView speedText;
    private OnTimeChangeListener onTimeChangeListener;

    /**
     * Source of the route time shown on every tick.
     */
    public interface OnTimeChangeListener {
        long getTime();

        String getTimeAsString();
    }

    public PopUpRoute(LayoutInflater inflater, Activity activity) {
        this.inflater = inflater;
        this.activity = activity;
    }

    /**
     * Finds the pop-up views in the map layout and shows the pop-up with zero distance and speed.
     */
    public void init(View mapView) {
        Log.d(TAG, "init");
        popUpView = mapView.findViewById(R.id.route_popup);
        chronometer = (Chronometer) mapView.findViewById(R.id.chronometer);
        distanceText = (TextView) mapView.findViewById(R.id.route_distance);
        speedText = (TextView) mapView.findViewById(R.id.route_speed);

        popUpView.setVisibility(View.VISIBLE);
        drawDistance(0);
        drawSpeed(0);
    }

    public void initChrono() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    public void stopChrono() {
        chronometer.stop();
    }

    public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.onTimeChangeListener = onTimeChangeListener;
    }

    public void removeOnTimeChangeListener() {
        this.onTimeChangeListener = null;
    }

    /**
     * Every tick of the Chronometer shows the listener's time, e.g. "00:12:05".
     */
    public void setOnChronometerTickListener() {
        if (onTimeChangeListener != null) {
            chronometer.setText(onTimeChangeListener.getTimeAsString());
        }
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if (onTimeChangeListener != null) {
                    chronometer.setText(onTimeChangeListener.getTimeAsString());
                }
            }
        });
    }

    /**
     * @param distance metres ridden so far
     */
    public void drawDistance(float distance) {
        // Location callbacks may arrive before init has found the views.
        if (distanceText != null) {
            if (SettingsPreferences.getDistanceUnits(activity).equals("METERS")) {
                distanceText.setText(MixUtils.formatDist(distance));
            } else {
                distanceText.setText(MixUtils.formatDistImperial(distance, activity.getResources()));
            }
        }
    }

    /**
     * @param speed current speed in m/s
     */
    public void drawSpeed(float speed) {
        if (speedText != null) {
            if (SettingsPreferences.getDistanceUnits(activity).equals("METERS")) {
                speedText.setText(MixUtils.parseSpeedToKMH(speed));
            } else {
                speedText.setText(MixUtils.parseSpeedToMPH(speed));
            }
        }
    }
}
