/*
 * ViewPager whose interception of touch events is governed by a flag that starts true and is set
 * through setEnableSlider. The inner FixedSpeedScroller runs every scroll over a fixed 5000 ms.
 */
package com.jaltatia.ecobici.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

public class SliderViewPager extends ViewPager {
    private boolean enabled;
    private static final String TAG = "SliderViewPager";

    public SliderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enabled = true;
    }

    // onInterceptTouchEvent method is called whenever there is touch on the ViewPager
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // The result is discarded, but the call still lets ViewPager track the gesture; the
        // returned flag decides whether children lose the touch stream.
        super.onInterceptTouchEvent(event);

        return enabled;
    }


    /**
     * Inner, non-static class, so creating one needs an enclosing SliderViewPager.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 5000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    public void setEnableSlider(boolean enable) {
        enabled = enable;
    }

    public boolean isEnableSlider() {
        return enabled;
    }
}
