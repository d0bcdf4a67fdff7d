/*
 * Builds a new view on each getView call: an ImageView filling a FrameLayout, with an optional
 * caption laid over its bottom edge. The frame and the image view then go to the base class's
 * bindEventAndShow, and the frame is returned.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.util.MetricsHelper;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * Slide of the media gallery: the picture over the whole slide and its description in white on a
 * dark band at the bottom, shown only when there is one.
 */
public class KRSliderView extends BaseSliderView {

    public KRSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        FrameLayout slide = new FrameLayout(getContext());
        ImageView image = new ImageView(getContext());
        slide.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String description = getDescription();
        // A null or empty description adds no band, so the picture stays uncovered.
        if (description != null && !description.isEmpty()) {
            TextView text = new TextView(getContext());
            text.setText(description);
            text.setTextColor(Color.WHITE);
            // Alpha 128 of 255 makes the band about half-transparent black.
            text.setBackgroundColor(Color.argb(128, 0, 0, 0));
            int padding = MetricsHelper.dpToPx(8);
            text.setPadding(padding, padding, padding, padding);
            // Bottom gravity with wrap height makes the band only as tall as the text plus its 8
            // dp padding, along the slide's lower edge.
            slide.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        bindEventAndShow(slide, image);
        return slide;
    }
}
