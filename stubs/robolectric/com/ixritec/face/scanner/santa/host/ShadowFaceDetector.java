// Robolectric shadow standing in for the native part of android.media.FaceDetector, which the host
// lacks (it finds no face): fft_detect takes RGB_565 bitmaps alone, as on a device, and reports
// the one face that a run registers, or none, and fft_get_face fills it in. FaceDetector's own
// Java code runs around it.
package com.ixritec.face.scanner.santa.host;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

	private static PointF midpoint;
	private static float eyesDistance;

	/** Registers the face that every later frame shows; null midpoint: frames show no face. */
	public static void setFace(PointF faceMidpoint, float faceEyesDistance) {
		midpoint = faceMidpoint;
		eyesDistance = faceEyesDistance;
	}

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565) throw new IllegalArgumentException("only RGB_565 bitmaps are analysed");
		return midpoint == null ? 0 : 1;
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		// Every index gets the one registered face with confidence 1.
		ReflectionHelpers.setField(face, "mConfidence", 1f);
		ReflectionHelpers.setField(face, "mMidPointX", midpoint.x);
		ReflectionHelpers.setField(face, "mMidPointY", midpoint.y);
		ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
	}
}
