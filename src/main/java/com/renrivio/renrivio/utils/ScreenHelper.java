package com.renrivio.renrivio.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bzutils.BZScreenHelper;

/**
 * Screen width and the square size of the photo grid cells (four to a row).
 */
public class ScreenHelper {

    public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;

    public static void resizeImageView(Activity activity, ImageView imageView, RelativeLayout selectedLayout) {
        width = BZScreenHelper.getScreenWidth(activity);
        int side = width / 4;
        imageView.getLayoutParams().width = side;
        imageView.getLayoutParams().height = side;
        selectedLayout.getLayoutParams().width = side;
        selectedLayout.getLayoutParams().height = side;
    }
}
