package com.lanvaria.vznakomstve;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.lanvaria.vznakomstve.utils.LangContextWrapper;
import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * Application: holds the language (kept in Hawk), a context localised to it, the last login time
 * and the foreground flag.
 */
public class App extends Application {

    /**
     * Stored languages are not checked against LANGS; only the device-language fallback is limited
     * to them.
     */
    private static final String KEY_LANG = "lang";
    private static final String[] LANGS = {"en", "ru", "uk", "de"};

    private static App sInstance;
    private static Context sContext;
    private static String sContextLang;
    private static long sLastLoginTime = 0;
    private static boolean sAppInBackground = false;

    /**
     * The last "disable_online_notification" value MainActivity acted on; null until it acts.
     */
    public static Boolean mOnlineNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Built only once; hawk() and the activities' attachBaseContext also build it when this
        // has not run yet.
        if (!Hawk.isBuilt()) {
            Hawk.init(this).build();
        }

        // Picasso's own provider is not run by every host, so the singleton is set here
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Picasso throws IllegalStateException when a singleton already exists; the existing
            // instance is then kept.
            e.printStackTrace();
        }
    }

    /**
     * The application context wrapped to the current language, or null before onCreate. The
     * wrapper is rebuilt when the language changes.
     */
    public static Context getContext() {
        if (sInstance == null) {
            return null;
        }
        String lang = getLang();
        // Rebuilt only when the language differs from the one the cached wrapper was made for, so
        // repeated reads reuse it.
        if (sContext == null || !lang.equals(sContextLang)) {
            sContext = LangContextWrapper.wrap(sInstance, lang);
            sContextLang = lang;
        }
        return sContext;
    }

    /**
     * Builds Hawk on the application context when nothing has built it yet. Returns whether Hawk
     * can be used.
     */
    static boolean hawk() {
        // Before onCreate there is no context to build on, so Hawk stays unbuilt and callers fall
        // back to defaults.
        if (!Hawk.isBuilt() && sInstance != null) {
            Hawk.init(sInstance).build();
        }
        return Hawk.isBuilt();
    }

    /**
     * The chosen language; before any choice, the device language when it is one of en, ru, uk
     * and de, otherwise "ru" (the default resources are Russian).
     */
    public static String getLang() {
        if (hawk()) {
            String lang = Hawk.get(KEY_LANG, null);
            if (lang != null) {
                return lang;
            }
        }
        return getDeviceLang();
    }

    public static void setLang(String lang) {
        // A null language is ignored, and the saved language stays.
        if (lang == null) {
            return;
        }
        if (hawk()) {
            Hawk.put(KEY_LANG, lang);
        }
        // The localised context follows on its next read
        sContext = null;
    }

    private static String getDeviceLang() {
        String device;
        try {
            // The system resources carry the device configuration, not the app's localised one;
            // the JVM default locale is the fallback.
            device = Resources.getSystem().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            device = Locale.getDefault().getLanguage();
        }
        // Example: a device in "de" gives "de"; a device in "fr" gives "ru".
        for (String lang : LANGS) {
            if (lang.equals(device)) {
                return lang;
            }
        }
        return "ru";
    }

    /**
     * Current time in seconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    public static void updateLastLoginTime() {
        updateLastLoginTime(getCurrentTime());
    }

    /**
     * @param time login time in seconds; 0 forces a re-login on the next check
     */
    public static void updateLastLoginTime(long time) {
        sLastLoginTime = time;
    }

    /**
     * Minutes since the last login.
     */
    public static long getLastLoginTimeout() {
        // Integer division rounds down: 119 seconds give 1 minute. With the time at 0 the result
        // counts from the epoch, so it is very large.
        return (getCurrentTime() - sLastLoginTime) / 60L;
    }

    public static boolean isAppInBackground() {
        return sAppInBackground;
    }

    public static void setAppInBackground(boolean inBackground) {
        sAppInBackground = inBackground;
    }
}
