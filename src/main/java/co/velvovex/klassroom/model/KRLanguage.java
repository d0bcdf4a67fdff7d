/*
 * Language entry made of an id and a display name, plus a static cache of every entry loaded from
 * a JSON asset chosen by the app language. languages() fills the cache on its first call, and
 * language(String) searches that cache by id.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.AssetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KRLanguage {

    /**
     * Shared, public and mutable, and languages() replaces it as a whole once a load has run.
     */
    public static ArrayList<KRLanguage> languages = new ArrayList<>();
    String id = null;
    String name = null;

    public KRLanguage(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public KRLanguage(JSONObject object) {
        // optString returns a fallback instead of throwing when the "language" or "name" key is
        // missing.
        this.id = object.optString("language");
        this.name = object.optString("name");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static ArrayList<KRLanguage> languages() {

        // Loads only while the cache is empty, so if loading or parsing yields no entries the list
        // stays empty and the next call tries again.
        if (languages.size() == 0) {
            String lang = AppUtil.language();
            // Any app language other than en, fr, es or ru uses the English file; for example, de
            // loads languages.en.json.
            if (!lang.equalsIgnoreCase("en") && !lang.equalsIgnoreCase("fr") &&
                    !lang.equalsIgnoreCase("es") && !lang.equalsIgnoreCase("ru")) lang = "en";

            ArrayList<KRLanguage> list = new ArrayList<>();

            String json = AssetUtil.loadJSONFromAsset(KRApplication.getInstance().getAppContext(), "languages." + lang + ".json");

            // Parse errors are swallowed, and any entries added before a failure are still cached.
            try {
                JSONArray jsonArray = new JSONArray(json);

                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(new KRLanguage(jsonArray.optJSONObject(i)));
                }
            } catch (Exception ignored) {

            }
            languages = list;
        }

        return languages;
    }

    public static KRLanguage language(String lang) {
        for (KRLanguage l : KRLanguage.languages()) {
            // Matches ids case-insensitively and returns null when no entry matches.
            if (l.id.equalsIgnoreCase(lang)) return l;
        }
        return null;
    }
}
