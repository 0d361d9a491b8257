// Stand-in for the Crashlytics NDK kit com.crashlytics.android.ndk.CrashlyticsNdk (not served here): records nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
