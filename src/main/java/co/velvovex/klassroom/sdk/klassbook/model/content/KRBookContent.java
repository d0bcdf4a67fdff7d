/*
 * Holds a book's theme name, default page setup and ordered pages, and converts them to and from
 * JSON. The copy constructor makes new page objects through KRPage's copy constructor but shares
 * the same page setup object. build replaces the page list from a "pages" array, and toJson writes
 * the three fields back in the same shape.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRPageSetup;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KlassBook content model details
 */
public class KRBookContent extends KRObject {
    private String themeName;
    private KRPageSetup defaultPageSetup;
    private ArrayList<KRPage> pages = new ArrayList<>();

    public KRBookContent() {
    }

    /**
     * A null source leaves an empty object with no theme, no default setup and an empty page list.
     */
    public KRBookContent(KRBookContent content) {
        if (content == null)
            return;

        themeName = content.themeName;
        // Only the reference is copied, so a change made to the setup through one copy shows in
        // the other.
        defaultPageSetup = content.defaultPageSetup;
        pages.clear();
        for (KRPage p : content.pages) {
            pages.add(new KRPage(p));
        }
    }

    public KRBookContent(JSONObject json) {
        build(json);
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public KRPageSetup getDefaultPageSetup() {
        return defaultPageSetup;
    }

    public void setDefaultPageSetup(KRPageSetup defaultPageSetup) {
        this.defaultPageSetup = defaultPageSetup;
    }

    public ArrayList<KRPage> getPages() {
        return pages;
    }

    public void setPages(ArrayList<KRPage> pages) {
        this.pages = pages;
    }

    public void build(JSONObject json) {
        try {
            setThemeName(KRBookUtil.optString(json, "themeName"));
            // When the key is absent, the previous setup stays. A value that is not an object
            // makes getJSONObject throw, and the catch below then skips the pages step.
            if (json.has("defaultPageSetup")) {
                setDefaultPageSetup(new KRPageSetup(json.getJSONObject("defaultPageSetup")));
            }
            // pages
            pages.clear();
            if (json.has("pages")) {
                // A "pages" value that is not an array makes this cast throw, which leaves the
                // list cleared and empty.
                JSONArray pagesJSONArray = (JSONArray) json.get("pages");
                if (pagesJSONArray != null) {
                    for (int i = 0; i < pagesJSONArray.length(); i++) {
                        // An entry that is not an object reaches KRPage as null, and it is still
                        // added to the list.
                        KRPage page = new KRPage(pagesJSONArray.optJSONObject(i));
                        pages.add(page);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("themeName", themeName);
            if (defaultPageSetup != null) {
                json.put("defaultPageSetup", defaultPageSetup.toJson());
            } else {
                // org.json removes a key when it is given a null value, so the output has no
                // "defaultPageSetup" key at all.
                json.put("defaultPageSetup", null);
            }

            JSONArray pagesJSONArray = new JSONArray();
            for (KRPage page : pages) {
                JSONObject pageJSON = page.toJson();
                pagesJSONArray.put(pageJSON);
            }
            json.put("pages", pagesJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
