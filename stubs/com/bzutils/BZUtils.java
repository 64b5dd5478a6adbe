// Stand-in for the bzutils utility class: validation, dates, number formatting, screen size,
// last known location, keyboard, mail intent and AlertDialog helpers.
package com.bzutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bzutils.exception.BZLocationException;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class BZUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** Time between two dates; getHours() gives the total number of whole hours. */
    public static class TimeBetween {
        private final long millis;

        TimeBetween(long millis) {
            this.millis = millis;
        }

        public long getHours() {
            return millis / (60L * 60 * 1000);
        }
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static int getScreenWidht(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static Date stringToDate(String date, String format) throws ParseException {
        return new SimpleDateFormat(format, Locale.getDefault()).parse(date);
    }

    public static TimeBetween getTimeBetweenDates(Date from, Date to) {
        return new TimeBetween(to.getTime() - from.getTime());
    }

    public static Date getDateFromTimeStamp(long seconds) {
        return new Date(seconds * 1000L);
    }

    /** Formats e.g. 19.9 with ',' and 2 as "19,90". */
    public static String decimalFunction(Double value, char decimalSeparator, int decimals) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(decimalSeparator);
        StringBuilder pattern = new StringBuilder("0");
        for (int i = 0; i < decimals; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), symbols);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value.doubleValue());
    }

    /** Hands the last known location of an enabled provider to the listener. */
    public static void myGeoLocation(Context context, LocationListener listener) throws BZLocationException {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    listener.onLocationChanged(location);
                    return;
                }
            }
        } catch (SecurityException e) {
            throw new BZLocationException("No location permission");
        }
        throw new BZLocationException("No known location");
    }

    public static void showSimpleMessage(Activity activity, String msg) {
        showSimpleMessage(activity, msg, true);
    }

    public static void showSimpleMessage(Activity activity, String msg, boolean cancelable) {
        new AlertDialog.Builder(activity).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showSimpleMessage(Activity activity, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    public static void showSimpleMessage(Activity activity, String msg, String button, String title) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(button, null).show();
    }

    public static void showSimpleMessage(Activity activity, String msg, String button, String title, int icon,
                                         boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setCancelable(cancelable).setPositiveButton(button, listener);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.show();
    }

    public static void showSimpleMessageWithTwoButtons(Activity activity, String msg, String label1, String label2,
                                                       DialogInterface.OnClickListener listener1,
                                                       DialogInterface.OnClickListener listener2) {
        new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(label1, listener1)
                .setNegativeButton(label2, listener2).show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void shareViaMail(Activity activity, String body, String subject, String recipient) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Shows the rate dialog when the app is days old and was launched launches times, unless rated. */
    public static void configRateMyAppWithCustomTitle(Activity activity, int days, int launches, boolean option,
                                                      String msg, String rate, String later, String title) {
        AppRate.showIfDue(activity, days, launches, msg, rate, later, title);
    }
}
