/*
 * Carries a named place with coordinates. build reads it from JSON, and toJSON writes it back
 * under the same keys, so a location that was read in can be written out again. Unlike the models
 * it has no id.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

/**
 * A place attached to a post or chat message: a name, an address and its coordinates.
 */
public class KRPostLocation {
    private String name = null;
    private String address = null;
    private double latitude = 0;
    private double longitude = 0;

    public KRPostLocation() {
    }

    public KRPostLocation(JSONObject json) {
        build(json);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void build(JSONObject json) {
        if (json == null) return;
        // Not a merge: absent text keys become null and absent coordinates 0, so a missing
        // position reads as 0,0.
        setName(json.optString("name", null));
        setAddress(json.optString("address", null));
        setLatitude(json.optDouble("latitude", 0));
        setLongitude(json.optDouble("longitude", 0));
    }

    /**
     * Same keys as build reads. A null name or address is left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // JSONObject.put throws for a NaN or infinite double, and the catch then returns only the
        // keys put so far.
        try {
            json.put("name", name);
            json.put("address", address);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        } catch (Exception e) {
        }
        return json;
    }
}
