// Stand-in for the deltatospannable converter (no artifact found): a line of a code block (Quill "code-block"),
// in a fixed-width font on a grey band.
package deltatospannable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.LineBackgroundSpan;
import android.text.style.MetricAffectingSpan;

public class CodeBlockSpan extends MetricAffectingSpan implements LineBackgroundSpan {
    private static final int BACKGROUND = 0xFFEEEEEE;
    private final Typeface typeface;

    public CodeBlockSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        int color = paint.getColor();
        paint.setColor(BACKGROUND);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(color);
    }
}
