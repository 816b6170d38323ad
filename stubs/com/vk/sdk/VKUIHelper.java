// Stand-in for the VK SDK's activity hooks: it only keeps the application context,
// where VKSdk stores the token. There is no sign-in screen, so the other hooks do nothing.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class VKUIHelper {
    private static Context context;

    private VKUIHelper() {
    }

    public static void onCreate(Activity activity) {
        context = activity.getApplicationContext();
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    static Context getApplicationContext() {
        return context;
    }
}
