/*
 * Renders one book element inside a page view. setElement records the book, page and layer
 * runtimes and the element's index, then calls renderElement. renderElement chooses a content
 * renderer by element type and turns the element's page-space box into pixel layout params, using
 * the ratio of the page's outer size to its inner size. The content view is wrapped in a
 * RoundRectView that carries the scaled border and corner radius. updateElement then sizes,
 * rotates, translates and stacks that content from the transform settings. applyElementChanges
 * re-reads the runtime after an edit, reapplies layout and, unless told not to, sends the element
 * to the data manager service, which also receives the remove requests.
 */
package co.velvovex.klassroom.views.klassbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.model.KRScale;
import co.velvovex.klassroom.model.KRTransform;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.klassbook.element.KRElementContentView;
import co.velvovex.klassroom.views.klassbook.element.editable.KRElementEditableBlankView;
import co.velvovex.klassroom.views.klassbook.element.editable.KRElementEditableImageView;
import co.velvovex.klassroom.views.klassbook.element.editable.KRElementEditableTextView;
import co.velvovex.klassroom.views.shapeofview.RoundRectView;

import java.math.BigDecimal;
import java.math.MathContext;

public class KRElementView extends ConstraintLayout {
    public KRElement element;
    public KRBook book;
    private KRBook.BookRuntime bookRuntime;
    public KRLayer layer;
    private KRLayer.LayerRuntime layerRuntime;
    private KRPage page;
    private KRPage.PageRuntime pageRuntime;
    public KRElement.ElementRuntime runtime;
    public KRElementContentView elementView;
    public KRBookOptions bookOptions;
    public RelativeLayout elementContent;
    private String type;
    private int index;
    private KRIndexMap indexMap;
    public RelativeLayout.LayoutParams lp;
    public FrameLayout.LayoutParams layoutParamsOfElement;
    public RelativeLayout.LayoutParams roundRectLayoutParams;
    protected RoundRectView roundRectView;
    /**
     * Pixels per page unit on each axis; each renderElement call recomputes them from the page
     * runtime.
     */
    public BigDecimal scaleX;
    public BigDecimal scaleY;
    /**
     * The element's outer box in pixels. Width and height are scaled separately, by scaleX and
     * scaleY.
     */
    public BigDecimal scaledOuterWidth;
    public BigDecimal scaledOuterHeight;
    private double scaleMultiplier;
    public KRElementView(Context context) {
        super(context);
        init(context, null);
    }

