// Stand-in for Google Play services' GoogleApiClient (play-services-games is not served): a plain
// sign-in with a local player. connect() signs in and reports onConnected on the main looper;
// disconnect() signs out. Unlocked achievement ids are kept on the client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public final Set<String> unlockedAchievements = new LinkedHashSet<String>();
	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private boolean connected;

	public void connect() {
		// Connected at once; the real client stays connecting until onConnected.
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (ConnectionCallbacks c : callbacks) c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		/**
		 * Ignored, as connecting never fails here.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
