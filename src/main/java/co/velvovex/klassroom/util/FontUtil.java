/*
 * Maps each FontType weight to its font resource, loaded through ResourcesCompat.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import co.velvovex.klassroom.R;

public class FontUtil {

    public static Typeface getFontTypeface(Context context, FontType type) {
        Typeface font = null;
        switch (type) {
            case REGULAR:
                font = ResourcesCompat.getFont(context, R.font.gilroy_regular);
                break;
            case MEDIUM:
                font = ResourcesCompat.getFont(context, R.font.gilroy_medium);
                break;
            case SEMI_BOLD:
                font = ResourcesCompat.getFont(context, R.font.gilroy_semi_bold);
                break;
            case BOLD:
                font = ResourcesCompat.getFont(context, R.font.gilroy_bold);
                break;
            case EXTRA_BOLD:
                font = ResourcesCompat.getFont(context, R.font.gilroy_extra_bold);
                break;
            // Not reached by the five current values; it falls back to the regular weight. A null
            // type throws NullPointerException at the switch before any case runs.
            default:
                font = ResourcesCompat.getFont(context, R.font.gilroy_regular);
        }
        return font;
    }

    /**
     * A new value needs a matching case above; otherwise it gets the regular font from the default
     * branch.
     */
    public enum FontType {REGULAR, MEDIUM, SEMI_BOLD, BOLD, EXTRA_BOLD}
}
