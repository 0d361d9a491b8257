// Stand-in for the poll web view SDK's com.elnenex.webviewsdk.PolarWebView (not served here): a plain
// WebView showing the poll page.
package com.elnenex.webviewsdk;

import android.content.Context;
import android.webkit.WebView;

public class PolarWebView extends WebView {
    public PolarWebView(Context context) {
        super(context);
    }
}
