// Plain stand-in for the VK Android SDK (com.vk.api.sdk), written from the app's calls.
package com.vk.api.sdk.auth;

public class VKAuthException extends Exception {
    public VKAuthException(String message) {
        super(message);
    }
}
