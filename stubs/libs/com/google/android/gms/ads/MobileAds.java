// Plain stand-in for Google Mobile Ads (play-services-ads), written from the app's calls.
// No ad is ever served: every load fails with "no fill" on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /** Calls the listener back on the main looper. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Carries no adapter statuses, unlike the library's.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
