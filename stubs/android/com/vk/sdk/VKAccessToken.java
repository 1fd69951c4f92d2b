// Stand-in for the VK SDK's access token (the VK SDK served is 1.6+, without this API).
package com.vk.sdk;

public class VKAccessToken {

	public final String accessToken;

	public VKAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
