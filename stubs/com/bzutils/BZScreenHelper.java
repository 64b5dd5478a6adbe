// Stand-in for the bzutils screen helper: sizes from the display metrics.
package com.bzutils;

import android.content.Context;

public class BZScreenHelper {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
