/*
 * An abstract placeholder view for a blank component. setElement resolves the blank runtime from
 * the element's media and keeps the book context. It then builds a new view tree: a white outer
 * frame with the runtime opacity, an inner frame tinted by the background settings, and a centred
 * icon sized from the page's outer size. getView returns the outer frame, which is null until
 * setElement has run. Each later call builds fresh views.
 */
package co.velvovex.klassroom.views.klassbook.element;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRBlankComponent;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.klassbook.KRElementView;

import java.math.BigDecimal;

public abstract class KRElementContentBlankView implements KRElementContentView {
    private final Context context;
    protected KRBlankComponent.BlankRuntime runtime;
    FrameLayout frameLayout;
    KRColorImageView imageView;

    protected KRBook book;
    protected KRElement element;
    protected KRLayer layer;
    protected KRPage page;
    protected KRElement.ElementRuntime elementRuntime;
    protected KRBookOptions bookOptions;
    protected KRElementView krElementView;

    public KRElementContentBlankView(Context context) {
        this.context = context;
    }

    @Override
    public void setElement(KRBook book, KRPage page, KRLayer layer, KRElement element, KRElement.ElementRuntime elementRuntime, BigDecimal minScaleForViewIndexes, KRElementView krElementView, KRBookOptions bookOptions) {
        // The media runtime must be a BlankRuntime; any other runtime type throws
        // ClassCastException.
        this.runtime = (KRBlankComponent.BlankRuntime)element.getMedia().getRuntime(book, page, layer, element, elementRuntime);
        this.krElementView = krElementView;
        this.elementRuntime = elementRuntime;
        this.element = element;
        this.layer = layer;
        this.page = page;
        this.book = book;
        this.bookOptions = bookOptions;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single params object is shared by both frames, so the gravity set below applies to
        // both.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(linearLayoutParams);

        FrameLayout centerFrameLayout = new FrameLayout(context);
        centerFrameLayout.setLayoutParams(linearLayoutParams);

        imageView = new KRColorImageView(context);
        imageView.setId(View.generateViewId());

        layoutParams.gravity = Gravity.CENTER;
        linearLayoutParams.gravity = Gravity.CENTER;
        // The icon is 1.8% of the page's outer size times the scale. Example: outerWidth 1000 at
        // scale 1.5 gives 1000 × 0.018 × 1.5 = 27 px, and the int cast truncates any fraction.
        layoutParams.width = (int) (elementRuntime.layerRuntime.pageRuntime.outerWidth.floatValue() * 0.018 * minScaleForViewIndexes.floatValue());
        layoutParams.height = (int) (elementRuntime.layerRuntime.pageRuntime.outerHeight.floatValue() * 0.018 * minScaleForViewIndexes.floatValue());

        imageView.setLayoutParams(layoutParams);

        // A color of 0 counts as unset, so fully transparent black falls back to the default
        // translucent color.
        if (this.runtime.backgroundSettings != null && this.runtime.backgroundSettings.backgroundColor != 0) {
            centerFrameLayout.setBackgroundColor(this.runtime.backgroundSettings.backgroundColor);
        } else {
            centerFrameLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.krBlueTransperent));
        }

        frameLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        imageView.setImageResource(R.drawable.ic_medias_text);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Opacity is set on the outer frame, so it fades the white background, the tinted frame
        // and the icon together. The runtime's opacity must be non-null.
        frameLayout.setAlpha(this.runtime.opacity.floatValue());

        centerFrameLayout.addView(imageView);
        frameLayout.addView(centerFrameLayout);
    }

    @Override
    public View getView() {
        return frameLayout;
    }
}
