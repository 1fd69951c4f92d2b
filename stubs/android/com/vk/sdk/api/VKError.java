// Stand-in for the VK SDK's error (the VK SDK served is 1.6+, without this API).
package com.vk.sdk.api;

public class VKError {

	public final String errorMessage;

	public VKError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
