/*
 * Adds no behaviour to AppCompatImageView; each constructor hands its arguments unchanged to the
 * matching superclass constructor.
 */
package co.velvovex.klassroom.views.image_view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app's plain image view.
 */
public class KRImageView extends AppCompatImageView {

    public KRImageView(Context context) {
        super(context);
    }

    public KRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyleAttr names a theme attribute that supplies default styling.
     */
    public KRImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
