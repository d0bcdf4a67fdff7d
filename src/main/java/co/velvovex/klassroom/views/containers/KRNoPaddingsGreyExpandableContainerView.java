/*
 * An expandable container that inflates view_no_paddings_grey_expandable_container instead of the
 * default layout and leaves no gap between the header and the content when expanded.
 */
package co.velvovex.klassroom.views.containers;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import co.velvovex.klassroom.R;

public class KRNoPaddingsGreyExpandableContainerView extends KRExpandableContainerView {
    public KRNoPaddingsGreyExpandableContainerView(Context context) {
        super(context);
    }

    public KRNoPaddingsGreyExpandableContainerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KRNoPaddingsGreyExpandableContainerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public KRNoPaddingsGreyExpandableContainerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // Both fields must be set before super.init, which inflates layoutRes immediately and
        // reads the margin on every expand. The superclass constructors reach this override by
        // calling init.
        layoutRes = R.layout.view_no_paddings_grey_expandable_container;
        TOP_MARGIN_FROM_HEADER_DP = 0;
        super.init(context, attrs);
    }
}
