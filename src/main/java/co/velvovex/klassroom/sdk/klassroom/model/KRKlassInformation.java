/*
 * Summarises class feedback as four maps from label to count, for likes, dislikes, strengths and
 * weaknesses, plus a total. build clears each map and refills it from the matching JSON object, so
 * each build replaces the earlier contents instead of adding to them.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class KRKlassInformation extends KRObject {
    String klassID = null;
    HashMap<String, Integer> likes = new HashMap<>();
    HashMap<String, Integer> dislike = new HashMap<>();
    HashMap<String, Integer> strength = new HashMap<>();
    HashMap<String, Integer> weakness = new HashMap<>();
    /**
     * Read from "total" as is; the code never checks it against the counts in the maps.
     */
    int total = 0;

    public KRKlassInformation(){

    }

    public KRKlassInformation(JSONObject json){
        this.build(json);
    }

    public HashMap<String, Integer> getLikes() {
        return likes;
    }

    public void setLikes(HashMap<String, Integer> likes) {
        this.likes = likes;
    }

    public HashMap<String, Integer> getDislike() {
        return dislike;
    }

    public void setDislike(HashMap<String, Integer> dislike) {
        this.dislike = dislike;
    }

    public HashMap<String, Integer> getStrength() {
        return strength;
    }

    public void setStrength(HashMap<String, Integer> strength) {
        this.strength = strength;
    }

    public HashMap<String, Integer> getWeakness() {
        return weakness;
    }

    public void setWeakness(HashMap<String, Integer> weakness) {
        this.weakness = weakness;
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * klassID becomes an empty string and total 0 when their keys are absent. For example
     * {"likes":{"math":3,"art":"x"}} gives likes {math=3, art=0}, since optInt falls back to 0 for
     * a value that is not a number.
     */
    public void build(JSONObject json) {
        try {
            this.setKlassID(json.optString("klassID"));
            this.setTotal(json.optInt("total"));
            // The map is cleared before the presence check, so a category missing from the new
            // JSON ends up empty and keeps no entries from an earlier build.
            likes.clear();
            if (json.has("likes")) {
                // This local variable shadows the field; this.likes is the map being filled.
                JSONObject likes = json.optJSONObject("likes");
                Iterator<String> it = likes.keys();
                while (it.hasNext()){
                    String key = it.next();
                    this.likes.put(key, likes.optInt(key, 0));
                }
            }

            dislike.clear();
            if (json.has("dislike")) {
                JSONObject dislike = json.optJSONObject("dislike");
                Iterator<String> it = dislike.keys();
                while (it.hasNext()){
                    String key = it.next();
                    this.dislike.put(key, dislike.optInt(key, 0));
                }
            }

            strength.clear();
            if (json.has("strength")) {
                JSONObject strength = json.optJSONObject("strength");
                Iterator<String> it = strength.keys();
                while (it.hasNext()){
                    String key = it.next();
                    this.strength.put(key, strength.optInt(key, 0));
                }
            }

            weakness.clear();
            if (json.has("weakness")) {
                JSONObject weakness = json.optJSONObject("weakness");
                Iterator<String> it = weakness.keys();
                while (it.hasNext()){
                    String key = it.next();
                    this.weakness.put(key, weakness.optInt(key, 0));
                }
            }
        } catch (Exception e) {

        }
    }
}
