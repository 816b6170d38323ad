// Stand-in for the VK SDK's listener of sign-in events.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {
    public abstract void onAcceptUserToken(VKAccessToken token);

    public abstract void onRenewAccessToken(VKAccessToken token);

    public abstract void onReceiveNewToken(VKAccessToken newToken);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onCaptchaError(VKError captchaError);
}
