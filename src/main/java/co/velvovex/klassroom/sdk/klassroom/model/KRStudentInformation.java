/*
 * Holds a parent's notes on a student as four tag lists and a free-text field, read from JSON by
 * build. build replaces all five values rather than merging them, so an absent key empties its
 * list or sets the text to null.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a parent tells about a student: tags for likes, dislikes, strengths and weaknesses, and
 * free text. The keys are the ones user.set_student_information sends.
 */
public class KRStudentInformation extends KRObject {
    /**
     * The lists start empty, and build gives each one a fresh list, so none is null unless a
     * setter stores null.
     */
    ArrayList<String> likes = new ArrayList<>();
    ArrayList<String> dislike = new ArrayList<>();
    ArrayList<String> strength = new ArrayList<>();
    ArrayList<String> weakness = new ArrayList<>();
    String moreInfo = null;

    public KRStudentInformation() {
    }

    public KRStudentInformation(JSONObject json) {
        build(json);
    }

    public ArrayList<String> getLikes() {
        return likes;
    }

    public void setLikes(ArrayList<String> likes) {
        this.likes = likes;
    }

    public ArrayList<String> getDislike() {
        return dislike;
    }

    public void setDislike(ArrayList<String> dislike) {
        this.dislike = dislike;
    }

    public ArrayList<String> getStrength() {
        return strength;
    }

    public void setStrength(ArrayList<String> strength) {
        this.strength = strength;
    }

    public ArrayList<String> getWeakness() {
        return weakness;
    }

    public void setWeakness(ArrayList<String> weakness) {
        this.weakness = weakness;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    public void build(JSONObject json) {
        if (json == null) return;
        setLikes(tags(json, "likes"));
        setDislike(tags(json, "dislike"));
        setStrength(tags(json, "strength"));
        setWeakness(tags(json, "weakness"));
        // The key is camelCase moreInfo, unlike the snake_case keys of the other models.
        setMoreInfo(json.optString("moreInfo", null));
    }

    /**
     * Copies the strings of the array under key, in order. A missing or non-array value gives an
     * empty list rather than null, so callers can iterate without checks.
     */
    private static ArrayList<String> tags(JSONObject json, String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
