// Stand-in for the VK SDK's permission names. The stand-in sign-in grants every scope.
package com.vk.sdk;

public final class VKScope {
    public static final String FRIENDS = "friends";
    public static final String STATUS = "status";
    public static final String WALL = "wall";
    public static final String MESSAGES = "messages";
    public static final String OFFLINE = "offline";
    public static final String NOTIFICATIONS = "notifications";
    public static final String GROUPS = "groups";

    private VKScope() {
    }
}
