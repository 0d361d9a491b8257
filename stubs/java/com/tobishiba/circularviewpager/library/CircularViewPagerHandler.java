// Stand-in for the circular view pager library's CircularViewPagerHandler (not served here). When the pager
// comes to rest on one of the two outer pages of a BaseCircularViewPagerAdapter it jumps to the page showing
// the same item (last page -> first item, first page -> last item). The listener set here gets item
// positions (page - 1), so the outer pages report -1 and n.
package com.tobishiba.circularviewpager.library;

import android.support.v4.view.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int offset() {
        return mViewPager.getAdapter().getCount() > 1 ? 1 : 0;
    }

    private void wrap() {
        int count = mViewPager.getAdapter().getCount();
        int current = mViewPager.getCurrentItem();
        if (count > 1 && current == 0) {
            mViewPager.setCurrentItem(count - 2, false);
        } else if (count > 1 && current == count - 1) {
            mViewPager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null) mListener.onPageSelected(position - offset());
        // set without a scroll (no idle state follows): wrap once the pager has finished this change
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    wrap();
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) wrap();
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position - offset(), positionOffset, positionOffsetPixels);
    }
}
