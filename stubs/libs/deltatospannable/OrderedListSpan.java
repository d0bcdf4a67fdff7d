// Stand-in for the deltatospannable converter (no artifact found): a line of a numbered list (Quill "list":
// "ordered"), with its number drawn in the leading margin.
package deltatospannable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class OrderedListSpan implements LeadingMarginSpan {
    public final int number;
    private final int margin;

    public OrderedListSpan(int number, int margin) {
        this.number = number;
        this.margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return margin;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (first && ((Spanned) text).getSpanStart(this) == start) {
            String label = number + ".";
            c.drawText(label, x + dir * (margin - p.measureText(label)) / 2, baseline, p);
        }
    }
}
