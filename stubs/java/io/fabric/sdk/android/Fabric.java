// Stand-in for io.fabric.sdk.android.Fabric (not served here): accepts the kits and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
