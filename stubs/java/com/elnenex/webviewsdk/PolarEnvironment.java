// Stand-in for the poll web view SDK's com.elnenex.webviewsdk.PolarEnvironment (not served here).
package com.elnenex.webviewsdk;

public enum PolarEnvironment {
    PRODUCTION
}
