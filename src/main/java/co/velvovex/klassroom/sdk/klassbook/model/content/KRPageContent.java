/*
 * Holds a page's content: an optional theme name and an ordered list of layers. The class can be
 * copied, built from JSON and written back to JSON. build replaces the layer list from the
 * "layers" array, and toJson writes each layer's JSON in list order.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRPageContent extends KRObject {

    private String themeName;

    /**
     * Public and mutable. setLayers stores the given list itself, not a copy, so the caller and
     * this object then share it.
     */
    public ArrayList<KRLayer> layers = new ArrayList<>();

    public KRPageContent() {
        super();
    }

    public KRPageContent(KRPageContent pageContent) {
        super();

        if (pageContent == null) {
            return;
        }

        themeName = pageContent.themeName;

        // Each layer goes through KRLayer's copy constructor, so the copy gets its own KRLayer
        // objects in the same order.
        for (KRLayer layer : pageContent.layers) {
            KRLayer newLayer = new KRLayer(layer);
            this.layers.add(newLayer);
        }
    }

    public KRPageContent(JSONObject json) {
        super();
        build(json);
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String aThemeName) {
        themeName = aThemeName;
    }

    public void setLayers(ArrayList<KRLayer> aLayers) {
        layers = aLayers;
    }

    public java.util.ArrayList<KRLayer> getLayers() {
        return layers;
    }

    public void build(JSONObject json) {
        try {

            this.setThemeName(KRBookUtil.optString(json, "themeName"));
            // Clearing first makes a repeated build replace the layers instead of appending to
            // them.
            this.layers.clear();

            if (json.has("layers"))  {
                // If "layers" holds anything other than an array, including JSON null, the cast
                // throws. The catch below then leaves layers empty, although themeName is already
                // set.
                JSONArray jsonLayers = (JSONArray) json.get("layers");

                if (jsonLayers != null) {
                    for (int i = 0; i < jsonLayers.length(); i++) {
                        KRLayer klayer = new KRLayer(jsonLayers.optJSONObject(i));
                        this.layers.add(klayer);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JSONObject toJson() {

        JSONObject object = new JSONObject();

        try {
            if (this.themeName != null) {
                object.put("themeName", this.themeName );
            } else {
                // org.json removes a key put with null, so an unset theme name is left out of the
                // output.
                object.put("themeName", null);
            }

            // The layers key is always written, as an empty array when the list is empty.
            JSONArray jsonLayers = new JSONArray();
            for (KRLayer layer : this.layers) {
                jsonLayers.put(layer.toJson());
            }
            object.put("layers", jsonLayers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
