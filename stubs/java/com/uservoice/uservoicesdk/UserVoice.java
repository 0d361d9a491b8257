// Stand-in for the UserVoice SDK's com.uservoice.uservoicesdk.UserVoice (not served here): launchForum
// opens the configured forum's web address in a viewer app.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {
    private static Config sConfig;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchForum(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + sConfig.site + "/forums/" + sConfig.forumId)));
    }
}
