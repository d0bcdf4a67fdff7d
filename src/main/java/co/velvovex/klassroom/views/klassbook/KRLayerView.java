/*
 * Renders one layer of a book page. setLayer stores the book, page and layer models with their
 * runtime objects, then renderLayer asks the layer for its runtime. It places the layer's box with
 * four guidelines given as fractions of the page, and rebuilds one KREditableElementView per
 * element inside the layer content. The view also listens to KRBookManager events. When an element
 * is deleted from this same page and layer, it reloads the layer from the data manager service and
 * renders it again, replacing its element views.
 */
package co.velvovex.klassroom.views.klassbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRKlassbookEventListener;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.views.klassbook.element.editable.KREditableElementView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;

public class KRLayerView extends ConstraintLayout implements KRKlassbookEventListener {
    /**
     * Position of this layer within its page; it is passed to getRuntime and, through setLayer,
     * used for every element view.
     */
    private int index;
    private KRPage page;
    private KRPage.PageRuntime pageRuntime;
    private KRLayer layer;
    /**
     * Assigned only in renderLayer; onBookEvent compares its index and its page runtime's index
     * with the event data.
     */
    private KRLayer.LayerRuntime runtime;
    private KRBookOptions bookOptions;
    private KRBook book;
    private KRBook.BookRuntime bookRuntime;

    private RelativeLayout layerContent;

    /**
     * Bounds of the layer box inside the inflated layout; their percents come from the layer
     * runtime on every render.
     */
    private Guideline glLayerTop;
    private Guideline glLayerBottom;
    private Guideline glLayerLeft;
    private Guideline glLayerRight;

    public KRLayerView(Context context) {
        super(context);
        init(context, null);
    }

    public KRLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public KRLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    public void init(Context context, AttributeSet attributeSet) {
        // inflate XML layout
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // lookups below find them through the returned view.
        View view = layoutInflater.inflate(R.layout.view_book_layer, this);

        // Registration happens both here and in onAttachedToWindow, and each time the view is
        // removed before it is added again.
        KRBookManager.getInstance().removeEventListener(this);
        KRBookManager.getInstance().addEventListener(this);

        // bind view refs
        layerContent = view.findViewById(R.id.layerContent);

        glLayerTop = view.findViewById(R.id.glLayerTop);
        glLayerBottom = view.findViewById(R.id.glLayerBottom);
        glLayerLeft = view.findViewById(R.id.glLayerLeft);
        glLayerRight = view.findViewById(R.id.glLayerRight);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        KRBookManager.getInstance().removeEventListener(this);
        KRBookManager.getInstance().addEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach means a layer that is off screen no longer reloads itself on
        // element events.
        KRBookManager.getInstance().removeEventListener(this);
        super.onDetachedFromWindow();
    }


    /**
     * Every model and runtime is stored in fields before rendering, because renderLayer and later
     * onBookEvent read them from there; calling this again rebuilds the layer from scratch.
     */
    public void setLayer(KRBook book, KRBook.BookRuntime bookRuntime, KRPage page, KRPage.PageRuntime pageRuntime, KRLayer layer, int index, KRBookOptions bookOptions) {
        this.book = book;
        this.bookRuntime = bookRuntime;

        this.page = page;
        this.pageRuntime = pageRuntime;

        this.layer = layer;
        this.index = index;
        this.bookOptions = bookOptions;

        renderLayer();
    }

