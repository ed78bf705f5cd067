// Stand-in for the old VK Android SDK VKUIHelper: remembers the top activity for the SDK's dialogs.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity topActivity;

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    static Activity getTopActivity() {
        return topActivity;
    }

    /**
     * Sign-in here opens no activity of the SDK, so no activity result belongs to it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
