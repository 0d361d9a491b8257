/*
 * Shows a page promoting another app, with two buttons that each leave this app through an
 * ACTION_VIEW intent. The learn-more button passes an info URL resource, a fixed label and the
 * MORE_PRODUCTS campaign type to the controller's UriMgMt getUriWithGA and opens the string it
 * returns. The download button opens a fixed Google Play store listing.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UriMgMt;
import com.rallerex.cyphr.ui.activity.GFActivity;

public class SettingsMoreProductsFragment extends SettingsDetailFragment {

    private TextView downloadVypr;
    private TextView learnMoreVypr;

    /**
     * Only the dual-pane flag is stored, and this page does not branch on it.
     */
    public static Fragment newInstance(boolean isDualPane) {
        SettingsMoreProductsFragment sFragment = new SettingsMoreProductsFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.activity_moreproductssettings, container, false);


        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.moreproducts_action_title));

        learnMoreVypr = (TextView) findViewById(R.id.moreproducts_vypr_learn_button);
        downloadVypr = (TextView) findViewById(R.id.moreproducts_vypr_download_button);
        learnMoreVypr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The base URL comes from a string resource, while the label and campaign type are
                // fixed here.
                String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(getString(R.string.settings_moreapps_vypr_info_url), "learn-more-vyprvpn",
                        UriMgMt.UtmCampaignType.MORE_PRODUCTS);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });
        downloadVypr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The store listing is hard-coded rather than read from resources, so changing the
                // target means editing this string.
                String comString = "https://play.google.com/store/apps/details?id=com.rallerex.vyprvpn.app";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });
        return root;
    }
}
