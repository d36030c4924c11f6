// Plain stand-in for the VK Android SDK (com.vk.api.sdk), written from the app's calls.
package com.vk.api.sdk.auth;

/** Result of VK.login: either Success with a token or Failed with an exception. */
public abstract class VKAuthenticationResult {

    private VKAuthenticationResult() {
    }

    public static final class Success extends VKAuthenticationResult {
        private final VKAccessToken mToken;

        public Success(VKAccessToken token) {
            mToken = token;
        }

        public VKAccessToken getToken() {
            return mToken;
        }
    }

    public static final class Failed extends VKAuthenticationResult {
        private final VKAuthException mException;

        public Failed(VKAuthException exception) {
            mException = exception;
        }

        public VKAuthException getException() {
            return mException;
        }
    }
}