    public KRElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_book_element, this);
        // Gives each instance a generated id that does not clash with resource ids, because
        // inflation alone leaves this view without one.
        setId(View.generateViewId());
        elementContent = findViewById(R.id.elementContent);
        indexMap = new KRIndexMap();
    }

    public void setElement(KRBook book, KRBook.BookRuntime bookRuntime, KRPage page, KRPage.PageRuntime pageRuntime, KRLayer layer, KRLayer.LayerRuntime layerRuntime, KRElement element, int index, RelativeLayout contnainer, KRBookOptions bookOptions) {
        this.book = book;
        this.bookRuntime = bookRuntime;
        this.page = page;
        this.pageRuntime = pageRuntime;
        this.layer = layer;
        this.layerRuntime = layerRuntime;
        this.element = element;
        type = element.getType().toString();
        this.index = index;
        this.bookOptions = bookOptions;
        runtime = element.getRuntime(index, book, bookRuntime, page, pageRuntime, layer, layerRuntime);
        // The book index is fixed at 0; the other three indices come from the runtimes and the
        // index passed in.
        indexMap.setBookIndex(0);
        indexMap.setPageIndex(pageRuntime.index);
        indexMap.setLayerIndex(layerRuntime.index);
        indexMap.setElementIndex(index);
        elementView = getRenderer(element.getType());
        renderElement();
    }

    public void renderElement() {
        elementView = getRenderer(element.getType());
        // Clears the previous frame and content first, so rendering again does not stack a second
        // content view on top of the old one.
        if (roundRectView != null) {
            roundRectView.removeAllViews();
        }
        if (elementContent != null) {
            elementContent.removeAllViews();
        }
        runtime = element.getRuntime(index, book, bookRuntime, page, pageRuntime, layer, layerRuntime);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // For example, outerWidth 1080 over inner width 720 gives scaleX 1.5. DECIMAL128 is needed
        // because BigDecimal.divide without a MathContext throws on a non-terminating quotient
        // such as 1000/3. A zero inner size still throws ArithmeticException.
        scaleX = pageRuntime.outerWidth.divide(pageRuntime.inner.width, MathContext.DECIMAL128);
        scaleY = pageRuntime.outerHeight.divide(pageRuntime.inner.height, MathContext.DECIMAL128);
        elementView.setElement(book, page, layer, element, runtime, scaleX, this, bookOptions);

        scaledOuterWidth = runtime.outer.width.multiply(scaleX);
        scaledOuterHeight = runtime.outer.height.multiply(scaleY);
        BigDecimal top = runtime.outer.top.multiply(scaleY);
        BigDecimal left = runtime.outer.left.multiply(scaleX);

        // When the element reaches or passes the page's bottom edge, the bottom margin becomes top
        // minus page height. For example, with top 500, scaledOuterHeight 200 and outerHeight 600, bottomMargin is
        // -100.
        if (top.add(scaledOuterHeight).compareTo(pageRuntime.outerHeight) >= 0) {
            lp.topMargin = top.intValue();
            lp.bottomMargin = top.subtract(pageRuntime.outerHeight).intValue();
        } else {
            lp.topMargin = top.intValue();
        }
        // The horizontal case follows the same rule. For example, left 900 plus width 300 against
        // outerWidth 1080 gives 1200 ≥ 1080, so rightMargin = 900 − 1080 = −180.
        if (left.add(scaledOuterWidth).compareTo(pageRuntime.outerWidth) >= 0) {
            lp.leftMargin = left.intValue();
            lp.rightMargin = left.subtract(pageRuntime.outerWidth).intValue();
        } else {
            lp.leftMargin = left.intValue();
        }
        // intValue truncates toward zero, so a scaled width of 149.7 becomes 149 pixels.
        lp.width = scaledOuterWidth.intValue();
        lp.height = scaledOuterHeight.intValue();
        // The frame is built and lp applied only when the renderer supplies a view. Otherwise
        // elementContent stays empty and this view keeps its earlier layout params.
        if (elementView.getView() != null) {
            roundRectView = new RoundRectView(this.getContext());
            layoutParamsOfElement = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            roundRectLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            BigDecimal innerTop = runtime.inner.top.multiply(scaleY);
            BigDecimal innerBottom = runtime.inner.bottom.multiply(scaleY);
            BigDecimal innerRight = runtime.inner.right.multiply(scaleX);
            BigDecimal innerLeft = runtime.inner.left.multiply(scaleX);
            // A negative inner top places the border outside the element box. Each margin then
            // moves out by half the border width and each size grows by the whole border width,
            // all scaled with scaleX. For example, border 4 at scale 1.5 subtracts 3 from every
            // margin and adds 6 to the width and the height. The rounded frame's own margins stay
            // 0 in this branch.
            if (runtime.inner.top.compareTo(new BigDecimal(0)) < 0) {
                lp.topMargin = new BigDecimal(lp.topMargin).subtract(runtime.borderSettings.borderWidth.divide(new BigDecimal(2), MathContext.DECIMAL128).multiply(scaleX)).intValue();
                lp.rightMargin = new BigDecimal(lp.rightMargin).subtract(runtime.borderSettings.borderWidth.divide(new BigDecimal(2), MathContext.DECIMAL128).multiply(scaleX)).intValue();
                lp.bottomMargin = new BigDecimal(lp.bottomMargin).subtract(runtime.borderSettings.borderWidth.divide(new BigDecimal(2), MathContext.DECIMAL128).multiply(scaleX)).intValue();
                lp.leftMargin = new BigDecimal(lp.leftMargin).subtract(runtime.borderSettings.borderWidth.divide(new BigDecimal(2), MathContext.DECIMAL128).multiply(scaleX)).intValue();
                lp.width = new BigDecimal(lp.width).add(runtime.borderSettings.borderWidth.multiply(scaleX)).intValue();
                lp.height = new BigDecimal(lp.height).add(runtime.borderSettings.borderWidth.multiply(scaleX)).intValue();
            } else {
                // Otherwise the element's inner insets, converted to pixels, become the margins of
                // the rounded frame inside elementContent.
                roundRectLayoutParams.topMargin = innerTop.intValue();
                roundRectLayoutParams.rightMargin = innerRight.intValue();
                roundRectLayoutParams.bottomMargin = innerBottom.intValue();
                roundRectLayoutParams.leftMargin = innerLeft.intValue();
            }

            if (runtime.borderSettings != null) {
                // The border width is converted to pixels with scaleX and drawn by the rounded
                // frame.
                BigDecimal roundRectBorderWidth = runtime.borderSettings.borderWidth.multiply(scaleX);
                this.roundRectView.setBorderWidth(roundRectBorderWidth.floatValue());
                this.roundRectView.setBorderColor(runtime.borderSettings.borderColor);
                // The corner radius is a percentage of the shorter final side. For width 300 and
                // height 200 with borderRadius 10, it is 200 × 10/100 = 20 px on all four corners.
                BigDecimal elementSize = new BigDecimal(Math.min(lp.width, lp.height));
                BigDecimal borderRadius = elementSize.multiply(runtime.borderSettings.borderRadius.divide(new BigDecimal(100), MathContext.DECIMAL128));
                this.roundRectView.setBottomLeftRadius(borderRadius.floatValue());
                this.roundRectView.setBottomRightRadius(borderRadius.floatValue());
                this.roundRectView.setTopLeftRadius(borderRadius.floatValue());
                this.roundRectView.setTopRightRadius(borderRadius.floatValue());
                this.roundRectView.setElevation(0);
                // Insets the content by the border width on every side, so it sits inside the
                // drawn border and not beneath it.
                layoutParamsOfElement.leftMargin = roundRectBorderWidth.intValue();
                layoutParamsOfElement.topMargin = roundRectBorderWidth.intValue();
                layoutParamsOfElement.bottomMargin = roundRectBorderWidth.intValue();
                layoutParamsOfElement.rightMargin = roundRectBorderWidth.intValue();
            }

            /** Recompute the original ratio and scale multiplier of rotated images **/
            if (element.getType() == KRElementType.IMAGE && element.getTransformSettings() != null && element.getTransformSettings().isMediaRotated()){
                ((KRImageComponent) element.getMedia()).setOriginalRatio(KRBookUtil.calculateOriginalRatio(layer, element));
            }
            // Recomputes the scale multiplier only while it is still exactly 1, the image is
            // rotated and its original ratio is non-zero. The new value is the current scaleX
            // divided by the X scale of the transform rebuilt from the original ratio; for
            // example, 1.8 / 1.2 gives 1.5. Once stored, a value other than 1 keeps this branch
            // from running again.
            if (element.getType() == KRElementType.IMAGE && ((KRImageComponent) element.getMedia()).getOriginalRatio().floatValue() != 0 && element.getTransformSettings() != null
                    && element.getTransformSettings().getScaleMultiplier().compareTo(BigDecimal.ONE) == 0 && element.getTransformSettings().isMediaRotated()){
                KRScale origScale = KRBookUtil.calculateOriginalScale(true, ((KRImageComponent)element.getMedia()).getOriginalRatio().floatValue(), element.getPositionSettings(), layer);
                KRTransform transformOriginal = KRBookUtil.calculateTransformSettings(true, BigDecimal.valueOf(origScale.getX()), BigDecimal.valueOf(origScale.getY()), element.getPositionSettings(), layer);
                double ratio = element.getTransformSettings().getScaleX().doubleValue() / transformOriginal.getScale().getX();
                BigDecimal scaleMultiplier = KRUtils.decimal(ratio, 2);
                element.getTransformSettings().setScaleMultiplier(scaleMultiplier);
            }

            // Guarded by isCalculatedForAndroid. The runtime is re-read afterwards, so
            // updateElement below works from the recalculated transform and not the stale one.
            if (element.getType() == KRElementType.IMAGE && element.getTransformSettings() != null && element.getTransformSettings().isMediaRotated() && element.getTransformSettings().isCalculatedForAndroid() == false) {
                element.getTransformSettings().recalculateForAndroid(((KRImageComponent)element.getMedia()).getOriginalRatio(), lp.width, lp.height, layerRuntime, layer, element.getPositionSettings());
                runtime = element.getRuntime(index, book, bookRuntime, page, pageRuntime, layer, layerRuntime);
            }

            // This must follow the setup of lp, roundRectLayoutParams and the border margins, because updateElement
            // subtracts all of them.
            updateElement();

            this.roundRectView.addView(elementView.getView());
            // Text content is made focusable and takes focus after every render.
            if (element.getType() == KRElementType.TEXT) {
                elementView.getView().setFocusable(true);
                elementView.getView().requestFocus();
            }
            // lp sizes this view inside its parent, while roundRectLayoutParams positions the rounded frame inside
            // elementContent.
            setLayoutParams(lp);
            this.elementContent.addView(this.roundRectView, roundRectLayoutParams);
        }
    }

    /**
     * The content size is the element box minus the inner insets and the border insets, multiplied
     * by the transform scale. For example, (200 - 20 - 4) × 1.5 = 264. lp, roundRectLayoutParams and
     * layoutParamsOfElement must already exist, so renderElement has to have built a frame first.
     */
    public void updateElement() {
        // With no runtime or no transform settings, nothing here changes, and the content keeps
        // the params built in renderElement.
        if (runtime != null && runtime.transformSettings != null) {
            layoutParamsOfElement.width = new BigDecimal(lp.width - (roundRectLayoutParams.leftMargin + roundRectLayoutParams.rightMargin) - (layoutParamsOfElement.leftMargin + layoutParamsOfElement.rightMargin)).multiply(runtime.transformSettings.scaleX).intValue();
            layoutParamsOfElement.height = new BigDecimal(lp.height - (roundRectLayoutParams.topMargin + roundRectLayoutParams.bottomMargin) - (layoutParamsOfElement.topMargin + layoutParamsOfElement.bottomMargin)).multiply(runtime.transformSettings.scaleY).intValue();

            // Rotation turns the whole element view, frame included. Translation moves only the
            // inner content, converted from page units to pixels with the same scales as the box.
            setRotation(runtime.transformSettings.rotate.floatValue());
            elementView.getView().setTranslationX(runtime.transformSettings.translateX.multiply(scaleX).floatValue());
            elementView.getView().setTranslationY(runtime.transformSettings.translateY.multiply(scaleY).floatValue());

            // The z-index is read as dp and converted to pixels for translationZ, which orders
            // this view among its siblings by elevation.
            setTranslationZ(MetricsHelper.dpToPx(runtime.positionSettings.zIndex.intValue()));
            elementView.getView().setLayoutParams(layoutParamsOfElement);
        }
    }

    public void applyElementChanges() {
        applyElementChanges(true);
    }

    /**
     * Passing false refreshes only the on-screen view and leaves the stored element alone.
     */
    public void applyElementChanges(boolean updateContent) {
        // Captured before the runtime is refreshed on the next line, so the element index comes
        // from the runtime as it was before this change.
        KRIndexMap elementIndex = getIndexMap();
        runtime = element.getRuntime(index, book, bookRuntime, page, pageRuntime, layer, layerRuntime);
        updateElement();
        if (null != elementView) {
            // The renderer gets the refreshed runtime but the scaleX from the last renderElement
            // call, because scaleX is not recomputed here.
            elementView.setElement(book, page, layer, element, runtime, scaleX, this, bookOptions);
        }
        if (updateContent) {
            if (element.getType() == KRElementType.IMAGE && element.getTransformSettings() != null &&
                    element.getTransformSettings().isMediaRotated()) {
                bookOptions.getDataManagerService().updateElement(elementIndex, element);
            } else {
                bookOptions.getDataManagerService().updateElement(elementIndex, element);
            }
        }
    }

    /**
     * BLANK and IMAGE get their own editable views. VIDEO, AUDIO, TEXT and any other type get the
     * editable text view.
     */
    private KRElementContentView getRenderer(KRElementType type) {
        switch (type) {
            case BLANK:
                return new KRElementEditableBlankView(getContext());
            case IMAGE:
                return new KRElementEditableImageView(getContext());
            case VIDEO:
                return new KRElementEditableTextView(getContext());
            case AUDIO:
                return new KRElementEditableTextView(getContext());
            case TEXT:
                return new KRElementEditableTextView(getContext());
        }
        return new KRElementEditableTextView(getContext());
    }

    public void removeElement() {
        // Shows a progress dialog with an empty message, then asks the data manager service to
        // remove the element at this view's page, layer and element indices.
        ProgressDlg.showProcess(getContext(),"");
        bookOptions.getDataManagerService().removeElement(getIndexMap(), true);
    }

    public void removeELementContent() {
        bookOptions.getDataManagerService().removeElementContent(getIndexMap(), true);
    }
    
    /**
     * Builds a new map on each call from the current runtimes, with the element index taken from
     * runtime.index rather than the stored index. The book index is not set, unlike the map filled
     * in setElement.
     */
    public KRIndexMap getIndexMap() {
        KRIndexMap indexMap = new KRIndexMap();
        indexMap.setPageIndex(pageRuntime.index);
        indexMap.setLayerIndex(layerRuntime.index);
        indexMap.setElementIndex(runtime.index);
        return indexMap;
    }
}
