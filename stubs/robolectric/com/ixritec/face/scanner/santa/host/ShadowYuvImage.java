// Robolectric shadow standing in for android.graphics.YuvImage's native JPEG compression, which
// the host lacks (it writes nothing): the NV21 frame is turned into a real JPEG through
// javax.imageio.
package com.ixritec.face.scanner.santa.host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

	@RealObject
	private YuvImage real;

	/**
	 * Unlike Android, which throws IllegalArgumentException for a rectangle outside the image or
	 * quality outside 0 to 100, this shadow checks neither and reads every frame as NV21, ignoring
	 * format and strides.
	 */
	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		byte[] nv21 = real.getYuvData();
		int width = real.getWidth();
		int frame = width * real.getHeight();
		BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				int luma = nv21[y * width + x] & 0xff;
				int chroma = frame + (y / 2) * width + (x / 2) * 2;
				int v = (nv21[chroma] & 0xff) - 128;
				int u = (nv21[chroma + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402f * v);
				int g = clamp(luma - 0.344f * u - 0.714f * v);
				int b = clamp(luma + 1.772f * u);
				image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
