package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

/**
 * Base of the SDK models: the server id, and build, which each model overrides to read its JSON.
 */
public class KRObject {
    protected String id = null;

    public KRObject() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * An object the server has not stored yet has no id; optString leaves "" for a missing id.
     */
    public boolean isNew() {
        return id == null || id.isEmpty();
    }

    public void build(JSONObject json) {
    }
}
