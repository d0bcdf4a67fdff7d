/*
 * Spinner that restyles its displayed selection on every selection event and still delivers events
 * to a listener supplied by the caller. The restyling colors the text with a configurable color
 * resource and sets a fixed font. An internal listener is always the one registered with the base
 * spinner, and the caller's listener is kept aside and called after the styling. Each constructor
 * ends in init, which installs that internal listener.
 */
package co.velvovex.klassroom.views.spinner;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;

import co.velvovex.klassroom.R;

public class KRColoredSpinner extends AppCompatSpinner {

    /**
     * Holds a color resource id, not a resolved color. It is resolved through getResources on each
     * selection, so setFirstItemColor takes effect at the next selection event.
     */
    private int firstItemColor = R.color.krSpinnerFirstItemColor;

    // Styles the selected item, then forwards the event to the listener set by the caller
    private OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The displayed selection is the spinner's first child and may be absent before
            // layout, so styling is skipped then. The cast requires the adapter's item views to be
            // TextViews.
            if (parent.getChildAt(0) != null) {
                ((TextView) parent.getChildAt(0))
                        .setTextColor(getResources().getColor(firstItemColor));

                ((TextView) parent.getChildAt(0))
                        .setTypeface(ResourcesCompat.getFont(getContext(), R.font.gilroy_regular));
            }

            if (onItemSelectedListenerNew != null) {
                onItemSelectedListenerNew.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (onItemSelectedListenerNew != null) {
                onItemSelectedListenerNew.onNothingSelected(parent);
            }
        }
    };

    /**
     * The caller's listener, set through setOnItemSelectedListener; while it is null, events are
     * only used for styling.
     */
    private OnItemSelectedListener onItemSelectedListenerNew;

    public KRColoredSpinner(Context context) {
        super(context);

        init();
    }

    public KRColoredSpinner(Context context, int mode) {
        super(context, mode);

        init();
    }

    public KRColoredSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public KRColoredSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public KRColoredSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);

        init();
    }

    public KRColoredSpinner(Context context, AttributeSet attrs, int defStyle, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyle, mode, popupTheme);

        init();
    }

    private void init() {
        super.setOnItemSelectedListener(onItemSelectedListener);

        // getSelectedView returns null when there is no selection yet, and coloring is skipped in
        // that case.
        View view = getSelectedView();

        if (view != null) {
            ((TextView) view).setTextColor(getResources().getColor(firstItemColor));
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // The internal listener is registered again and the argument only replaces the delegate,
        // so passing null stops forwarding but keeps the styling.
        super.setOnItemSelectedListener(onItemSelectedListener);

        onItemSelectedListenerNew = listener;
    }

    public void setFirstItemColor(int firstItemColorRsc) {
        // Zero is treated as no color resource and falls back to krTextBlack.
        if (firstItemColorRsc != 0) {
            firstItemColor = firstItemColorRsc;
        }
        else {
            firstItemColor = R.color.krTextBlack;
        }
    }
}
