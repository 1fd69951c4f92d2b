// Stand-in for the VK SDK's upload image (the VK SDK served is 1.6+, without this API).
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {

	public final Bitmap mImageData;

	public VKUploadImage(Bitmap data, VKImageParameters params) {
		mImageData = data;
	}
}
