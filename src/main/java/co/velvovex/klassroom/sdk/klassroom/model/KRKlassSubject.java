package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

/**
 * A klasswork subject of a klass: a name and a colour string such as "#3F51B5".
 */
public class KRKlassSubject extends KRObject {
    private String name = null;
    private String color = null;

    public KRKlassSubject() {
    }

    public KRKlassSubject(JSONObject json) {
        build(json);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The name, as the subject pickers (KRHelpQuestionsAdapter) show it.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Keys absent from the JSON keep their current values.
     */
    public void build(JSONObject json) {
        if (json == null) return;
        if (json.has("id")) setId(json.optString("id"));
        if (json.has("name")) setName(json.optString("name"));
        if (json.has("color")) setColor(json.optString("color"));
    }
}
