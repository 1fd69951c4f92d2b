package com.ixritec.face.scanner.santa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs MainActivity in its host, Robolectric, on a phone-sized screen with native
 * graphics, and writes the screen to target/screen.png. The host's part is played here: the
 * device's cameras, the media info of the sounds and the preview surface once laid out.
 * Run with {@code mvn -q test -Dtest=Launch}; the tests start the app through {@link #start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static ActivityController<MainActivity> start(int cameras) {
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) app.get().findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		return app;
	}

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> app = start(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		View screen = app.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
