// Stand-in for the VK SDK's UI helper (the VK SDK served is 1.6+, without this API): keeps the
// current activity for the VK dialogs.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

	private static Activity topActivity;

	public static Activity getTopActivity() {
		return topActivity;
	}

	public static void onCreate(Activity activity) {
		topActivity = activity;
	}

	public static void onResume(Activity activity) {
		topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (topActivity == activity) topActivity = null;
	}

	/**
	 * Empty; the SDK takes its login result here.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
