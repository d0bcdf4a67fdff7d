// Stand-in for SuperToasts 2.x (com.github.johnpersano:supertoasts, only 1.x is served): colour helpers.
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {
    /** The opaque colour of a hex string such as "9E9E9E". */
    public static int getSolidColor(String color) {
        return Color.parseColor("#" + color);
    }
}
