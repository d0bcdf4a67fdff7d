/*
 * Holds a read-only link preview. The constructor copies five optional strings from the JSON, and
 * there are no setters, so the values stay as received.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

/**
 * Preview of a link found in a post or chat message, as the server fetched it.
 */
public class KRPostUrl {
    private String title = null;
    private String description = null;
    private String imageUrl = null;
    private String fromUrl = null;
    private String serviceUrl = null;

    public KRPostUrl(JSONObject json) {
        // A null JSON leaves every field null, as does any absent key below.
        if (json == null) return;
        title = json.optString("title", null);
        description = json.optString("description", null);
        imageUrl = json.optString("image_url", null);
        fromUrl = json.optString("from_url", null);
        serviceUrl = json.optString("service_url", null);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFromUrl() {
        return fromUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
