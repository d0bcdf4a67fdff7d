/*
 * Models one item on a layer: edit and transform flags, a type, optional position, transform and
 * border settings, and a media component whose class follows the type. The copy constructor makes
 * new copies of each settings object and of the media, while clone copies only the references.
 * build reads JSON and picks the media class from the type, and toJson writes the same keys back.
 * getRuntime joins the layer's runtime with this element's settings, or defaults when they are
 * missing, into an ElementRuntime whose inner paddings come from cell spacing and border width.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRAbstractComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRAudioComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRBlankComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRTextComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRVideoComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBorderSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRPositionSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRTransformSettings;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Element details
 */
public class KRElement implements Cloneable {
    private String elementID;
    private boolean isEditable;
    private boolean isTransformable;
    private boolean isResizable;
    private boolean keepRatio;
    /**
     * Decides which component class build creates for the media.
     */
    private KRElementType type;

    private KRPositionSettings positionSettings;
    private KRTransformSettings transformSettings;
    private KRBorderSettings borderSettings;
    private KRAbstractComponent<?> media;

    public KRElement() {
    }

    /**
     * The source must not be null. Each settings object is copied only when present, and a null
     * one stays null in the copy.
     */
    public KRElement(KRElement e) {
        this.elementID = e.elementID;
        this.isEditable = e.isEditable;
        this.isTransformable = e.isTransformable;
        this.isResizable = e.isResizable;
        this.keepRatio = e.keepRatio;
        this.type = e.type;

        if (e.positionSettings != null) {
            this.positionSettings = new KRPositionSettings(e.positionSettings);
        }
        if (e.transformSettings != null) {
            this.transformSettings = new KRTransformSettings(e.transformSettings);
        }
        if (e.borderSettings != null) {
            this.borderSettings = new KRBorderSettings(e.borderSettings);
        }
        // Media is copied by its runtime class. Any media that matches none of these five checks
        // leaves the copy's media null, and a later matching check overwrites an earlier one.
        if (e.media instanceof KRImageComponent) {
            this.media = new KRImageComponent((KRImageComponent) e.media);
        }
        if (e.media instanceof KRBlankComponent) {
            this.media = new KRBlankComponent((KRBlankComponent) e.media);
        }
        if (e.media instanceof KRTextComponent) {
            this.media = new KRTextComponent((KRTextComponent) e.media);
        }
        if (e.media instanceof KRAudioComponent) {
            this.media = new KRAudioComponent((KRAudioComponent) e.media);
        }
        if (e.media instanceof KRVideoComponent) {
            this.media = new KRVideoComponent((KRVideoComponent) e.media);
        }
    }

    public KRElement(JSONObject json) {
        build(json);
    }

    public String getElementID() {
        return elementID;
    }

