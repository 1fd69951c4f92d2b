/*
 * Covers switching between two cameras, the repeat, back and home controls, the tilt hint shown by
 * the reset view, and how pause, resume and destroy treat the camera and the frame timer. Tests
 * start the app through Launch, feed preview frames with Launch.frame and read the activity's
 * camera, last frame bitmap and handler by reflection or field access. Launch.frame paints the
 * sensor's left half white and its right half black. A pixel near the top of the shown frame
 * therefore tells whether the image was mirrored.
 */
package com.ixritec.face.scanner.santa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixritec.face.scanner.santa.host.ShadowFaceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 to 13: switch camera, navigation, tilt hint and camera life. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static int visibility(MainActivity app, int id) {
		return app.findViewById(id).getVisibility();
	}

	/**
	 * Returns the camera open now; it changes after a switch or a resume, so callers read it again
	 * rather than keep the old one.
	 */
	private static Camera camera(MainActivity app) {
		return ReflectionHelpers.getField(app, "mCam");
	}

	/** The top of the last frame as shown in portrait: the sensor's left half is white. */
	private static int topOfFrame(MainActivity app) {
		// White means the image keeps the sensor's orientation, black that it was mirrored, as
		// switchCameraSwapsBetweenTwo checks.
		return ((Bitmap) ReflectionHelpers.getField(app, "cam_bmp")).getPixel(360, 100);
	}

	@Test
	public void switchCameraSwapsBetweenTwo() {
		MainActivity app = Launch.faceInView();
		Camera back = camera(app);
		assertEquals(Color.WHITE, topOfFrame(app));

		// Switching releases the old camera before opening id 1 and starting its preview.
		app.findViewById(R.id.useOtherCamera).performClick();
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera(app)).isPreviewing());
		// A new frame is needed first; cam_bmp still holds the back camera's last frame until one
		// arrives.
		Launch.frame(app);
		assertEquals("camera 1 is mirrored", Color.BLACK, topOfFrame(app));

		// A second press reopens id 0, so the button toggles between the two cameras.
		app.findViewById(R.id.useOtherCamera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void switchCameraIsHiddenWithOneCamera() {
		// With only one camera registered the switch button is hidden.
		assertEquals(View.INVISIBLE, visibility(Launch.start(1).get(), R.id.useOtherCamera));
	}

	@Test
	public void repeatBackAndHome() {
		MainActivity app = Launch.faceInView();
		// Pressing repeat straight after analyse, without idling, hides the result mask and shows
		// the scanning hint at once.
		app.findViewById(R.id.start_anal).performClick();
		app.findViewById(R.id.repeat).performClick();
		assertEquals(View.INVISIBLE, visibility(app, R.id.mask));
		assertEquals(View.VISIBLE, visibility(app, R.id.info_anal));
		// A frame with the face still registered brings the analyse button back, which shows
		// scanning resumed.
		Launch.frame(app);
		assertEquals("scanning again", View.VISIBLE, visibility(app, R.id.start_anal));

		// A faceless frame first, then back: the face frame that follows must not bring the
		// analyse button back, because scanning has stopped.
		ShadowFaceDetector.setFace(null, 0);
		Launch.frame(app);
		app.findViewById(R.id.back).performClick();
		assertEquals(View.VISIBLE, visibility(app, R.id.menu));
		ShadowFaceDetector.setFace(new PointF(200, 300), 40);
		Launch.frame(app);
		assertEquals("scanning stopped", View.INVISIBLE, visibility(app, R.id.start_anal));

		app.findViewById(R.id.menu_start).performClick();
		Launch.frame(app);
		app.findViewById(R.id.start_anal).performClick();
		// Home from the result card returns to the menu and hides the mask in one step.
		app.findViewById(R.id.home).performClick();
		assertEquals(View.VISIBLE, visibility(app, R.id.menu));
		assertEquals(View.INVISIBLE, visibility(app, R.id.mask));
	}

	@Test
	public void backKeyClosesResultThenScannerThenLeaves() {
		MainActivity app = Launch.faceInView();
		InterstitialAd ad = new InterstitialAd(app); // loads once: no listener reloads it
		ad.loadAd(new AdRequest.Builder().build());
		// Idling for zero time runs work already posted before the ad is handed to the app.
		Launch.idle(0);
		app.interstitial = ad;
		app.findViewById(R.id.start_anal).performClick();

		// First press closes the result while the menu stays hidden, leaving the scanner; the
		// second returns to the menu; the third finishes the activity and shows the interstitial.
		app.onBackPressed();
		assertEquals(View.INVISIBLE, visibility(app, R.id.mask));
		assertEquals(View.INVISIBLE, visibility(app, R.id.menu));
		app.onBackPressed();
		assertEquals(View.VISIBLE, visibility(app, R.id.menu));
		assertFalse(app.isFinishing());
		app.onBackPressed();
		assertTrue(app.isFinishing());
		assertFalse("the interstitial showed", ad.isLoaded());

		// The menu key is consumed: onKeyDown returns true.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void tiltShowsTheHintOnlyWhileScanning() {
		MainActivity app = Launch.start(2).get();
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On the menu a reading of 6 on x leaves the hint hidden.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 6, 0, 8 }).build());
		assertEquals(View.INVISIBLE, visibility(app, R.id.reset));

		app.findViewById(R.id.menu_start).performClick();
		// While scanning, -6 on x shows the hint and 4 hides it again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -6, 0, 8 }).build());
		assertEquals(View.VISIBLE, visibility(app, R.id.reset));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 4, 0, 9 }).build());
		assertEquals(View.INVISIBLE, visibility(app, R.id.reset));
	}

	@Test
	public void pauseReleasesTheCameraAndTheWatchdogRestartsThePreview() {
		ActivityController<MainActivity> run = Launch.start(2);
		MainActivity app = run.get();
		// Switching to the front camera first lets the resume be checked to reopen camera 1 rather
		// than the back one.
		app.findViewById(R.id.useOtherCamera).performClick();
		Camera front = camera(app);

		run.pause();
		assertTrue(shadowOf(front).isReleased());
		// Resume opens a new Camera object, because pause released the old one.
		run.resume();
		Camera reopened = camera(app);
		assertNotSame(front, reopened);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// On the menu, 700 ms of idling leaves the preview stopped.
		Launch.idle(700);
		assertFalse("not scanning: the watchdog leaves the preview", shadowOf(reopened).isPreviewing());

		app.findViewById(R.id.menu_start).performClick();
		// After 200 ms of scanning with no frames fed, the preview is running again.
		Launch.idle(200);
		assertTrue("no frames while scanning: the watchdog restarts the preview", shadowOf(reopened).isPreviewing());

		// After a full teardown findUpdater is no longer posted on findHdl, so no frame timer
		// outlives the activity.
		run.pause().stop().destroy();
		assertFalse("destroy stops the frame timer", app.findHdl.hasCallbacks(app.findUpdater));
	}
}
