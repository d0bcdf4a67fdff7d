/*
 * Holds a named list of layouts parsed from JSON and keeps a shared registry of them, keyed by
 * uid, in the KRBookManager layout map. insertOrUpdate reuses an existing entry and runs build on
 * it again, so references held elsewhere see the new data. insertOrUpdateAll walks every key of a
 * JSON object and, by default, drops registry entries whose keys are absent from it.
 */
package co.velvovex.klassroom.sdk.klassbook.model.template;

import co.velvovex.klassroom.sdk.klassbook.KRBookManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KRLayouts {
    private ArrayList<KRLayout> layouts;
    private String name;


    public KRLayouts(JSONObject data){
        build(data);
    }

    /**
     * When build runs again on an existing object, layouts is replaced only if the data has a
     * "layouts" key; otherwise the old list is kept. The name is overwritten unless an exception
     * comes first, and it becomes empty when absent.
     */
    private void build(JSONObject data) {

        try {
            if (data.has("layouts")) {
                layouts = new ArrayList<>();

                for (int y = 0; y < data.optJSONArray("layouts").length(); y++) {
                    layouts.add(new KRLayout(data.optJSONArray("layouts").getJSONObject(y)));
                }
            }

            name = data.optString("name");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * For example, a uid "a" not yet in the map creates and stores a new object, and a second call
     * with "a" changes that same instance and returns it.
     */
    public static KRLayouts insertOrUpdate(String uid, JSONObject data) {
        KRLayouts object = KRBookManager.getInstance().getLayoutList().get(uid);
        if (object == null) {
            object = new KRLayouts(data);
            KRBookManager.getInstance().getLayoutList().put(uid, object);
        } else {
            object.build(data);
        }
        return object;
    }

    public static void insertOrUpdateAll(JSONObject data) {
        insertOrUpdateAll(data,true);
    }

    public static void insertOrUpdateAll(JSONObject data, boolean removeMissing) {
        // Every known uid starts out marked for removal, and each key processed successfully below
        // is unmarked.
        Set<String> keysToRemove = new HashSet<>();

        keysToRemove.addAll(KRBookManager.getInstance().getLayoutList().keySet());


        Iterator<String> keys = data.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                // If the value under a key is not a JSON object, getJSONObject throws and the key
                // stays marked, so with removeMissing an existing entry for that key is deleted
                // too.
                KRLayouts.insertOrUpdate(key, data.getJSONObject(key));

                keysToRemove.remove(key);

            } catch (JSONException e) {

            }
        }

        //Remove missing objects
        if (removeMissing) {
            // For example, if the map holds a, b and c and the data has keys a and d, then d is
            // added, a is updated, and b and c are removed.
            for (String key : keysToRemove) {
                KRBookManager.getInstance().getLayoutList().remove(key);
            }
        }
    }

    public String getName() {
        return name;
    }

    public KRLayouts setName(String name) {
        this.name = name;
        return this;
    }

    public ArrayList<KRLayout> getLayouts() {
        return layouts;
    }

    public KRLayouts setLayouts(ArrayList<KRLayout> layouts) {
        this.layouts = layouts;
        return this;
    }
}
