// Stand-in for the VK SDK's captcha dialog (the VK SDK served is 1.6+, without this API): with no
// server there is no captcha image, so it shows a plain dialog.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private final VKError captchaError;

	public VKCaptchaDialog(VKError captchaError) {
		this.captchaError = captchaError;
	}

	public void show() {
		new AlertDialog.Builder(VKUIHelper.getTopActivity()).setTitle("Captcha")
				.setMessage(captchaError.errorMessage).setPositiveButton(android.R.string.ok, null).show();
	}
}
