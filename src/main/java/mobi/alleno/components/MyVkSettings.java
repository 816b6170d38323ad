/*
 * Gathers constants shared across the app: the VK application id and permission scope list,
 * SharedPreferences keys, and a per-user key for the group-invite flag. isInvited reads that flag
 * under the key built by getGroupInviteKey, so code that writes the flag must build its key the
 * same way.
 */
package mobi.alleno.components;

import android.content.SharedPreferences;

import com.vk.sdk.VKScope;

public final class MyVkSettings {
    public static final String APP_ID = "3617635";
    /**
     * A new array is returned on each call, so a caller can change its copy without affecting
     * other callers.
     */
    public static final String[] getScope() {
        return new String[]{
                VKScope.FRIENDS,
                VKScope.STATUS,
                VKScope.WALL,
                VKScope.MESSAGES,
                VKScope.OFFLINE,
                VKScope.NOTIFICATIONS,
                VKScope.GROUPS
        };
    }

    public static final String PREFERENCE_RUN_COUNTER = "mobi.alleno.preference_MainActivity.run.counter";
    public static final String PREFERENCE_MENU_HINT_SHOWN = "mobi.alleno.preference_MainActivity.menu.hint.shown";
    public static final String PREFERENCE_REFRESH_TIME = "mobi.alleno.preference_NavigationDrawer.refresh.time";
    public static final String PREFERENCE_UPDATE_TIME = "mobi.alleno.preference_UpdateService.update.time";

    public static final String PREFERENCE_GCM_REGISTRATION_ID = "mobi.alleno.preference_MainActivity.gcm.registration.id";
    public static final String PREFERENCE_GCM_REGISTERED_VERSION = "mobi.alleno.preference_MainActivity.gcm.registered.version";

    public static final String GROUP_INVITE_KEY = "mobi.alleno.menu.SettingsActivity_GroupInvite";
    public static boolean isInvited(SharedPreferences preferences, String userId) {
        // A null preferences object and a missing key both count as not invited.
        return preferences != null && preferences.getBoolean(getGroupInviteKey(userId), false);
    }
    public static String getGroupInviteKey(String userId) {
        // The user id is appended directly to the constant, so id 42 gives the constant followed
        // by 42.
        return GROUP_INVITE_KEY + userId;
    }


    public static final String PREFERENCE_REVISION_NUMBER = "mobi.alleno.preference_MyVkApplication.revision.number";

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long BANNER_AD_EXPIRY_PERIOD = 24 * 60 * 60 * 1000;
    public static final String PREFERENCE_LAST_BANNER_AD_TIME = "mobi.alleno.preference_VKWebsiteActivity.last.banner.ad.time";

}
