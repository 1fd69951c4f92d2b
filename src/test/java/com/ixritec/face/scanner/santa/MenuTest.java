/*
 * Checks the menu as it first appears and how the join prompt alternates across launches until it
 * is accepted. Each Launch.start builds a fresh activity, but launches in one test share the app's
 * stored state, so the launch count carries over. ShadowAlertDialog.getLatestAlertDialog tells
 * whether a launch made a new prompt: an unchanged object means none was shown.
 */
package com.ixritec.face.scanner.santa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Job 1: launch and menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void opensOnMenuWithTipAndLoadingHiddenByTheAd() {
		// start(2) idles only work due now, so setup's posted work has run but no timer has fired.
		MainActivity app = Launch.start(2).get();

		assertEquals(View.VISIBLE, app.findViewById(R.id.menu).getVisibility());
		String tip = ((TextView) app.findViewById(R.id.tip)).getText().toString();
		// Passing tip as the message shows the actual text if it is not in the tips array.
		assertTrue(tip, Arrays.asList(app.getResources().getStringArray(R.array.tips)).contains(tip));
		// no time has passed, so the 5 s fallback has not run yet: the loaded ad hid the cover
		assertEquals(View.INVISIBLE, app.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void joinPromptShowsEveryOtherLaunchUntilAccepted() {
		// Launch one: no prompt; launch two: a prompt that is showing.
		Launch.start(2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		MainActivity second = Launch.start(2).get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Declining starts no activity, even after idling.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(second).getNextStartedActivity());

		// Launch three makes no new dialog, so the latest is still the declined one.
		Launch.start(2);
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

		MainActivity fourth = Launch.start(2).get();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(prompt, again);
		// Accepting opens the join string as the data of the started activity.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fourth.getString(R.string.join), shadowOf(fourth).getNextStartedActivity().getDataString());

		// After acceptance two more launches, covering both odd and even counts, make no new
		// prompt.
		Launch.start(2);
		Launch.start(2);
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}
}