    public void setElementID(String elementID) {
        this.elementID = elementID;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public KRElementType getType() {
        return type;
    }

    public void setType(KRElementType type) {
        this.type = type;
    }

    public KRPositionSettings getPositionSettings() {
        return positionSettings;
    }

    public void setPositionSettings(KRPositionSettings positionSettings) {
        this.positionSettings = positionSettings;
    }

    public KRTransformSettings getTransformSettings() {
        return transformSettings;
    }

    public void setTransformSettings(KRTransformSettings transformSettings) {
        this.transformSettings = transformSettings;
    }

    public KRBorderSettings getBorderSettings() {
        return borderSettings;
    }

    public void setBorderSettings(KRBorderSettings borderSettings) {
        this.borderSettings = borderSettings;
    }

    public KRAbstractComponent getMedia() {
        return media;
    }

    public void setMedia(KRAbstractComponent media) {
        this.media = media;
    }

    /**
     * Missing flags read as false. A missing or unknown type makes valueOf throw, and the catch
     * below then skips every settings object and the media.
     */
    public void build(JSONObject json) {
        try {
            setElementID(KRBookUtil.optString(json, "elementID"));
            setEditable(json.optBoolean("isEditable", false));
            setTransformable(json.optBoolean("isTransformable", false));
            setResizable(json.optBoolean("isResizable", false));
            setKeepRatio(json.optBoolean("keepRatio", false));
            setType(KRElementType.valueOf(json.optString("type")));
            // Each settings object is replaced only when its key holds a JSON object; otherwise
            // the earlier value, null on a new element, is kept.
            if (json.has("positionSettings") && json.optJSONObject("positionSettings") != null) {
                setPositionSettings(new KRPositionSettings(json.optJSONObject("positionSettings")));
            }
            if (json.has("borderSettings") && json.optJSONObject("borderSettings") != null) {
                setBorderSettings(new KRBorderSettings(json.optJSONObject("borderSettings")));
            }
            if (json.has("transformSettings") && json.optJSONObject("transformSettings") != null) {
                setTransformSettings(new KRTransformSettings(json.optJSONObject("transformSettings")));
            }
            // type cannot be null here, since valueOf above either returned a constant or threw.
            // Any type outside these five cases leaves media unchanged, and a "media" value that
            // is not an object reaches the component constructor as null.
            if (json.has("media")) {
                switch (type) {
                    case BLANK:
                        setMedia(new KRBlankComponent(json.optJSONObject("media")));
                        break;
                    case IMAGE:
                        setMedia(new KRImageComponent(json.optJSONObject("media")));
                        break;
                    case VIDEO:
                        setMedia(new KRVideoComponent(json.optJSONObject("media")));
                        break;
                    case AUDIO:
                        setMedia(new KRAudioComponent(json.optJSONObject("media")));
                        break;
                    case TEXT:
                        setMedia(new KRTextComponent(json.optJSONObject("media")));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds this element's runtime from the layer's runtime. The index and layerRuntime are
     * stored, the three settings runtimes are derived, and equal inner paddings are computed.
     */
    public ElementRuntime getRuntime(int index, KRBook book, KRBook.BookRuntime bookRuntime, KRPage page, KRPage.PageRuntime pageRuntime, KRLayer layer, KRLayer.LayerRuntime layerRuntime) {

        ElementRuntime elementRuntime = new ElementRuntime();
        elementRuntime.index = index;
        elementRuntime.layerRuntime = layerRuntime;

        // build runtime position
        KRPositionSettings.PositionRuntime positionRuntime = null;
        // A missing settings object is replaced by a newly constructed default one, so position,
        // border and transform always come from some settings object's getRuntime.
        if (positionSettings != null) {
            positionRuntime = positionSettings.getRuntime(layer, layerRuntime);
        } else {
            positionRuntime = new KRPositionSettings().getRuntime(layer, layerRuntime);
        }
        // build runtime border
        KRBorderSettings.BorderRuntime borderRuntime = null;
        if (borderSettings != null) {
            borderRuntime = borderSettings.getRuntime(layer, layerRuntime, pageRuntime);
        } else {
            borderRuntime = new KRBorderSettings().getRuntime(layer, layerRuntime, pageRuntime);
        }
        // build runtime transform settings
        KRTransformSettings.TransformRuntime transformRuntime = null;
        if (transformSettings != null) {
            transformRuntime = transformSettings.getRuntime(layer, layerRuntime);
        } else {
            transformRuntime = new KRTransformSettings().getRuntime(layer, layerRuntime);
        }

        // compute the runtime inner size of element
        BigDecimal cellSpacingSize = layerRuntime.cellSpacingSize;
        String cellSpacingMeasurement = layerRuntime.cellSpacingMeasurement;
        BigDecimal borderWidth = borderRuntime.borderWidth;
        elementRuntime.cellSpacingMeasurement = cellSpacingMeasurement;

        elementRuntime.borderSettings = borderRuntime;
        elementRuntime.positionSettings = positionRuntime;
        elementRuntime.transformSettings = transformRuntime;
        // outer and positionSettings point to the same PositionRuntime object, so a change through
        // one field shows in the other.
        elementRuntime.outer = positionRuntime;
        // Padding is cellSpacing × (1 − borderWidth) / 2. For example, spacing 10 with border
        // width 0.2 gives 10 × 0.8 / 2 = 4. A border width of 1 gives 0, and a width above 1 gives
        // a negative padding.
        BigDecimal avgPadding = cellSpacingSize.multiply(new BigDecimal(1).subtract(borderWidth)).divide(new BigDecimal(2), MathContext.DECIMAL128);
        // The same value goes on all four sides.
        elementRuntime.inner.top = avgPadding;
        elementRuntime.inner.right = avgPadding;
        elementRuntime.inner.bottom = avgPadding;
        elementRuntime.inner.left = avgPadding;

        return elementRuntime;
    }

    /**
     * A plain public holder of computed values. It is a non-static inner class, so each instance
     * keeps a reference to the KRElement that created it.
     */
    public class ElementRuntime {
        public int index;
        public KRLayer.LayerRuntime layerRuntime;
        /**
         * Allocated up front so getRuntime can assign the four sides directly.
         */
        public KRPage.KRSizePaddings inner = new KRPage.KRSizePaddings();
        public KRPositionSettings.PositionRuntime positionSettings;
        public KRPositionSettings.PositionRuntime outer;
        public KRTransformSettings.TransformRuntime transformSettings;
        public KRBorderSettings.BorderRuntime borderSettings;
        public String cellSpacingMeasurement;

        public ElementRuntime() {
        }
    }

    /**
     * These three setters return this for chaining. setEditable returns nothing.
     */
    public KRElement setTransformable(boolean transformable) {
        isTransformable = transformable;
        return this;
    }

    public KRElement setResizable(boolean resizable) {
        isResizable = resizable;
        return this;
    }

    public KRElement setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
        return this;
    }

    /**
     * Nothing is validated on the way out. Each settings object or media that is null is passed as
     * null, which org.json treats as removing the key, and a later build then keeps the old value
     * for that field.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("elementID", elementID);
            json.put("isEditable", isEditable);
            json.put("keepRatio", keepRatio);
            json.put("isTransformable", isTransformable);
            json.put("isResizable", isResizable);
            json.put("type", type);
            if (positionSettings != null) {
                json.put("positionSettings", positionSettings.toJson());
            } else {
                json.put("positionSettings", null);
            }
            if (borderSettings != null) {
                json.put("borderSettings", borderSettings.toJson());
            } else {
                json.put("borderSettings", null);
            }
            if (transformSettings != null) {
                json.put("transformSettings", transformSettings.toJson());
            } else {
                json.put("transformSettings", null);
            }
            if (media != null) {
                json.put("media", media.toJson());
            } else {
                json.put("media", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Object.clone is shallow, so the clone shares its settings and media objects with this
     * element, unlike the copy constructor.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
