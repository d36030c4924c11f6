// Plain stand-in for the Appodeal SDK (com.appodeal.ads), written from the app's calls.
// initialize calls back with no errors; nothing is ever loaded or shown.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;

import java.util.ArrayList;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;

    private Appodeal() {
    }

    /** Calls the callback back with an empty error list on the main looper. */
    public static void initialize(Context context, String appKey, int adTypes,
                                  final ApdInitializationCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitializationFinished(new ArrayList<ApdInitializationError>());
            }
        });
    }

    public static boolean isLoaded(int adTypes) {
        // Fixed false here; Appodeal answers true once an ad has loaded.
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
