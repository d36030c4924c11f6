// Plain stand-in for Google Mobile Ads (play-services-ads), written from the app's calls.
// No ad is ever served: every load fails with "no fill" on the main looper.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code of the error every load in this stand-in fails with. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
