// Stand-in for the poll web view SDK's com.elnenex.webviewsdk.PolarWebViewBuilder (not served here): builds
// a PolarWebView that loads the poll set's page for the account.
package com.elnenex.webviewsdk;

import android.content.Context;

public class PolarWebViewBuilder {
    private final Context mContext;
    private final String mAccountId;
    private int mPollSetId;

    public PolarWebViewBuilder(Context context, String accountId, PolarEnvironment environment) {
        mContext = context;
        mAccountId = accountId;
    }

    public PolarWebViewBuilder withPollSetId(int pollSetId) {
        mPollSetId = pollSetId;
        return this;
    }

    public PolarWebView build() {
        PolarWebView view = new PolarWebView(mContext);
        view.loadUrl("https://polls.example/" + mAccountId + "/pollsets/" + mPollSetId);
        return view;
    }
}
