// Stand-in for Google Play Services' com.google.android.gms.gcm.GoogleCloudMessaging (not served here):
// register gives this installation's push registration token, which the app then sends to its server.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TOKEN = "gcm-" + UUID.randomUUID();

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return TOKEN;
    }
}
