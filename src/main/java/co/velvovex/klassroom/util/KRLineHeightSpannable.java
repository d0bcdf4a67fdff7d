package co.velvovex.klassroom.util;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Gives every line the same height in pixels. The text keeps its baseline position relative to
 * the bottom: extra height is added above, a smaller height is taken from the top.
 */
public class KRLineHeightSpannable implements LineHeightSpan {

    private final int height;

    public KRLineHeightSpannable(int height) {
        this.height = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        int current = fm.descent - fm.ascent;
        if (current <= 0 || height <= 0) {
            return;
        }
        int diff = height - current;
        fm.ascent -= diff;
        fm.top = fm.ascent;
        fm.bottom = fm.descent;
    }
}
