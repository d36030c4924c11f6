// Plain stand-in for the VK Android SDK (com.vk.api.sdk), written from the app's calls.
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final String mAccessToken;

    public VKAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
