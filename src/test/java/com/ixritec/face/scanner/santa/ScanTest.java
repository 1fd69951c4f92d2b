/*
 * Checks the scanner layout, the frame drawn around a found face, the analysis and the result
 * card, scanning in landscape, and how results are drawn and counted. Launch.faceInView registers
 * a face with eyes 40 px apart at (200, 300) and feeds one frame. The sizes below follow from a
 * 720 px wide screen, a 640x480 preview and that eye distance. The draw helper clicks analyse and
 * then repeat without idling, reading the result text between the clicks, so many results can be
 * drawn quickly.
 */
package com.ixritec.face.scanner.santa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixritec.face.scanner.santa.host.ShadowFaceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs 2 and 3: scan a face, analyse it and show the result. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private static int visibility(MainActivity app, int id) {
		return app.findViewById(id).getVisibility();
	}

	private static RelativeLayout.LayoutParams params(MainActivity app, int id) {
		return (RelativeLayout.LayoutParams) app.findViewById(id).getLayoutParams();
	}

	/**
	 * Returns the index of the result text in q, or -1 if the text is not found there.
	 */
	private static int draw(MainActivity app) {
		app.findViewById(R.id.start_anal).performClick();
		String result = ((TextView) app.findViewById(R.id.tresult)).getText().toString();
		app.findViewById(R.id.repeat).performClick();
		return Arrays.asList(app.getResources().getStringArray(R.array.q)).indexOf(result);
	}

	/**
	 * Reads the counter as opened results over the results available, for example "1/15".
	 */
	private static String counter(MainActivity app) {
		return ((TextView) app.findViewById(R.id.counter)).getText().toString();
	}

	@Test
	public void scanSizesTheScreenAndFramesTheFace() {
		MainActivity app = Launch.faceInView();
		assertEquals(View.INVISIBLE, visibility(app, R.id.menu));
		assertEquals(654, params(app, R.id.mask2).width); // 720 px menu / 1.1
		assertEquals(654 + 32, params(app, R.id.mask3).topMargin); // mask1 and a gap of half a tenth
		int top = app.findViewById(R.id.topbar).getHeight();
		assertEquals(960, params(app, R.id.surface_camera).height); // 720 px wide, 640x480 preview
		// The face frame overlay starts right under the top bar.
		assertEquals(top, params(app, R.id.iv).topMargin);
		// info_anal sits 15 px above the preview's bottom less the analyse button's height: a 100
		// px bar and an 80 px button give 960 + 100 - 80 - 15 = 965.
		assertEquals(960 + top - app.findViewById(R.id.start_anal).getHeight() - 15, params(app, R.id.info_anal).topMargin);

		assertEquals(View.VISIBLE, visibility(app, R.id.start_anal));
		assertEquals(View.INVISIBLE, visibility(app, R.id.info_anal));
		assertEquals(View.VISIBLE, visibility(app, R.id.iv));
		Bitmap frame = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.iv)).getDrawable()).getBitmap();
		assertEquals(Color.WHITE, frame.getPixel(150, 240)); // top left corner, 60 px from the midpoint
		assertEquals(0, frame.getPixel(200, 240)); // the gap in the middle of the top side

		// Losing the face swaps the analyse button for the hint and hides the face frame.
		ShadowFaceDetector.setFace(null, 0);
		Launch.frame(app);
		assertEquals(View.INVISIBLE, visibility(app, R.id.start_anal));
		assertEquals(View.VISIBLE, visibility(app, R.id.info_anal));
		assertEquals(View.INVISIBLE, visibility(app, R.id.iv));
	}

	@Test
	public void analysisShowsTheResultCardThenTheShareButtons() {
		MainActivity app = Launch.faceInView();
		app.findViewById(R.id.start_anal).performClick();

		int a = Arrays.asList(app.getResources().getStringArray(R.array.q))
				.indexOf(((TextView) app.findViewById(R.id.tresult)).getText().toString());
		// Without badge_15r only the first 15 results can be drawn.
		assertTrue(a >= 0 && a < 15);
		String image = app.getResources().getStringArray(R.array.res_images)[a];
		assertEquals(app.getResources().getIdentifier(image, "drawable", app.getPackageName()),
				shadowOf(((ImageView) app.findViewById(R.id.catimg)).getDrawable()).getCreatedFromResId());
		// The first result makes one opened out of 15.
		assertEquals("1/15", counter(app));
		Bitmap face = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.cutface)).getDrawable()).getBitmap();
		assertEquals(150, face.getWidth()); // 2.5 times 1.5 times the eye distance
		assertEquals(View.VISIBLE, visibility(app, R.id.mask));
		assertEquals(View.VISIBLE, visibility(app, R.id.anal));
		assertEquals(View.INVISIBLE, visibility(app, R.id.in));

		// After five seconds the analysis panel hides, the share buttons show and the end sound
		// plays.
		Launch.idle(5000);
		assertEquals(View.INVISIBLE, visibility(app, R.id.anal));
		assertEquals(View.VISIBLE, visibility(app, R.id.vk));
		assertEquals(View.VISIBLE, visibility(app, R.id.in));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(app, "endsnd")).isPlaying());
	}

	@Test
	@Config(qualifiers = "+land")
	public void landscapeScanFindsTheFace() {
		MainActivity app = Launch.faceInView();
		assertEquals(View.VISIBLE, visibility(app, R.id.start_anal));
	}

	@Test
	public void startWithoutAFaceDoesNothing() {
		// start registers no face, so the frame has none and analyse shows no result.
		MainActivity app = Launch.start(2).get();
		app.findViewById(R.id.menu_start).performClick();
		Launch.frame(app);
		app.findViewById(R.id.start_anal).performClick();
		assertEquals(View.INVISIBLE, visibility(app, R.id.mask));
	}

	@Test
	public void lastFiveResultsComeOnlyWithBadge15r() {
		MainActivity app = Launch.faceInView();
		// Sixty draws stay below index 15 and the counter's total stays 15.
		for (int i = 0; i < 60; i++) assertTrue(draw(app) < 15);
		assertTrue(counter(app).endsWith("/15"));

		// Granting badge_15r by hand widens the pool to 20; sixty draws are expected to hit at
		// least one of the new five, and the counter's total becomes 20.
		app.getSharedPreferences("var_" + app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("badge_15r", "1").commit();
		Set<Integer> results = new HashSet<Integer>();
		for (int i = 0; i < 60; i++) results.add(draw(app));
		assertTrue(results.toString(), results.stream().anyMatch(a -> a >= 15));
		assertTrue(counter(app).endsWith("/20"));
	}

	@Test
	public void counterCountsEachResultOnceAcrossLaunches() {
		// opened mirrors every distinct result over both launches; the second activity's counter
		// must equal its size, so a result drawn in both counts once.
		Set<Integer> opened = new HashSet<Integer>();
		MainActivity first = Launch.faceInView();
		for (int i = 0; i < 5; i++) opened.add(draw(first));

		MainActivity second = Launch.faceInView();
		opened.add(draw(second));
		assertEquals(opened.size() + "/15", counter(second));
	}
}
