package co.velvovex.klassroom.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a bottom sheet's content above the soft keyboard: while the keyboard covers the bottom of
 * the activity's window, the content gets that height as bottom padding. It starts working when
 * created and stops when the content leaves the window.
 */
public class KeyboardUtilForBottomSheet {

    private final View decorView;
    private final View contentView;
    private final int initialBottomPadding;

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            decorView.getWindowVisibleDisplayFrame(visible);
            int covered = decorView.getRootView().getHeight() - visible.bottom;
            int bottom = initialBottomPadding + Math.max(0, covered);
            if (contentView.getPaddingBottom() != bottom) {
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), bottom);
            }
        }
    };

    public KeyboardUtilForBottomSheet(Activity activity, View contentView) {
        this.decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
        this.initialBottomPadding = contentView.getPaddingBottom();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }
}
