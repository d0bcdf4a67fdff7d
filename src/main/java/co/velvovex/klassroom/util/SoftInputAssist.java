/*
 * Resizes the activity's content view to the height left visible when the on-screen keyboard opens
 * or closes, and raises keyboard_shown or keyboard_hidden through KlassroomManager. assistActivity
 * attaches a global layout listener to the first child of android.R.id.content, so that child must
 * already exist, meaning the content layout must be set first. On every layout pass,
 * possiblyResizeChildOfContent measures the visible frame. Only when the height differs from the
 * previous pass does it set the child's layout height and request layout. The instance is not
 * stored anywhere; the listener it registers keeps it reachable.
 */
package co.velvovex.klassroom.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.util.cutout.DisplayCutoutUtil;
import co.velvovex.klassroom.views.BaseStatusBar;

public class SoftInputAssist  {

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a non-zero height always runs the resize branch.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        new SoftInputAssist(activity);
    }

    private SoftInputAssist(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
        // The params object is captured once and edited in place. Those edits only take effect
        // after requestLayout.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int currentUsableHeight = 0;
        if (DisplayCutoutUtil.hasCutout(mChildOfContent.getContext(), mChildOfContent)) {
            currentUsableHeight = computeUsableHeight();
        } else {
            // without a cutout the visible frame excludes the status bar, so add it back
            currentUsableHeight = computeUsableHeight() + BaseStatusBar.mStatusBarHeight;
        }
        if (currentUsableHeight != usableHeightPrevious) {
            // The root view's height is taken as the full height with no keyboard showing.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - currentUsableHeight;

            // A loss of more than a quarter of the height is read as the keyboard being shown. For
            // example, root 2000 and usable 1100 give a difference of 900, which is more than 500,
            // so the height becomes 2000 - 900 = 1100.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.keyboard_shown);
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = currentUsableHeight;
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.keyboard_hidden);
            }
            mChildOfContent.requestLayout();
            // The resize itself triggers another layout pass. Remembering the height makes that
            // pass a no-op instead of a loop.
            usableHeightPrevious = currentUsableHeight;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int currenteUsableHeight;
        // With a cutout, the frame's bottom coordinate is used, which counts from the top of the
        // window. Without one, the frame's own height is used, and the caller adds the status bar
        // height to it.
        if (DisplayCutoutUtil.hasCutout(mChildOfContent.getContext(), mChildOfContent)) {
            currenteUsableHeight = r.bottom;
        } else {
            currenteUsableHeight = (r.bottom - r.top);
        }
        return currenteUsableHeight;
    }
}
