// Stand-in for Google Play Games (play-services-games is not served): achievements unlock on the
// local client, and the achievements screen needs a signed-in client.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

	public static final Object API = "Games.API";
	public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static final class Achievements {

		public static void unlock(GoogleApiClient client, String id) {
			client.unlockedAchievements.add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected");
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}
}
