/*
 * Swaps the pager's private scroller, reached by reflection, for a Scroller that multiplies each
 * requested duration by scrollFactor. If the lookup throws, the error is logged, scroller stays
 * null and setScrollDurationFactor does nothing, so paging keeps its normal speed.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.bzutils.LogBZ;

import java.lang.reflect.Field;

/**
 * ViewPager whose page change animation lasts setScrollDurationFactor times its usual duration.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private ScrollerCustomDuration scroller;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    private void postInitViewPager() {
        try {
            // Looked up on ViewPager.class, where these fields are declared, because
            // getDeclaredField does not search superclasses.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            // Reuses the pager's own interpolator, so only the length of the animation changes.
            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            LogBZ.printStackTrace(e);
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (scroller != null) {
            scroller.scrollFactor = scrollFactor;
        }
    }

    private static class ScrollerCustomDuration extends Scroller {

        /**
         * A factor of 1 keeps durations as they are; for example, 2 turns 250 ms into 500 ms, and
         * the int cast drops any fraction.
         */
        private double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
