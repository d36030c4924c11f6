// Plain stand-in for the User Messaging Platform consent library (com.google.android.ump),
// written from the app's calls. Consent needs no form: the update succeeds and ads may be requested.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when nothing went wrong. */
        void onConsentFormDismissed(FormError formError);
    }
}
