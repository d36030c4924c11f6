// Plain stand-in for the Appodeal SDK (com.appodeal.ads), written from the app's calls.
// initialize calls back with no errors; nothing is ever loaded or shown.
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
    void onInitializationFinished(List<ApdInitializationError> errors);
}
