// Stand-in for the deltatospannable converter (no artifact found): a header line (Quill "header": 1 to 3), bold
// and larger than the body text.
package deltatospannable;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

public class HeaderSpan extends AbsoluteSizeSpan {
    public final int level;

    public HeaderSpan(int level, int size) {
        super(size, true);
        this.level = level;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        super.updateMeasureState(paint);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
    }
}
