// Stand-in for the VK SDK's session listener (the VK SDK served is 1.6+, without this API).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {

	public abstract void onCaptchaError(VKError captchaError);

	public abstract void onTokenExpired(VKAccessToken expiredToken);

	public abstract void onAccessDenied(VKError authorizationError);

	public abstract void onReceiveNewToken(VKAccessToken newToken);

	public abstract void onAcceptUserToken(VKAccessToken token);
}
