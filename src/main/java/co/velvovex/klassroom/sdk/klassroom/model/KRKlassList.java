/*
 * Holds a named group of student ids for a klass, filled from server JSON. build merges: id, name
 * and the private flag change only when their keys are present, while a members array swaps in a
 * fresh id list in array order. getMembers hands out the stored list itself, so changes a caller
 * makes to it show in getMembersCount.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of students in a klass; members holds the student ids.
 */
public class KRKlassList extends KRObject {
    private String name = null;
    private boolean isPrivate = false;
    /**
     * Starts empty so getMembersCount returns 0 before any build.
     */
    private ArrayList<String> members = new ArrayList<>();

    public KRKlassList() {
    }

    public KRKlassList(JSONObject json) {
        build(json);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<String> members) {
        this.members = members;
    }

    public int getMembersCount() {
        return members.size();
    }

    /**
     * Keys absent from the JSON keep their current values. A members array replaces the ids.
     */
    public void build(JSONObject json) {
        if (json == null) return;
        if (json.has("id")) setId(json.optString("id"));
        if (json.has("name")) setName(json.optString("name"));
        if (json.has("is_private")) setPrivate(json.optBoolean("is_private"));
        // optJSONArray gives null when the key is absent or not an array, and then the current
        // members stay.
        JSONArray array = json.optJSONArray("members");
        if (array != null) {
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
            setMembers(ids);
        }
    }
}
