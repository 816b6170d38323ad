// Stand-in for the VK SDK's session: sign-in takes the account and token named in the
// stand-in API's data file (see com.vk.sdk.api.VKApiStub), keeps the token in the application's
// SharedPreferences until logout, and tells the listener given to initialize.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.sdk.api.VKApiStub;
import com.vk.sdk.api.VKError;

import org.json.JSONObject;

public final class VKSdk {
    private static final String PREFS = "com.vk.sdk.stub";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "access_token";

    private static VKSdkListener listener;
    private static VKAccessToken token;

    private VKSdk() {
    }

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    /**
     * Signs in at once, without a screen; the scope is always granted.
     */
    public static void authorize(String... scope) {
        try {
            JSONObject account = VKApiStub.readData().getJSONObject("account");
            token = new VKAccessToken(String.valueOf(account.getLong("id")), account.getString("token"));
        } catch (Exception exp) {
            if (listener != null) {
                listener.onAccessDenied(VKError.fromException(exp));
            }
            return;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_USER_ID, token.userId).putString(KEY_TOKEN, token.accessToken).commit();
        }
        if (listener != null) {
            listener.onReceiveNewToken(token);
        }
    }

    /**
     * Restores the stored token; true if there is one.
     */
    public static boolean wakeUpSession() {
        SharedPreferences prefs = getPrefs();
        if (token == null && prefs != null && prefs.contains(KEY_TOKEN)) {
            token = new VKAccessToken(prefs.getString(KEY_USER_ID, null), prefs.getString(KEY_TOKEN, null));
        }
        return token != null;
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static VKAccessToken getAccessToken() {
        return token;
    }

    public static void logout() {
        token = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_USER_ID).remove(KEY_TOKEN).commit();
        }
    }

    private static SharedPreferences getPrefs() {
        Context context = VKUIHelper.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
