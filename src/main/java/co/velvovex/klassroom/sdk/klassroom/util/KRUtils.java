/*
 * Gathers static helpers of three kinds: string and boolean storage in the app's private
 * shared-preferences file, and recursive conversion of org.json trees into plain maps and lists.
 * The third kind is numeric: rounding, and packing RGBA channels into one long and back. Every
 * preference helper reaches the file named by KRConstant.preferences through the KRClient
 * singleton's application, so the client must be initialised first.
 */
package co.velvovex.klassroom.sdk.klassroom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.velvovex.klassroom.sdk.klassroom.KRClient;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRUtils {

    public static String getObjectForKey(String key) {
        return getObjectForKey(key, null);
    }

    /**
     * Returns defaultValue when the key is absent, but null when the read fails, such as when the
     * key holds a boolean written by setFlagForKey.
     */
    public static String getObjectForKey(String key, String defaultValue) {
        SharedPreferences preferences =
                KRClient.getInstance().getApplication().getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (preferences.contains(key))
                return preferences.getString(key, defaultValue);
            else return defaultValue;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * commit() writes synchronously, blocking the calling thread until the file is saved.
     */
    public static void setObjectForKey(String key, String value) {
        SharedPreferences.Editor editor =
                KRClient.getInstance().getApplication().getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setFlagForKey(String key, boolean value) {
        SharedPreferences.Editor editor =
                KRClient.getInstance().getApplication().getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * An absent key and a key holding a non-boolean value both read as false.
     */
    public static boolean getFlagForKey(String key) {
        SharedPreferences preferences =
                KRClient.getInstance().getApplication().getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (preferences.contains(key))
                return preferences.getBoolean(key, false);
            else return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean getFlagForKey(String key, boolean defaultValue) {
        SharedPreferences preferences =
                KRClient.getInstance().getApplication().getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (preferences.contains(key))
                return preferences.getBoolean(key, defaultValue);
            else return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void removeObjectForKey(String key) {
        SharedPreferences preferences =
                KRClient.getInstance().getApplication().getSharedPreferences(KRConstant.preferences, Context.MODE_PRIVATE);
        try {
            if (preferences.contains(key)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(key);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The JSONObject.NULL sentinel yields an empty map, and any other object is converted by
     * toMap.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks the keys recursively: nested JSONObjects become Maps and JSONArrays become Lists at
     * every depth. Strings, numbers, booleans and JSONObject.NULL values are stored unchanged. For
     * {"a":[1,{"b":true}]} the result maps a to a list holding 1 and a map from b to true.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }


    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static JSONArray toJSONArray(ArrayList data) {
        JSONArray array = new JSONArray();
        for (Object o : data) {
            array.put(o);
        }
        return array;
    }

    /**
     * BigDecimal.valueOf reads the double's shortest decimal string, so 1.005 stays 1.005 before
     * rounding. HALF_EVEN sends ties to the even neighbour: decimal(2.5, 0) is 2 and decimal(3.5,
     * 0) is 4.
     */
    public static BigDecimal decimal(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_EVEN);
    }

    /**
     * Each channel is expected in 0..1. It is scaled by 255, rounded half-even to a byte, and
     * packed with r as the highest byte down to a. A long is needed because red above 127 passes
     * the int range. Example: (1, 0.5, 0, 1) gives r 255, g 127.5 rounded to 128, b 0 and a 255,
     * so the result is 255*2^24 + 128*2^16 + 255 = 4286578943.
     */
    public static long encodeBase256(double r, double g, double b, double a) {
        int ri = decimal(r * 255, 0).intValueExact();
        int gi = decimal(g * 255, 0).intValueExact();
        int bi = decimal(b * 255, 0).intValueExact();
        int al = decimal(a * 255, 0).intValueExact();
        return (long) ri * (long) Math.pow(2, 24) + (long) gi * (long) Math.pow(2, 16)
                + (long) bi * (long) Math.pow(2, 8) + al;
    }

    /**
     * Reverses encodeBase256 by taking out each byte with division and modulo. It returns r, g, b
     * and a as fractions of 255 rounded to three places. Decoding 4286578943 gives 1.000, 0.502,
     * 0.000 and 1.000, so a channel comes back only to within one byte step of 1/255.
     */
    public static BigDecimal[] decodeBase256(long value) {
        double a = value % 256;
        double b = value / 256 % 256;
        double g = (int) (value / Math.pow(256, 2)) % 256;
        double r = (int) (value / Math.pow(256, 3));
        return new BigDecimal[]{decimal(r / 255, 3), decimal(g / 255, 3), decimal(b / 255, 3), decimal(a / 255, 3)};
    }

    /**
     * Downloads and decodes the whole image on the calling thread. On Android's main thread the
     * network call throws, so this yields 0.0 there. Returns 1.0 for a null URL and 0.0 for any
     * failure, including an undecodable image or a zero dimension. Otherwise it returns width over
     * height to five places, so 1920 by 1080 gives 1.77778.
     */
    public static double getImageRatio(String urlString) {
        if (urlString == null) return 1.0f;
        try {
            URL url = new URL(urlString);
            URLConnection openConnection = url.openConnection();
            openConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Klassroom Gecko/20100316 Firefox/3.6.2");
            openConnection.getContentLength();
            InputStream raw = openConnection.getInputStream();
            Bitmap itemImage;
            try {
                itemImage = BitmapFactory.decodeStream(raw);
            } finally {
                raw.close();
            }
            int width = itemImage.getWidth();
            int height = itemImage.getHeight();
            if (width > 0 && height > 0) {
                return decimal(width * 1.0 / (height * 1.0), 5).doubleValue();
            } else {
                return 0.0f;
            }
        } catch (Exception e) {
            return 0.0f;
        }
    }
}
