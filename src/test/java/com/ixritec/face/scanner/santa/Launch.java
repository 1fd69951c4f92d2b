package com.ixritec.face.scanner.santa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixritec.face.scanner.santa.host.ShadowFaceDetector;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: runs MainActivity in its host, Robolectric, on a phone-sized screen with native
 * graphics, and writes the screen to target/screen.png. The host's part is played here: the
 * device's cameras, the media info of the sounds, the preview surface once laid out, and the
 * frames, with no face until a run registers one.
 * Run with {@code mvn -q test -Dtest=Launch}; the tests start the app through {@link #start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static ActivityController<MainActivity> start(int cameras) {
		// Camera 0 faces back and any others face front, so start(1) gives only a back camera.
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		// The tilt hint needs an accelerometer to register against.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The detector's face is static, so each start resets it to no face.
		ShadowFaceDetector.setFace(null, 0);
		ReflectionHelpers.setStaticField(VKSdk.class, "token", null); // a new process: no VK session
		// Every sound reports 300 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the work that setup posted before the surface is handed over.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) app.get().findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		// The fake holder does not announce the surface itself, so the app's callbacks get it here
		// and the preview can open.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		return app;
	}

	/** Idles the main looper for that long: posted work runs, and the app's timers re-post. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Hands the open camera's preview callback an NV21 frame once the frame timer allows one: white
	 * on the left half as the sensor sees it, black on the right.
	 */
	public static void frame(MainActivity app) {
		// Frames are taken no faster than the app's timer, so this idle lets the next frame in.
		idle(200);
		Camera camera = ReflectionHelpers.getField(app, "mCam");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is a full-size luma plane plus half as much interleaved chroma: 640x480
		// gives 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128); // no colour
		// The loop steps one row at a time over the luma plane only, so the chroma stays at 128.
		for (int row = 0; row < size.width * size.height; row += size.width) {
			Arrays.fill(nv21, row, row + size.width / 2, (byte) 255);
			Arrays.fill(nv21, row + size.width / 2, row + size.width, (byte) 0);
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** Starts scanning from the menu and hands over a frame with a face, eyes 40 px apart at (200, 300). */
	public static MainActivity faceInView() {
		MainActivity app = start(2).get();
		app.findViewById(R.id.menu_start).performClick();
		// The face is set after the menu click, so the start screen sees no face.
		ShadowFaceDetector.setFace(new PointF(200, 300), 40);
		frame(app);
		return app;
	}

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> app = start(2);
		// Waiting past the 5 s loading fallback lets the shot show the settled menu.
		idle(6000);
		View screen = app.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
