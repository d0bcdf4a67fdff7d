/*
 * Static helpers of two kinds. The first is a key-value store over one private SharedPreferences
 * file named by KRConstant.preferences, reached through the Application held by the
 * KlassroomClient singleton. The second converts org.json trees into plain Java maps and lists.
 * Each preference call reopens the file, and writes use commit, which blocks the calling thread
 * until the write finishes. Readers swallow exceptions and fall back to null, false or the given
 * default.
 */
package co.velvovex.klassroom.sdk.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import co.velvovex.klassroom.sdk.KlassroomClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRUtils {

    public static String getObjectForKey(String objectName) {
        Application app = KlassroomClient.getInstance().getApplication();
        SharedPreferences settings = app.getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (settings.contains(objectName)) {
                // A key stored with a non-String type makes getString throw; the catch turns that
                // into the null returned below, the same as a missing key.
                return settings.getString(objectName, null);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void setObjectForKey(String objName, String and) {
        Application app = KlassroomClient.getInstance().getApplication();
        SharedPreferences.Editor editor;
        editor = app.getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE).edit();
        editor.putString(objName, and);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void setFlagForKey(String objectName, boolean flag) {
        Application app = KlassroomClient.getInstance().getApplication();
        SharedPreferences.Editor editor;
        editor = app.getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE).edit();
        editor.putBoolean(objectName, flag);
        editor.commit();
    }

    /**
     * Behaves like the two-argument overload with a default of false.
     */
    public static boolean getFlagForKey(String objectName) {
        Application app = KlassroomClient.getInstance().getApplication();
        SharedPreferences settings = app.getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (settings.contains(objectName)) {
                return settings.getBoolean(objectName, false);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean getFlagForKey(String objectName, boolean defaultValue) {
        Application app = KlassroomClient.getInstance().getApplication();
        SharedPreferences settings = app.getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (settings.contains(objectName)) {
                // A key stored as a non-boolean makes getBoolean throw, which is caught so that
                // defaultValue is returned.
                return settings.getBoolean(objectName, defaultValue);
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }


    public static void removeObjectForKey(String objectName) {
        Application app = KlassroomClient.getInstance().getApplication();
        SharedPreferences settings = app.getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            // A missing key opens no editor and performs no write.
            if (settings.contains(objectName)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(objectName);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /***
     * Converts a JSONObject into a map; JSONObject.NULL gives an empty map.
     */
    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        // The check compares by identity with the JSONObject.NULL sentinel; any other object,
        // including a null reference, is passed to toMap.
        if(object != JSONObject.NULL) {
            map = toMap(object);
        }
        return map;
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            // Keys come from a raw Iterator and are cast to String.
            String key = (String) keysItr.next();
            Object value = object.get(key);

            // Recursion turns nested arrays and objects into lists and maps at every depth; for
            // example, {"a":[1,{"b":2}]} becomes a map from a to a list holding 1 and a map from b
            // to 2. JSONObject.NULL values stay as the sentinel.
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        // Element order is kept, with the same recursion as toMap.
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
