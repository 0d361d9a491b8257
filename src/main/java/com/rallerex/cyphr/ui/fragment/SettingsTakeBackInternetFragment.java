/*
 * Shows a settings detail screen with a single visit button that opens a web page in whichever app
 * handles the VIEW intent. Each time the button is tapped, the page address is read from a string
 * resource and passed through the shared UriMgMt with a fixed label and the TAKE_BACK_INTERNET
 * campaign type.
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

public class SettingsTakeBackInternetFragment extends SettingsDetailFragment
{

    /**
     * Stores the dual-pane flag in the arguments, so the flag is restored along with the fragment.
     */
    public static Fragment newInstance(boolean isDualPane)
    {
        SettingsTakeBackInternetFragment sFragment = new SettingsTakeBackInternetFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);
        return sFragment;
    }

    private TextView visitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.activity_takebackinternetsettings, container, false);

        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.takebackinternet_action_bar_title));
        visitButton = (TextView) findViewById(R.id.takebackinternet_visit_button);

        visitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the spread-the-word rows, the base URI comes from a string resource
                // rather than a UriMgMt constant, so it can differ by configuration. Only the
                // label and the campaign type are fixed in code.
                final String comString = GFApplication
                    .getInstance()
                    .getController()
                    .getUriMgmt()
                    .getUriWithGA(getString(R.string.settings_tbyi_visitsite_url), "take-back-the-internet",
                        UriMgMt.UtmCampaignType.TAKE_BACK_INTERNET);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });
        return root;
    }
}
