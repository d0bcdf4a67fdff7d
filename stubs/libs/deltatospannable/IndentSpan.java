// Stand-in for the deltatospannable converter (no artifact found): an indented line (Quill "indent": level).
package deltatospannable;

import android.text.style.LeadingMarginSpan;

public class IndentSpan extends LeadingMarginSpan.Standard {
    public final int level;

    public IndentSpan(int level, int unit) {
        super(level * unit);
        this.level = level;
    }
}
