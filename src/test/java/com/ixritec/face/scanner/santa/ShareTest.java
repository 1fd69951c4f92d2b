/*
 * Checks each share route: posting the result card, a badge or the app to VK through an in-app
 * dialog, and sending to Instagram, Twitter or Facebook when such an app is installed. It also
 * covers the web pages used otherwise, saving to the gallery and the more-apps link. Installed
 * apps are simulated by registering a ResolveInfo for an intent in the shadow package manager.
 * Started activities are taken one at a time with getNextStartedActivity. Saved images are checked
 * as JPEG files under Pictures in the app's folder, sized like the view they capture.
 */
package com.ixritec.face.scanner.santa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Jobs 6 to 9: share the result, a badge and the app; more apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * The store page the app links to; it appears in post text and share extras.
	 */
	private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.ixritec.face.scanner.santa";

	/**
	 * Idling five seconds after analyse lets the share buttons appear.
	 */
	private static MainActivity resultShown() {
		MainActivity app = Launch.faceInView();
		app.findViewById(R.id.start_anal).performClick();
		Launch.idle(5000);
		return app;
	}

	/**
	 * scanCnt at 20 earns badge_20 on this scan; five seconds finish the analysis and three more
	 * bring up the badge panel.
	 */
	private static MainActivity badgeShown() {
		MainActivity app = Launch.faceInView();
		app.getSharedPreferences("var_" + app.getPackageName(), Context.MODE_PRIVATE).edit().putString("scanCnt", "20").commit();
		app.findViewById(R.id.start_anal).performClick();
		Launch.idle(5000);
		Launch.idle(3000);
		return app;
	}

	/** Installs an app whose activity handles the intent. */
	private static void install(Context app, Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		// Queries for this intent now return the package, so the app sees it as able to handle the
		// intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private static Intent send(String type) {
		return new Intent(Intent.ACTION_SEND).setType(type);
	}

	private static Intent started(MainActivity app, int button) {
		app.findViewById(button).performClick();
		// Returns null when the click started nothing, which nothingToShareBeforeAResult relies
		// on.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The saved JPEG of a share: checks where it lies and that it decodes to the card's size. */
	private static void assertSavedCard(Uri uri, int cardViewId, MainActivity app) throws IOException {
		File file = new File(uri.getPath());
		assertTrue(file.getParent(), file.getParent().endsWith("Pictures/" + app.getString(R.string.folder)));
		byte[] jpeg = Files.readAllBytes(file.toPath());
		// The first two bytes must be the JPEG start marker 0xFFD8, built big-endian as byte 0
		// shifted up 8 bits OR byte 1; masking with 0xFF undoes Java's sign extension of bytes.
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Matching the view's width and height shows the card was saved at its laid-out size.
		assertEquals(app.findViewById(cardViewId).getWidth(), saved.getWidth());
		assertEquals(app.findViewById(cardViewId).getHeight(), saved.getHeight());
	}

	/** Presses a VK button and returns the post dialog's text; the image must be the card's size. */
	private static String vkPost(MainActivity app, int button, int width) {
		app.findViewById(button).performClick();
		// 300 ms of idling lets the post dialog appear.
		Launch.idle(300);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(post.isShowing());
		// The text is taken from child 0 and the image from child 1, so this check relies on that
		// order in the dialog's view.
		ViewGroup content = (ViewGroup) shadowOf(post).getView();
		Bitmap image = ((BitmapDrawable) ((ImageView) content.getChildAt(1)).getDrawable()).getBitmap();
		assertEquals(width, image.getWidth());
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void shareTheResult() throws IOException {
		MainActivity app = resultShown();
		int card = app.findViewById(R.id.mask2).getWidth();
		// The result post is the description, title and store link on separate lines.
		assertEquals(app.getString(R.string.post_desc) + "\n" + app.getString(R.string.post_title) + "\n" + STORE_LINK,
				vkPost(app, R.id.vk, card));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		app.findViewById(R.id.vk).performClick(); // signed in now: the dialog opens at once
		Launch.idle(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		install(app, send("image/*"), "com.instagram.android");
		Intent instagram = started(app, R.id.in);
		assertEquals("com.instagram.android", instagram.getPackage());
		assertSavedCard((Uri) instagram.getParcelableExtra(Intent.EXTRA_STREAM), R.id.mask2, app);

		// No Twitter app is installed here, so the button opens the web tweet page with the
		// result's text.
		assertEquals("https://twitter.com/intent/tweet?text=" + app.getString(R.string.twitter_desc_23),
				started(app, R.id.twitter).getDataString());

		// Saving to the gallery sends a media scan broadcast for the new file, the first broadcast
		// in this test, and shows the saved message.
		app.findViewById(R.id.gal).performClick();
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertSavedCard(scan.getData(), R.id.mask2, app);
		assertEquals(app.getString(R.string.saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void nothingToShareBeforeAResult() {
		MainActivity app = Launch.start(2).get();
		// Before any result none of the four buttons starts an activity and none sends a
		// broadcast.
		for (int button : new int[] { R.id.vk, R.id.in, R.id.twitter, R.id.gal }) assertNull(started(app, button));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void shareABadge() throws IOException {
		MainActivity app = badgeShown();
		String badge = app.getString(R.string.badge_20);
		// The badge post starts with the description and the badge's name, and its image matches
		// the badge card's width.
		assertTrue(vkPost(app, R.id.vk_badge, app.findViewById(R.id.badge_share).getWidth())
				.startsWith(app.getString(R.string.badge_desc) + "\n" + badge + "\n"));

		// in_badge goes through a chooser wrapping an ACTION_SEND that carries the text and the
		// saved badge card.
		Intent chooser = started(app, R.id.in_badge);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.badge_desc) + " " + badge, share.getStringExtra(Intent.EXTRA_TEXT));
		assertSavedCard((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM), R.id.badge_share, app);

		install(app, send("image/*"), "com.twitter.android");
		Intent twitter = started(app, R.id.twitter_badge);
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals(app.getString(R.string.badge_desc) + " " + badge, twitter.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareTheAppFromTheMenu() {
		MainActivity app = Launch.start(2).get();
		// The menu's VK post uses the launcher icon as its image, so the width is compared with
		// that bitmap.
		assertTrue(vkPost(app, R.id.vk_menu, BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher).getWidth()).startsWith(app.getString(R.string.post_text) + "\n" + app.getString(R.string.app_name)));
		// Without a Facebook app the sharer page opens; once one can take text/plain sends it gets
		// the store link as text.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + STORE_LINK, started(app, R.id.fb_menu).getDataString());
		install(app, send("text/plain"), "com.facebook.katana");
		Intent facebook = started(app, R.id.fb_menu);
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals(STORE_LINK, facebook.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("https://twitter.com/intent/tweet?text=" + app.getString(R.string.tw_post_text),
				started(app, R.id.tw_menu).getDataString());
	}

	@Test
	public void moreAppsOpenTheStoreElseTheWebPage() {
		MainActivity app = Launch.start(2).get();
		// checkActivities(true) makes starting an intent fail when no registered activity handles
		// it, so the app's choice between the store and the web page can be seen.
		shadowOf(app.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=IxriTec"));
		// With only a browser registered the developer web page opens.
		install(app, web, "com.android.browser");
		assertEquals(web.getDataString(), started(app, R.id.menu_more).getDataString());

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=IxriTec"));
		// Once a store app handles the market link, that link is chosen over the web page.
		install(app, store, "com.android.vending");
		assertEquals(store.getDataString(), started(app, R.id.menu_more).getDataString());
	}
}
