// Plain stand-in for the VK Android SDK (com.vk.api.sdk), written from the app's calls.
// The app passes an empty scope list; a few scopes are listed so the type has values.
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS,
    EMAIL,
    OFFLINE
}
