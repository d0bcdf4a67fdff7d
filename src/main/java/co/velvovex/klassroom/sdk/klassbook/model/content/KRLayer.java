/*
 * Models one layer of a page: an id, a type, frozen and grid-visible flags, an optional grid setup
 * and an ordered list of elements. Copying makes new elements, and for image elements whose
 * transform was calculated for Android, it also recalculates the transform for web. build and
 * toJson move the layer to and from JSON. getRuntime turns the grid margins, the page setup and
 * the page runtime into a LayerRuntime, which KRElement.getRuntime then reads for each element.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRLayerType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRGridSetup;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRMarginSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRPageSetup;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer details
 */
public class KRLayer {
    private String layerID;
    private KRLayerType type;

    private boolean isFrozen;
    private boolean isGridVisible;
    private KRGridSetup gridSetup;
    private ArrayList<KRElement> elements = new ArrayList<>();

    public KRLayer() {
    }

    /**
     * The source must not be null. Elements keep their order and are copied through KRElement's
     * copy constructor.
     */
    public KRLayer(KRLayer layer) {
        this.isFrozen = layer.isFrozen;
        this.isGridVisible = layer.isGridVisible;
        this.layerID = layer.layerID;
        this.type = layer.type;
        this.gridSetup = new KRGridSetup(layer.gridSetup);

        for (KRElement e : layer.elements) {
            KRElement newE = new KRElement(e);

            if (newE.getType() == KRElementType.IMAGE) {
                // An image element with a transform calculated for Android is recalculated using
                // the source layer and the copied position settings. Its media must be a non-null
                // KRImageComponent for the cast and the ratio call to succeed.
                if (newE.getTransformSettings() != null && newE.getTransformSettings().isCalculatedForAndroid()) {
                    // recalculate for web
                    newE.getTransformSettings().recalculateForWeb(((KRImageComponent)newE.getMedia()).getOriginalRatio(), layer, newE.getPositionSettings());
                }
            }

            this.elements.add(newE);
        }
    }

    public KRLayer(JSONObject json) {
        build(json);
    }

    public String getLayerID() {
        return layerID;
    }

    public void setLayerID(String layerID) {
        this.layerID = layerID;
    }

    public KRLayerType getType() {
        return type;
    }

    public void setType(KRLayerType type) {
        this.type = type;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }

    public boolean isGridVisible() {
        return isGridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        isGridVisible = gridVisible;
    }

    public KRGridSetup getGridSetup() {
        return gridSetup;
    }

    public void setGridSetup(KRGridSetup gridSetup) {
        this.gridSetup = gridSetup;
    }

    public ArrayList<KRElement> getElements() {
        return elements;
    }

    public void setElements(ArrayList<KRElement> elements) {
        this.elements = elements;
    }

