// Plain stand-in for the User Messaging Platform consent library (com.google.android.ump),
// written from the app's calls. Consent needs no form: the update succeeds and ads may be requested.
package com.google.android.ump;

public class FormError {
    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
