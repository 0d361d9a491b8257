// Stand-in for the Crashlytics kit com.crashlytics.android.Crashlytics (not served here): records nothing.
package com.crashlytics.android;

public class Crashlytics {
}
