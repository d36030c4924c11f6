// Plain stand-in for the VK Android SDK (com.vk.api.sdk), written from the app's calls.
// VK.login registers an activity-result launcher whose intent asks the VK app for an access token.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthException;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

public final class VK {
    /** Action of the intent that asks the VK app for a token. */
    public static final String ACTION_SDK_AUTH = "com.vkontakte.android.action.SDK_AUTH";
    /** Package of the VK app. */
    public static final String VK_APP_PACKAGE = "com.vkontakte.android";
    /** Extra holding the requested scopes, comma separated, lower case. */
    public static final String EXTRA_SCOPE = "scope";
    /** Result extra holding the access token. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private VK() {
    }

    /**
     * Must be called before the activity is started (e.g. in onCreate), like any
     * registerForActivityResult call.
     */
    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
                                                                    ActivityResultCallback<VKAuthenticationResult> callback) {
        return activity.registerForActivityResult(new AuthContract(), callback);
    }

    private static final class AuthContract extends ActivityResultContract<Collection<VKScope>, VKAuthenticationResult> {
        @Override
        public Intent createIntent(Context context, Collection<VKScope> scopes) {
            StringBuilder scope = new StringBuilder();
            if (scopes != null) {
                for (VKScope s : scopes) {
                    if (scope.length() > 0) {
                        scope.append(',');
                    }
                    scope.append(s.name().toLowerCase(java.util.Locale.US));
                }
            }
            Intent intent = new Intent(ACTION_SDK_AUTH);
            // Only the VK app is asked. Without it, launch throws ActivityNotFoundException,
            // whereas the real SDK falls back to a web login.
            intent.setPackage(VK_APP_PACKAGE);
            intent.putExtra(EXTRA_SCOPE, scope.toString());
            return intent;
        }

        @Override
        public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
            String token = intent != null ? intent.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
            if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty()) {
                return new VKAuthenticationResult.Success(new VKAccessToken(token));
            }
            return new VKAuthenticationResult.Failed(new VKAuthException(
                    resultCode == Activity.RESULT_OK ? "No access token in the result" : "Authorization canceled"));
        }
    }
}
