// Plain stand-in for the User Messaging Platform consent library (com.google.android.ump),
// written from the app's calls. Consent needs no form: the update succeeds and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private boolean mUpdated;

    ConsentInformation() {
    }

    /** Always succeeds, on the main looper; ads may be requested from then on. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // The failure listener is never called here, unlike the real library, which reports errors
        // such as no network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mUpdated = true;
                if (successListener != null) {
                    successListener.onConsentInfoUpdateSuccess();
                }
            }
        });
    }

    /** True once a consent info update has succeeded. */
    public boolean canRequestAds() {
        return mUpdated;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
