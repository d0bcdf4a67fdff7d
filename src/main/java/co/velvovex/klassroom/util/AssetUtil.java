/*
 * Reads a bundled asset file into a string.
 */
package co.velvovex.klassroom.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetUtil {

    /**
     * The whole asset as UTF-8 text, or null when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        // try-with-resources closes the stream on both return paths.
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered in 8 KB chunks and decoded once at the end, so a UTF-8 character
            // split across two reads still decodes whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
