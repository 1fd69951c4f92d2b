/*
 * Drives MainActivity through Launch to check badge grants, how a badge is shown with its sound,
 * the achievements button and the Play Games client's connection handling. Badge state is seeded
 * and read through the app's private preferences file, named "var_" plus the package name. In that
 * file each granted badge key holds "1" and "scanCnt" holds the scan count as a string. The result
 * helper clicks analyse and idles five seconds so the result settles. A badge panel then needs a
 * further three seconds of idling before it shows.
 */
package com.ixritec.face.scanner.santa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 4, 5 and 14: badges, achievements and the Play Games connection. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

	/**
	 * Badge keys in the order the grant rule checks them; the order matters because only the first
	 * unowned badge whose rule holds is expected, and the holds array below lines up index by
	 * index with this list.
	 */
	private static final List<String> BADGES =
			Arrays.asList("badge_4d", "badge_5r", "badge_10r", "badge_15r", "badge_all", "badge_20", "badge_50", "badge_100", "badge_500");

	/**
	 * Opens the same file the app writes, so a test can seed scanCnt before a scan and read badge
	 * flags after it; commit() makes the write land before the next click.
	 */
	private static SharedPreferences prefs(MainActivity app) {
		return app.getSharedPreferences("var_" + app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Reads the activity's own client by reflection, so connection state and unlocked achievements
	 * are checked on the object the app uses.
	 */
	private static GoogleApiClient client(MainActivity app) {
		return ReflectionHelpers.getField(app, "mGoogleApiClient");
	}

	/** Draws a result, waits out the analysis and returns the result's index. */
	private static int result(MainActivity app) {
		app.findViewById(R.id.start_anal).performClick();
		Launch.idle(5000);
		String result = ((TextView) app.findViewById(R.id.tresult)).getText().toString();
		// indexOf gives -1 when the shown text is not one of the q strings, so a caller sees -1
		// rather than a failure here.
		return Arrays.asList(app.getResources().getStringArray(R.array.q)).indexOf(result);
	}

	@Test
	public void badgeIsUnlockedThenShownWithItsSound() {
		MainActivity app = Launch.faceInView();
		// With 20 scans counted before this one, the scans >= 20 rule holds and badge_20 is
		// expected; the app stores 21 afterwards.
		prefs(app).edit().putString("scanCnt", "20").commit();
		InterstitialAd ad = new InterstitialAd(app); // loads once: no listener reloads it
		ad.loadAd(new AdRequest.Builder().build());
		// Handing the app an ad that is already loaded lets isLoaded() tell whether the app showed
		// it, since a shown interstitial no longer reports loaded.
		app.interstitial = ad;
		result(app);

		assertTrue(client(app).unlockedAchievements.contains(app.getString(R.string.achievement_scan_face_20_times)));
		assertEquals("1", prefs(app).getString("badge_20", ""));
		assertEquals("21", prefs(app).getString("scanCnt", ""));
		assertTrue("no interstitial when a badge came", ad.isLoaded());
		// Right after the result the panel is still hidden; it appears only after three more
		// seconds of idling.
		assertEquals(View.INVISIBLE, app.findViewById(R.id.badge).getVisibility());

		Launch.idle(3000);
		assertEquals(View.VISIBLE, app.findViewById(R.id.badge).getVisibility());
		assertEquals(app.getString(R.string.badge_20), ((TextView) app.findViewById(R.id.badge_txt)).getText().toString());
		// getCreatedFromResId compares the resource the drawable was built from, not its pixels.
		assertEquals(R.drawable.badge_20, shadowOf(((ImageView) app.findViewById(R.id.badge_img)).getDrawable()).getCreatedFromResId());
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(app, "badgesnd")).isPlaying());

		app.findViewById(R.id.badge_close).performClick();
		assertEquals(View.INVISIBLE, app.findViewById(R.id.badge).getVisibility());

		// A second scan at scanCnt 21 meets no unowned rule, with badge_20 already held and only
		// two results seen, so no badge comes and the interstitial shows.
		app.findViewById(R.id.repeat).performClick();
		result(app);
		assertFalse("no badge: the interstitial shows", ad.isLoaded());
	}

	/**
	 * Each result grants at most one badge: the first in the code's order whose rule holds. Four
	 * different results in a row give badge_4d (a repeat starts the run again; the flag is cleared
	 * after each grant so the rule keeps being checked); 5, 10 and 15 distinct results give 5r, 10r
	 * and 15r; scan badges look at the scans counted before this one.
	 */
	@Test
	public void badgesComeOnePerResultInTheCodesOrder() {
		MainActivity app = Launch.faceInView();
		// run is the current streak of results with no repeat; opened is every distinct result
		// seen so far.
		List<Integer> run = new ArrayList<Integer>();
		Set<Integer> opened = new HashSet<Integer>();
		Set<String> owned = new HashSet<String>();
		// scans is the count before this result, matching scanCnt as the app read it when checking
		// the rules; 40 results give the scan rule for badge_20 room to fire even if an earlier
		// badge in the list takes the result at scans 20.
		for (int scans = 0; scans < 40; scans++) {
			int a = result(app);
			// A repeat restarts the streak at this result: results 3, 7, 3 leave run as [3].
			if (run.contains(a)) run.clear();
			run.add(a);
			opened.add(a);
			// holds[i] is the rule for BADGES.get(i): a streak of 4, then 5, 10, 15 and 20
			// distinct results, then 20, 50, 100 and 500 earlier scans.
			boolean[] holds = { run.size() >= 4, opened.size() >= 5, opened.size() >= 10, opened.size() >= 15,
					opened.size() >= 20, scans >= 20, scans >= 50, scans >= 100, scans >= 500 };
			Set<String> expected = new HashSet<String>(owned);
			// expected starts from what was owned and gains at most one badge, because the loop
			// breaks at the first unowned badge whose rule holds even when later rules hold too.
			for (int i = 0; i < BADGES.size(); i++) {
				if (holds[i] && !owned.contains(BADGES.get(i))) {
					expected.add(BADGES.get(i));
					break;
				}
			}
			owned = held(app);
			assertEquals("after result " + scans + ", run " + run, expected, owned);
			// Dropping badge_4d from owned as well keeps the model in step with the cleared
			// preference, so a later streak of four expects it again.
			if (owned.remove("badge_4d")) prefs(app).edit().remove("badge_4d").commit();
			app.findViewById(R.id.repeat).performClick();
		}
		assertTrue(owned.contains("badge_20"));
	}

	/**
	 * A badge counts as held only when its value is exactly "1"; a missing key reads as the empty
	 * default.
	 */
	private static Set<String> held(MainActivity app) {
		Set<String> held = new HashSet<String>();
		for (String badge : BADGES) if (prefs(app).getString(badge, "").equals("1")) held.add(badge);
		return held;
	}

	@Test
	public void achievementsOpenWhileSignedInElseTheGplayDialog() {
		// While the activity is started the client is connected, so the achievements button
		// launches the Play Games achievements screen.
		ActivityController<MainActivity> run = Launch.start(2);
		MainActivity app = run.get();
		app.findViewById(R.id.menu_ach).performClick();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(app).getNextStartedActivity().getAction());

		// After pause and stop the client is disconnected, and the same button shows a dialog with
		// the gplay message instead.
		run.pause().stop();
		app.findViewById(R.id.menu_ach).performClick();
		assertEquals(app.getString(R.string.gplay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void playGamesConnectsOnStartAndResolvesOneFailure() {
		ActivityController<MainActivity> run = Launch.start(2);
		MainActivity app = run.get();
		GoogleApiClient client = client(app);
		assertTrue(client.isConnected());
		run.pause().stop();
		assertFalse(client.isConnected());
		// A suspension is answered by reconnecting, which the next assert checks.
		app.onConnectionSuspended(1);
		assertTrue(client.isConnected());

		// The first failure shows the log-in dialog; the second, while that dialog is still the
		// latest, creates no new one, so assertSame holds.
		app.onConnectionFailed(new ConnectionResult(4));
		AlertDialog resolution = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Log in error...", shadowOf(resolution).getMessage());
		app.onConnectionFailed(new ConnectionResult(4));
		assertSame(resolution, ShadowAlertDialog.getLatestAlertDialog());
	}
}
