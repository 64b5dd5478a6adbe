package com.renrivio.renrivio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager that the finger cannot swipe: its page follows the selected tab.
 */
public class ViewPagerNoSwype extends ViewPagerCustomDuration {

    public ViewPagerNoSwype(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
