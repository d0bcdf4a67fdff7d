package co.velvovex.klassroom.util;

/**
 *
 * This class contains utility methods related to colors, for example to convert a colour to hexadecimal string.
 *
 **/
public class ColorUtil {

    /**
     *
     * @param color Receive a color of type int.
     * @return return the hexadecimal value of this color.
     */
    public static String toHexColorString(int color) {
        // Drops the alpha channel and always keeps six RGB digits
        return "#" + String.format("%06X", color & 0xFFFFFF);
    }
}
