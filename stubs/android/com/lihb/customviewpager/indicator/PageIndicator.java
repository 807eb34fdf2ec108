/** Replacement for com.lihb.customviewpager (not served): only the members this app calls. */
package com.lihb.customviewpager.indicator;

import androidx.viewpager.widget.ViewPager;

/** An indicator that follows a ViewPager's pages. */
public interface PageIndicator {
    void setViewPager(ViewPager view);

    void notifyDataSetChanged();
}
