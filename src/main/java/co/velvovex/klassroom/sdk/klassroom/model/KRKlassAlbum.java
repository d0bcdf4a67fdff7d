package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

/**
 * A photo album of a klass, with the number of posts filed in it.
 */
public class KRKlassAlbum extends KRObject {
    private String name = null;
    private String description = null;
    private int postsCount = 0;

    public KRKlassAlbum() {
    }

    public KRKlassAlbum(JSONObject json) {
        build(json);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPostsCount() {
        return postsCount;
    }

    /**
     * Keys absent from the JSON keep their current values.
     */
    public void build(JSONObject json) {
        if (json == null) return;
        if (json.has("id")) setId(json.optString("id"));
        if (json.has("name")) setName(json.optString("name"));
        if (json.has("description")) setDescription(json.optString("description"));
        if (json.has("posts_count")) postsCount = json.optInt("posts_count");
    }
}
