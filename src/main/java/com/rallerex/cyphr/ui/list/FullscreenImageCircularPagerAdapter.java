/*
 * Feeds a circular view pager with one fullscreen image page per message id. The base adapter
 * receives the id list and fragment manager, and getFragmentForItem builds each page's fragment
 * from the stored Context and that id.
 */
package com.rallerex.cyphr.ui.list;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.rallerex.cyphr.ui.fragment.FullscreenImagePagerFragment;
import com.tobishiba.circularviewpager.library.BaseCircularViewPagerAdapter;

import java.util.List;

public class FullscreenImageCircularPagerAdapter extends BaseCircularViewPagerAdapter<Long> {

    private final Context mContext;

    public FullscreenImageCircularPagerAdapter(Context c, FragmentManager fm, List<Long>
            messageIds) {
        super(fm, messageIds);
        mContext = c;
    }

    @Override
    protected Fragment getFragmentForItem(Long messageId) {
        return FullscreenImagePagerFragment.instantiateWithArgs(mContext, messageId);
    }
}
