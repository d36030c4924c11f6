// Plain stand-in for Google Mobile Ads (play-services-ads), written from the app's calls.
// No ad is ever served: every load fails with "no fill" on the main looper.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The only outcome of a load here. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
    }
}
