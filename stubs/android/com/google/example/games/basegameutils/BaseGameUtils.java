// Stand-in for the BaseGameUtils sample helper of Play Games: with no sign-in service to resolve
// against, it shows the given message in a dialog and reports that no resolution started.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage)
				.setNeutralButton(android.R.string.ok, null).show();
		return false;
	}
}
