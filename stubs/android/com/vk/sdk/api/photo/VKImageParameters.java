// Stand-in for the VK SDK's upload image parameters (the VK SDK served is 1.6+, without this API).
package com.vk.sdk.api.photo;

public class VKImageParameters {

	public static VKImageParameters pngImage() {
		return new VKImageParameters();
	}
}
