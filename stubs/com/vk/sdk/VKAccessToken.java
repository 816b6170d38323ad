// Stand-in for the VK SDK's access token: the signed-in account id and its token string.
package com.vk.sdk;

public class VKAccessToken {
    public String userId;
    public String accessToken;

    public VKAccessToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}
