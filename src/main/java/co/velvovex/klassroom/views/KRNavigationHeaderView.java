/*
 * Header bar with a title label and a back button that stays hidden until a listener is
 * registered. Every constructor inflates the layout through init, which also routes taps on the
 * button to the listener's onBack. setListener stores the callback and reveals the button.
 * enableCloseButton only swaps the icon for a white-tinted close icon; it changes neither
 * visibility nor the listener.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.graphics.PorterDuff;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;

public class KRNavigationHeaderView extends LinearLayout {

    /**
     * Public so that screens can set the header text directly.
     */
    public TextView lblTitle;

    ImageView btnBack;

    KRNavigationHeaderViewListener listener;

    public KRNavigationHeaderView(Context context) {
        super(context);
        init();
    }

    public KRNavigationHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRNavigationHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRNavigationHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * btnBack is assigned here, so init must run before enableCloseButton or setListener is
     * called; all four constructors call it.
     */
    private void init() {

        /**
         * INFLATE
         */
        inflate(getContext(), R.layout.view_navigationheader, this);

        /**
         * ASSIGN VARS
         */
        lblTitle = (TextView) findViewById(R.id.navigationheader_lblTitle);

        btnBack = (ImageView) findViewById(R.id.navigationheader_btnBack);
        // Kept hidden so that a header with no listener shows no dead button.
        btnBack.setVisibility(GONE);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling setListener(null) still reveals the button, and this check then makes a
                // tap do nothing.
                if (listener != null) {
                    listener.onBack();
                }
            }
        });

    }

    public void enableCloseButton() {

        btnBack.setImageResource(R.drawable.icon_close);
        // SRC_ATOP paints white over the drawable's opaque pixels and keeps its transparent areas,
        // so the close icon is shown as a white shape.
        btnBack.getDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP
        );

    }

    public void setListener(KRNavigationHeaderViewListener listener) {
        this.listener = listener;
        // Revealing the button is tied to registering a callback; there is no call here that hides
        // it again.
        btnBack.setVisibility(VISIBLE);
    }

}
