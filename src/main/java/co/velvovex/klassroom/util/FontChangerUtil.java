/*
 * Replaces the static system typefaces with app font resources through reflection, so text that
 * falls back to DEFAULT, MONOSPACE, SERIF or SANS_SERIF uses the app fonts. Views that already
 * hold a Typeface keep it, so the call belongs before any views are created.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import co.velvovex.klassroom.R;

import java.lang.reflect.Field;

/**
 * Changes the font to all the labels in the app.
 * It replaces the default typefaces with the app's font resources.
 */
public class FontChangerUtil {
    public static void overrideDefaultFont(Context context, String typefaceToOverride, int newFontId) {
        Typeface newTypeface = ResourcesCompat.getFont(context, newFontId);
        replaceFont(typefaceToOverride, newTypeface);
    }

    private static void replaceFont(String typefaceToOverride, Typeface newTypeface) {
        try {
            // The name must match a static field of Typeface exactly. If the field is absent or
            // cannot be set, the stack trace is printed and that typeface stays as it was.
            Field StaticField = Typeface.class.getDeclaredField(typefaceToOverride);
            StaticField.setAccessible(true);
            StaticField.set(null, newTypeface);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void overrideDefaultTypefaces(Context context) {
        overrideDefaultFont(context, "DEFAULT", R.font.gilroy_regular);
        overrideDefaultFont(context, "MONOSPACE", R.font.gilroy_semi_bold);
        overrideDefaultFont(context, "SERIF", R.font.gilroy_bold);
        overrideDefaultFont(context, "SANS_SERIF", R.font.gilroy_medium);

    }

}
