// Stand-in for the deltatospannable converter (no artifact found): a justified line (Quill "align": "justify").
// Text spans cannot justify, so the line is laid out from the start edge; the span keeps the setting.
package deltatospannable;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public class JustifySpan extends AlignmentSpan.Standard {
    public JustifySpan() {
        super(Layout.Alignment.ALIGN_NORMAL);
    }
}
