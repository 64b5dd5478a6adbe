// Stand-in for the bzutils rate-my-app helper: a rate dialog and a launch counter kept in
// the prefs file "<package>.a2r_ALL".
package com.bzutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".a2r_ALL", Context.MODE_PRIVATE);
    }

    static String key(Context context, String name) {
        return context.getPackageName() + ".a2r_" + name;
    }

    public static void increaseAppUsed(Context context) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(key(context, "APP_USED"), p.getInt(key(context, "APP_USED"), 0) + 1);
        if (!p.contains(key(context, "FIRST_USE"))) {
            editor.putLong(key(context, "FIRST_USE"), System.currentTimeMillis());
        }
        editor.commit();
    }

    /** Shows the dialog once the app is at least days old and was used at least launches times. */
    static void showIfDue(Activity activity, int days, int launches, String msg, String rate, String later, String title) {
        SharedPreferences p = prefs(activity);
        if (p.getBoolean(key(activity, "HAS_RATED"), false)) {
            return;
        }
        long first = p.getLong(key(activity, "FIRST_USE"), System.currentTimeMillis());
        boolean oldEnough = System.currentTimeMillis() - first >= days * 24L * 60 * 60 * 1000;
        if (oldEnough && p.getInt(key(activity, "APP_USED"), 0) >= launches) {
            createAlertNow(activity, msg, rate, later, title, 0);
        }
    }

    public static void createAlertNow(final Activity activity, String msg, String rate, String later, String title, int theme) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(activity).edit().putBoolean(key(activity, "HAS_RATED"), true).commit();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            LogBZ.printStackTrace(e);
                        }
                    }
                })
                .setNegativeButton(later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ask again after the same number of days and launches.
                        prefs(activity).edit().remove(key(activity, "APP_USED"))
                                .putLong(key(activity, "FIRST_USE"), System.currentTimeMillis()).commit();
                    }
                })
                .show();
    }
}
