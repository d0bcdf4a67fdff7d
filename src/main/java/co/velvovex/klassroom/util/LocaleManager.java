package co.velvovex.klassroom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app language chosen by the user and applies it to contexts. Until a language is
 * chosen, the device language is used. A language is a code such as "fr" or "pt-BR" ("pt_BR" is
 * read the same).
 */
public class LocaleManager {

    private static final String PREFERENCES = "locale_manager";
    private static final String LANGUAGE_KEY = "language";

    private final SharedPreferences preferences;

    public LocaleManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Applies the saved language: the context's resources are updated, and the returned context
     * resolves resources in that language.
     */
    public Context setLocale(Context context) {
        return updateResources(context, getLanguage());
    }

    /**
     * Saves the language and applies it to the context.
     */
    public Context setNewLocale(Context context, String language) {
        preferences.edit().putString(LANGUAGE_KEY, language).apply();
        return context == null ? null : updateResources(context, language);
    }

    public String getLanguage() {
        return preferences.getString(LANGUAGE_KEY, Locale.getDefault().toLanguageTag());
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
