// Stand-in for the VK SDK (the VK SDK served is 1.6+, without this API): a plain sign-in with no
// server. authorize signs in at once with a local token and reports onReceiveNewToken on the main
// looper; wakeUpSession() tells whether a session is open.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class VKSdk {

	private static VKSdkListener listener;
	private static VKAccessToken token;

	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
	}

	public static void authorize(String... scope) {
		token = new VKAccessToken(UUID.randomUUID().toString());
		final VKSdkListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onReceiveNewToken(token);
			}
		});
	}

	public static boolean wakeUpSession() {
		// Memory only; the SDK also restores a saved token.
		return token != null;
	}
}
