// Stand-in for the VK SDK's captcha dialog. The stand-in API never asks for a captcha,
// so show() only logs.
package com.vk.sdk.dialogs;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        Log.w("VKCaptchaDialog", "captcha asked: " + (captchaError == null ? null : captchaError.captchaImg));
    }
}
