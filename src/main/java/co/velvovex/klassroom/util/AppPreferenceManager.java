/*
 * Wraps one private SharedPreferences file in a lazily created, process-wide instance. Getters
 * pass the key and default straight through. Every setter opens an editor and commits
 * synchronously before returning. String lists are stored as JSON array text under a single key
 * and parsed back into an ArrayList.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferenceManager {
    /**
     * Volatile, together with the double check below, lets other threads see a fully constructed
     * instance without taking the lock on every call.
     */
    private static volatile AppPreferenceManager instance;
    private SharedPreferences preferences;

    private AppPreferenceManager(Context context) {
        preferences = context.getSharedPreferences("KlassRoomPreferences",Context.MODE_PRIVATE);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static AppPreferenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPreferenceManager.class) {
                if (instance == null) {
                    instance = new AppPreferenceManager(context);
                }
            }
        }
        return instance;
    }


    public void clearAll(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // commit() writes synchronously and blocks the caller until the write is done.
        editor.commit();
    }
    public boolean getBoolean(String key, boolean defaultValue){
        return preferences.getBoolean(key,defaultValue);
    }
    public void setBoolean(String key, boolean value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }
    public String getString(String key, String defaultValue){

        return preferences.getString(key,defaultValue);
    }
    public void setString(String key, String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.commit();
    }
    public int getInt(String key, int defaultValue){

        return preferences.getInt(key,defaultValue);
    }
    public void setInt(String key, int value){

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public void setArray(String key,ArrayList<String> sharing_friendlist)
    {
        // The list is stored as JSON text, so ["a","b"] is saved as the string ["a","b"].
        String json=new JSONArray(sharing_friendlist).toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,json);
        editor.commit();
    }
    public ArrayList<String> getArray(String key,String defaultValue)
    {
        ArrayList<String> temp_share_list=new ArrayList<String>();
        SharedPreferences.Editor editor = preferences.edit();
        // A missing key reads as the supplied default, or an empty string when that is null.
        // An empty or unparsable value gives an empty list.
        String jsonArrayString =preferences.getString(key, defaultValue != null ? defaultValue : "");

        JSONArray jsonArray;
        try {
            // If the text is not a JSON array, the constructor throws and the empty list is
            // returned.
            jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                temp_share_list.add(jsonArray.getString(i));
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return temp_share_list;


    }

}
