// Stand-in for the VK SDK's parameter names.
package com.vk.sdk.api;

public final class VKApiConst {
    public static final String USER_IDS = "user_ids";
    public static final String FIELDS = "fields";
    public static final String VERSION = "v";

    private VKApiConst() {
    }
}