    /**
     * gridSetup keeps its previous value when the key is absent. Elements are cleared first, so a
     * rebuild replaces them. Each element catches its own errors inside KRElement.build. A missing
     * or unknown layer type leaves the type null. Any other failure here skips everything after
     * it, including clearing the elements.
     */
    public void build(JSONObject json) {
        try {
            setLayerID(KRBookUtil.optString(json, "layerID"));
            setFrozen(json.optBoolean("isFrozen", false));
            setGridVisible(json.optBoolean("isGridVisible", false));
            KRLayerType layerType = null;
            try {
                layerType = KRLayerType.valueOf(json.optString("type"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            setType(layerType);
            if (json.has("gridSetup")) {
                setGridSetup(new KRGridSetup(json.getJSONObject("gridSetup")));
            }
            // elements
            elements.clear();
            if (json.has("elements")) {
                // A value that is not an array makes this cast throw. The list has already been
                // cleared, so it stays empty.
                JSONArray elementsJSONArray = (JSONArray) json.get("elements");
                if (elementsJSONArray != null) {
                    for (int i = 0; i < elementsJSONArray.length(); i++) {
                        // An entry that is not an object reaches KRElement as null, and that
                        // element is still added to the list.
                        KRElement element = new KRElement(elementsJSONArray.optJSONObject(i));
                        elements.add(element);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the page setup from the page, or from the book's default page setup when the page has
     * none. The book content is taken from getContent, or from getPreview when that is null. The
     * page setup that results and its paper type must be non-null.
     */
    public LayerRuntime getRuntime(int index, KRBook book, KRBook.BookRuntime bookRuntime, KRPage page, KRPage.PageRuntime pageRuntime) {
        LayerRuntime layerRuntime = new LayerRuntime();
        layerRuntime.index = index;

        KRBookContent content = book.getContent() == null ? book.getPreview() : book.getContent();
        KRPageSetup pageSetup = page.getPageSetup() == null ? content.getDefaultPageSetup() : page.getPageSetup();

        layerRuntime.pageRuntime = pageRuntime;

        // margin
        KRMarginSettings margin = new KRMarginSettings();
        if (getGridSetup() != null) {
            margin = getGridSetup().getMarginSettings();
        }
        layerRuntime.watermarkUrl = null;
        layerRuntime.unitMeasurement = pageSetup.getPaperType().getUnitMeasurement();
        // Margins are percentages of the page's inner size, as the width and height formulas below
        // show.
        layerRuntime.top = margin.getMarginTop();
        layerRuntime.right = margin.getMarginRight();
        layerRuntime.bottom = margin.getMarginBottom();
        layerRuntime.left = margin.getMarginLeft();

        // grid settings
        if (gridSetup != null)
            layerRuntime.cellSpacingSize = gridSetup.getCellSpacing().multiply(BigDecimal.valueOf(pageSetup.getPaperType().getUnitSize()));
        // Just above, cellSpacingSize is set only with a grid setup, as the cell spacing times the
        // paper unit size, for example 2 × 5 = 10. Without a grid setup it stays null, and
        // KRElement.getRuntime needs it non-null.
        layerRuntime.cellSpacingMeasurement = pageSetup.getPaperType().getUnitMeasurement();
        // Inner width is page width × (100 − left − right) / 100. For example, width 200 with
        // margins of 10 and 10 gives 200 × 80 / 100 = 160.
        layerRuntime.innerWidth = pageRuntime.inner.width.multiply(new BigDecimal(100).subtract(margin.getMarginLeft()).subtract(margin.getMarginRight())).divide(new BigDecimal(100), MathContext.DECIMAL128);
        // The height divides before it multiplies: height × ((100 − top − bottom) / 100). For
        // example, 300 with margins of 5 and 5 gives 300 × 0.9 = 270.
        layerRuntime.innerHeight = pageRuntime.inner.height.multiply(new BigDecimal(100).subtract(margin.getMarginTop()).subtract(margin.getMarginBottom()).divide(new BigDecimal(100), MathContext.DECIMAL128));

        // Shares the page runtime's inner object instead of copying it.
        layerRuntime.outer = pageRuntime.inner;

        return layerRuntime;
    }

    /**
     * A plain public holder filled in by getRuntime. It is a non-static inner class, so each
     * instance keeps a reference to its KRLayer.
     */
    public class LayerRuntime {
        public int index;
        public KRPage.PageRuntime pageRuntime;
        public KRPage.KRSizePaddings outer;
        public BigDecimal innerWidth;
        public BigDecimal innerHeight;
        public BigDecimal cellSpacingSize;
        public String cellSpacingMeasurement;
        public BigDecimal top;
        public BigDecimal right;
        public BigDecimal bottom;
        public BigDecimal left;
        public String unitMeasurement;
        public String watermarkUrl;
    }

    /**
     * A null grid setup is passed as null, which org.json treats as removing the "gridSetup" key.
     * Elements are written in list order.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("layerID", layerID);
            json.put("isFrozen", isFrozen);
            json.put("isGridVisible", isGridVisible);
            json.put("type", type);
            if (gridSetup != null) {
                json.put("gridSetup", gridSetup.toJson());
            } else {
                json.put("gridSetup", null);
            }
            JSONArray elementsJSONArray = new JSONArray();
            for (KRElement element : elements) {
                JSONObject elementJSON = element.toJson();
                elementsJSONArray.put(elementJSON);
            }
            json.put("elements", elementsJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
