/*
 * Feeds an expandable list from two string-array resources read once in the constructor: each
 * entry of the first array is a group row, and the entry at the same index in the second array is
 * that group's single child row. Group and child rows are both plain text views made by one shared
 * helper, which reuses a recycled view when it is given one.
 */
package com.rallerex.cyphr.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.rallerex.cyphr.R;

/**
 * The licences screen: the libraries the app ships as groups, each one's licence text as the child.
 */
public class LicenseAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final String[] mLibraries;
    /**
     * Paired with mLibraries by index, so it needs at least as many entries; if it is shorter,
     * getChild and getChildView throw for the last groups.
     */
    private final String[] mLicenses;

    public LicenseAdapter(Context context) {
        mContext = context;
        mLibraries = context.getResources().getStringArray(R.array.settings_license_libraries);
        mLicenses = context.getResources().getStringArray(R.array.settings_license_texts);
    }

    @Override
    public int getGroupCount() {
        return mLibraries.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, so childPosition is always 0 and is ignored when
        // indexing.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mLibraries[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mLicenses[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_expandable_list_item_1, convertView, parent, mLibraries[groupPosition]);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textView(android.R.layout.simple_list_item_1, convertView, parent, mLicenses[groupPosition]);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only show text, so they cannot be selected.
        return false;
    }

    /**
     * Casts to TextView, so the layout's root must be a TextView, as it is in both Android layouts
     * used here; a recycled convertView only gets new text and is not inflated again.
     */
    private View textView(int layout, View convertView, ViewGroup parent, String text) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false));
        view.setText(text);
        return view;
    }
}
