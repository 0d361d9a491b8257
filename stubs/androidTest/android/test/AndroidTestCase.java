// Stand-in for Android's test library class android.test.AndroidTestCase (android.test.base, not served
// here), compiled for the tests only: a JUnit 3 TestCase holding the context the tests run in.
package android.test;

import android.content.Context;

import junit.framework.TestCase;

public class AndroidTestCase extends TestCase {
    protected Context mContext;

    public Context getContext() {
        return mContext;
    }
}
