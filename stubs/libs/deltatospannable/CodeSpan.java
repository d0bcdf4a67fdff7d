// Stand-in for the deltatospannable converter (no artifact found): inline code (Quill "code"), in a fixed-width
// font on a grey background.
package deltatospannable;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CodeSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CodeSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.bgColor = 0xFFEEEEEE;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
