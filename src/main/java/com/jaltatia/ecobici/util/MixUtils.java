package com.jaltatia.ecobici.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.Patterns;

import com.jaltatia.ecobici.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting helpers: distances (metres in, text out), speeds (m/s in), calories, CO2 (grams in),
 * durations (ms in) and dates; e-mail check, capitalisation and the regular font span.
 */
public class MixUtils {

    private static final String TAG = MixUtils.class.getName();

    private static final double METERS_PER_MILE = 1609.344;
    private static final double FEET_PER_METER = 3.28084;
    private static final double GRAMS_PER_POUND = 453.59237;
    private static final double GRAMS_PER_OUNCE = 28.349523125;

    /**
     * "850 m" below one kilometre, else "1.23 km".
     */
    public static String formatDist(double meters) {
        if (meters < 1000) {
            return new DecimalFormat("0").format(meters) + " m";
        }
        return new DecimalFormat("0.00").format(meters / 1000) + " km";
    }

    /**
     * Feet below 1000 ft, else miles with two decimals.
     */
    public static String formatDistImperial(double meters, Resources res) {
        double feet = meters * FEET_PER_METER;
        if (feet < 1000) {
            return new DecimalFormat("0").format(feet) + " " + res.getString(R.string.mix_unit_feet);
        }
        return new DecimalFormat("0.00").format(meters / METERS_PER_MILE) + " " + res.getString(R.string.mix_unit_miles);
    }

    public static String parseSpeedToKMH(double metersPerSecond) {
        return new DecimalFormat("0.0").format(metersPerSecond * 3.6) + " km/h";
    }

    public static String parseSpeedToMPH(double metersPerSecond) {
        return new DecimalFormat("0.0").format(metersPerSecond * 3600 / METERS_PER_MILE) + " mph";
    }

    /**
     * Same form as the routes totals: at most two decimals, e.g. "123.45 cal".
     */
    public static String getCaloriesString(Double calories) {
        return new DecimalFormat("###.##").format(calories) + " cal";
    }

    /**
     * "230 g" below one kilogram, else "1.23 kg".
     */
    public static String getCO2SavedString(Double grams) {
        if (grams < 1000) {
            return new DecimalFormat("0").format(grams) + " g";
        }
        return new DecimalFormat("0.00").format(grams / 1000) + " kg";
    }

    /**
     * Ounces below one pound, else pounds.
     */
    public static String formatCO2SavedToImperial(double grams) {
        if (grams < GRAMS_PER_POUND) {
            return new DecimalFormat("0.0").format(grams / GRAMS_PER_OUNCE) + " oz";
        }
        return new DecimalFormat("0.00").format(grams / GRAMS_PER_POUND) + " lb";
    }

    /**
     * "hh:mm:ss"; hours are not wrapped at 24.
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String formatTimeRow(long millis) {
        return formatTime(millis);
    }

    /**
     * Weekday name of the timestamp, e.g. "Tuesday".
     */
    public static String getDayName(long timeStamp, Context context) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(timeStamp));
    }

    /**
     * Date of the timestamp, "dd/MM/yyyy".
     */
    public static String getDateText(long timeStamp, Context context) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(timeStamp));
    }

    /**
     * Month and year ("November 2026") of a "yyyy-MM-dd'T'HH:mm:ss" date; "" if it cannot be read.
     */
    public static String getMonthYear(String date, Context context) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date);
            return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            Log.e(TAG, "getMonthYear: " + e.getMessage());
            return "";
        }
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Upper-cases the first letter of each word.
     */
    public static String capitalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char ch : text.toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(ch) : ch);
            wordStart = Character.isWhitespace(ch);
        }
        return sb.toString();
    }

    /**
     * The text in the app's regular font (R.string.font_regular under assets/fonts).
     */
    public static SpannableString convertTextToTypeFace(CharSequence text, Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_regular));
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new CustomTypefaceSpan("", font), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
