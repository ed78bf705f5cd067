// Stand-in for the old VK Android SDK VKCaptchaDialog: shows the captcha error's message on the top activity.
package com.vk.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) {
            throw new IllegalStateException("VKUIHelper.onCreate must be called before a dialog is shown");
        }
        new AlertDialog.Builder(activity).setMessage(captchaError.errorMessage).show();
    }
}
