/*
 * Adds no code to ClippingView; each constructor forwards its arguments unchanged to the matching
 * superclass constructor.
 */
package co.velvovex.klassroom.views.shapeofview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Rounded-rectangle container; the clipping and borders are those of ClippingView.
 */
public class RoundRectView extends ClippingView {

    public RoundRectView(Context context) {
        super(context);
    }

    /**
     * This two-argument form is the one layout inflation calls, passing the XML attributes.
     */
    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
