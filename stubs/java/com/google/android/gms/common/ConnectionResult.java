// Stand-in for Google Play Services' com.google.android.gms.common.ConnectionResult (not served here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
