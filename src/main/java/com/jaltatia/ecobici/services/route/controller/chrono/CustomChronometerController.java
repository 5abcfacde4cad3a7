package com.jaltatia.ecobici.services.route.controller.chrono;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Chronometer;

import com.jaltatia.ecobici.model.PopUpRoute;

/**
 * Starts an off-screen Chronometer and turns its elapsed time into an hh:mm:ss string for the
 * route pop-up. initChrono must run before any other method, since the others use the chronometer
 * it creates.
 */
public class CustomChronometerController {
    private Context context;
    private Chronometer chronometer;
    private long chronometerTime;
    // The clock time when stopChrono ran, 0 while running; the elapsed time stops there.
    private long stopTime;

    public CustomChronometerController(Context context) {
        this.context = context;
    }

    public void initChrono() {
        chronometer = new Chronometer(context);
        chronometer.setBase(SystemClock.elapsedRealtime());
        stopTime = 0;
        chronometer.start();
    }

    public void stopChrono() {
        chronometer.stop();
        stopTime = SystemClock.elapsedRealtime();
    }

    /**
     * getTime returns the value cached by the last getTimeAsString call, and returns 0 before the
     * first one.
     */
    public PopUpRoute.OnTimeChangeListener getOnTimeChangeListener() {
        return new PopUpRoute.OnTimeChangeListener() {
            public long getTime() {

                return chronometerTime;
            }


            public String getTimeAsString() {
                return getTimestamp();
            }
        };
    }

    public long getChronometerTime() {
        return this.chronometerTime;
    }

    /**
     * Elapsed time since the base set in initChrono, up to stopChrono once that ran, also cached in chronometerTime. Example:
     * 3,725,000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05". Hours of 100 or more print with all
     * their digits.
     */
    private String getTimestamp() {

        long currentTime = stopTime != 0 ? stopTime : SystemClock.elapsedRealtime();
        long initTime = chronometer.getBase();
        long timeStamp = currentTime - initTime;
        chronometerTime = timeStamp;
        int hours = (int) (timeStamp / 3600000);
        timeStamp = timeStamp - (3600000 * hours);
        int mins = (int) timeStamp / 60000;
        timeStamp = timeStamp - (60000 * mins);
        int secs = (int) timeStamp / 1000;
        return ((hours <10)?"0"+hours:""+hours)+":"+((mins <10)?"0"+mins:""+mins)+":"+((secs <10)?"0"+secs:""+secs);


    }
}
