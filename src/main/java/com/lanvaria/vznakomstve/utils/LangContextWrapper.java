/*
 * Builds a context whose resources use one language: wrap copies the base configuration, sets the
 * locale and its layout direction on the copy, and wraps the context created from it.
 */
package com.lanvaria.vznakomstve.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Context whose resources use the given language.
 */
public class LangContextWrapper extends ContextWrapper {

    public LangContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String lang) {
        Locale locale = new Locale(lang);
        // Changes the process-wide default locale too, so formatting outside this context follows
        // the language.
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        config.setLayoutDirection(locale);

        return new LangContextWrapper(context.createConfigurationContext(config));
    }
}
