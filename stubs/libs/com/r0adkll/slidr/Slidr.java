// Stand-in for the Slidr library (com.r0adkll:slidr, not served here): lets the user slide an activity's screen
// away to the right. The content is moved into a panel that follows a horizontal drag, with a scrim behind it
// fading from the start to the end alpha; a release past a third of the width, or faster than the velocity
// threshold, slides it away and calls onSlideClosed: the activity is finished when that returns false, else the
// content is put back in place.
package com.r0adkll.slidr;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.r0adkll.slidr.model.SlidrConfig;

/**
 * Moves the window's content into a panel that a horizontal drag slides away to the right. Unlike
 * the library, attach returns nothing here, while the library's attach returns a SlidrInterface
 * for locking and unlocking the slide. Only a slide to the right is handled, while the library can
 * also slide in other directions.
 */
public class Slidr {
    public static void attach(Activity activity, SlidrConfig config) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeViewAt(0);
        SliderPanel panel = new SliderPanel(activity, content, config);
        decor.addView(panel, 0);
    }

    private static class SliderPanel extends FrameLayout {
        private final Activity activity;
        private final View content;
        private final SlidrConfig config;
        private final ViewDragHelper dragHelper;
        private float shown = 1;

        SliderPanel(Activity activity, View content, SlidrConfig config) {
            super(activity);
            this.activity = activity;
            this.content = content;
            this.config = config;
            addView(content);
            setWillNotDraw(false);
            dragHelper = ViewDragHelper.create(this, config.sensitivity, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(@NonNull View child, int pointerId) {
                    return child == SliderPanel.this.content
                            && (!SliderPanel.this.config.edge || dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId));
                }

                @Override
                public int getViewHorizontalDragRange(@NonNull View child) {
                    return getWidth();
                }

                @Override
                public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                    return Math.max(0, Math.min(getWidth(), left));
                }

                @Override
                public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                    shown = getWidth() == 0 ? 1 : 1 - left / (float) getWidth();
                    invalidate();
                    if (SliderPanel.this.config.listener != null) {
                        SliderPanel.this.config.listener.onSlideChange(shown);
                    }
                }

                @Override
                public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                    // The distance needed to slide away is fixed here at a third of the width,
                    // while the library takes it from the config's distance threshold.
                    boolean away = xvel > SliderPanel.this.config.velocityThreshold || releasedChild.getLeft() > getWidth() / 3;
                    dragHelper.settleCapturedViewAt(away ? getWidth() : 0, releasedChild.getTop());
                    ViewCompat.postInvalidateOnAnimation(SliderPanel.this);
                }

                @Override
                public void onViewDragStateChanged(int state) {
                    SlidrConfig config = SliderPanel.this.config;
                    if (config.listener != null) {
                        config.listener.onSlideStateChanged(state);
                    }
                    if (state != ViewDragHelper.STATE_IDLE) {
                        return;
                    }
                    if (SliderPanel.this.content.getLeft() == 0) {
                        if (config.listener != null) {
                            config.listener.onSlideOpened();
                        }
                    } else if (config.listener == null || !config.listener.onSlideClosed()) {
                        SliderPanel.this.activity.finish();
                        SliderPanel.this.activity.overridePendingTransition(0, 0);
                    } else {
                        // the listener handled it (it may only have left an inner screen): the content comes back
                        SliderPanel.this.content.offsetLeftAndRight(-SliderPanel.this.content.getLeft());
                        shown = 1;
                        invalidate();
                    }
                }
            });
            if (config.edge) {
                dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return dragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            dragHelper.processTouchEvent(event);
            return true;
        }

        @Override
        public void computeScroll() {
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float alpha = config.scrimEndAlpha + shown * (config.scrimStartAlpha - config.scrimEndAlpha);
            int color = config.scrimColor;
            canvas.drawColor(Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
