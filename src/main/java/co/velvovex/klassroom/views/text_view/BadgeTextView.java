package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;

/**
 * Small red badge pinned to the top-right corner of a target view. The target is put in a frame
 * that takes its place in its parent, and the badge is laid over it. The badge starts hidden:
 * set its text, then show() or hide().
 */
public class BadgeTextView extends AppCompatTextView {

    public BadgeTextView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(10000f);
        pill.setColor(ContextCompat.getColor(context, R.color.krRed));
        setBackground(pill);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth(Math.round(16 * density));
        int padding = Math.round(4 * density);
        setPadding(padding, 0, padding, 0);
        setVisibility(GONE);
        if (target != null) {
            attachTo(target);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void attachTo(View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        int index = parent.indexOfChild(target);
        parent.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, targetParams);
        // A target of fixed size fills the frame that now has its size.
        container.addView(target, new FrameLayout.LayoutParams(
                targetParams.width < 0 ? targetParams.width : ViewGroup.LayoutParams.MATCH_PARENT,
                targetParams.height < 0 ? targetParams.height : ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
