/** Replacement for com.lihb.customviewpager (not served): only the members this app calls. */
package com.lihb.customviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

/** A ViewPager that turns to the next page every interval ms while auto scroll runs. */
public class AutoScrollViewPager extends CustomViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int interval = 3000;
    private boolean cycle = true;
    private final Runnable scroll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                if (next >= count) {
                    if (!cycle) return;
                    setCurrentItem(0, false);
                } else {
                    setCurrentItem(next, true);
                }
            }
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /** true: after the last page comes the first again. */
    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    /** Starts turning pages, the first turn after delayTimeInMills. */
    public void startAutoScroll(int delayTimeInMills) {
        handler.removeCallbacks(scroll);
        handler.postDelayed(scroll, delayTimeInMills);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