    private void renderLayer() {
        // The layer runtime is recomputed from the page runtime on each render, so sizes already
        // written into that page runtime by the page view feed into it.
        this.runtime = this.layer.getRuntime(this.index, this.book, this.bookRuntime, this.page, this.pageRuntime);

        BigDecimal verticalMargin = pageRuntime.outerHeight.subtract(runtime.innerHeight.divide(runtime.outer.height, MathContext.DECIMAL128).multiply(pageRuntime.outerHeight)).divide(new BigDecimal(2));
        BigDecimal horizontalMargin = pageRuntime.outerWidth.subtract(runtime.innerWidth.divide(runtime.outer.width, MathContext.DECIMAL128).multiply(pageRuntime.outerWidth)).divide(new BigDecimal(2));

        // set constraints
        glLayerTop.setGuidelinePercent(this.runtime.top.divide(new BigDecimal(100), MathContext.DECIMAL128).floatValue());
        // Layer insets are percentages of the page: top and left above map straight to a fraction,
        // while right and bottom are distances from the far edge and are taken from 100 first.
        // Example: top 10 gives 0.10 and right 15 gives 0.85.
        glLayerRight.setGuidelinePercent(new BigDecimal(100).subtract(this.runtime.right, MathContext.DECIMAL128).divide(new BigDecimal(100), MathContext.DECIMAL128).floatValue());
        glLayerBottom.setGuidelinePercent(new BigDecimal(100).subtract(this.runtime.bottom,MathContext.DECIMAL128).divide(new BigDecimal(100),MathContext.DECIMAL128).floatValue());
        glLayerLeft.setGuidelinePercent(this.runtime.left.divide(new BigDecimal(100),MathContext.DECIMAL128).floatValue());

        ArrayList<KRElement> elements = layer.getElements();

        // remove all elements from content
        if(layerContent.getChildCount() > 0) {
            // Every child was added by the loop below as a KREditableElementView, which keeps this
            // cast valid. Each one leaves edit mode and is unregistered from the manager before
            // the views are dropped, so removed element views stop handling book events.
            for(int i = 0; i<layerContent.getChildCount(); i++) {
                KREditableElementView elementView = (KREditableElementView) layerContent.getChildAt(i);
                elementView.onExitEditModeClicked();
                KRBookManager.getInstance().removeEventListener(elementView);
            }
        }

        layerContent.removeAllViews();

        // One element view per element in element order; i is both the element index handed to the
        // view and its child position, and each view gets a freshly generated id and the layer
        // content as its container.
        for(int i = 0; i < elements.size(); i++) {
            KREditableElementView elementView = new KREditableElementView(getContext());
            elementView.setId(View.generateViewId());
            elementView.setElement(this.book,this.bookRuntime, this.page, this.pageRuntime, this.layer, this.runtime, elements.get(i), i, layerContent, this.bookOptions);
            layerContent.addView(elementView, i);
        }
    }

    /**
     * Reacts only to element_deleted events whose data carries both layerIndex and pageIndex and
     * names this layer. The values are cast to int, so they must be boxed Integers. Example:
     * layerIndex 1 and pageIndex 3 re-render only the layer view whose runtime index is 1 on page
     * runtime index 3.
     */
    @Override
    public void onBookEvent(KRBookEvent event, HashMap<String, Object> data) {
        if (KRBookEvent.element_deleted == event) {

            if(data.containsKey("layerIndex") && data.containsKey("pageIndex")) {
                int layerIndex = (int) data.get("layerIndex");
                int pageIndex = (int) data.get("pageIndex");

                // runtime is assigned only in renderLayer, so this comparison depends on setLayer
                // having run first.
                if(layerIndex == this.runtime.index && pageIndex == this.runtime.pageRuntime.index) {

                    // Without options or a data manager service there is no source for the updated
                    // layer, and the view keeps its current elements.
                    if(
                            this.bookOptions != null &&
                                    (
                                        this.bookOptions.getDataManagerService() != null
                                    )
                    ) {
                        // rerender the layer
                        // fetch the new layer
                        this.layer = this.bookOptions.getDataManagerService().getKlassbook().getContent().getPages().get(pageIndex).getContent().getLayers().get(layerIndex);
                        // The stored layer is replaced by the service's copy at the same page and
                        // layer index before re-rendering, so the new element views reflect the
                        // service's current data.
                        renderLayer();
                    }

                }


            }
        }
    }
}
