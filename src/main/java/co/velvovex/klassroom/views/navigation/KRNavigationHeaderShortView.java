/*
 * Navigation header variant that inflates the short layout into itself, wiring the inherited title
 * and back-button fields.
 */
package co.velvovex.klassroom.views.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.R;

public class KRNavigationHeaderShortView extends KRNavigationHeaderView {

    public KRNavigationHeaderShortView(Context context) {
        super(context);
        init();
    }

    public KRNavigationHeaderShortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRNavigationHeaderShortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the superclass constructor; the back button starts hidden and, once shown,
     * forwards clicks to the inherited listener only when one has been set.
     */
    private void init() {
        inflate(getContext(), R.layout.view_navigationheader_short, this);

        lblTitle = (TextView) findViewById(R.id.navigationheader_lblTitle);

        btnBack = (ImageView) findViewById(R.id.navigationheader_btnBack);
        btnBack.setVisibility(GONE);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onBack();
                }
            }
        });
    }

}
