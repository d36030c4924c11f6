// Plain stand-in for the Appodeal SDK (com.appodeal.ads), written from the app's calls.
// initialize calls back with no errors; nothing is ever loaded or shown.
package com.appodeal.ads.initializing;

public class ApdInitializationError extends Exception {
    public ApdInitializationError(String message) {
        super(message);
    }
}
