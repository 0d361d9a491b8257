// Stand-in for the circular view pager library's BaseCircularViewPagerAdapter (not served here). With more
// than one item the pages are [last, item 0 .. item n-1, first], so item i sits at page i + 1 and the two
// outer pages let CircularViewPagerHandler wrap around.
package com.tobishiba.circularviewpager.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public abstract class BaseCircularViewPagerAdapter<T> extends FragmentStatePagerAdapter {
    private final List<T> mItems;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<T> items) {
        super(fragmentManager);
        mItems = items;
    }

    protected abstract Fragment getFragmentForItem(T item);

    @Override
    public Fragment getItem(int position) {
        int size = mItems.size();
        return getFragmentForItem(mItems.get(size > 1 ? (position + size - 1) % size : position));
    }

    @Override
    public int getCount() {
        return mItems.size() > 1 ? mItems.size() + 2 : mItems.size();
    }
}
