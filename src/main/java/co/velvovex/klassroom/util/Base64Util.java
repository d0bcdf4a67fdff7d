package co.velvovex.klassroom.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 *
 * This class contains utility methods related to Base64, for example to encode and decode String to Base64 String.
 *
 **/
public class Base64Util {

    /**
     * String to encode. Encoding could be {@link StandardCharsets#UTF_8}
     * @param toEncode String to encode.
     * @return Base64 String encoded from entered String.
     */
    public static String encodeToBase64String(String toEncode)
    {
        // Base64.DEFAULT wraps the output into lines and ends it with a newline, so the result is
        // not a single-line token.
        return Base64.encodeToString( toEncode.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * @param strToDecode to decode. Encoding could be {@link StandardCharsets#UTF_8}
     * @return String decoded from Base64String entered.
     */
    @Nullable
    public static String decodeFromBase64String(String strToDecode)
    {
        try {
            // Input that is not valid Base64 makes decode throw, which is logged here, and the
            // method then returns null.
            byte[] strByte = Base64.decode(strToDecode, Base64.DEFAULT);
            // Bytes that are not valid UTF-8 are replaced with U+FFFD rather than raising an
            // error.
            return new String(strByte, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
