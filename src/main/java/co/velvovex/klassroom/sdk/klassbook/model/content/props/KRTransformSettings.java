/*
 * Holds a layer's media transform (origin, rotation, translation, scale, area and a scale
 * multiplier) as nullable BigDecimals and moves it between JSON, a layout computed from aspect
 * ratios, and runtime units. Unset fields stay null. The getters return 0 for origin, rotation,
 * translation and area, and 1 for the scales and the multiplier, while toJson writes only the
 * fields that are set. The ratio constructors compute a scale and offset that fit or fill a grid
 * frame, build and toJson carry stored values, and getRuntime turns the stored translation into
 * layer units. For media turned 90 or 270 degrees, recalculateForAndroid and recalculateForWeb
 * switch between two scale conventions, and the isCalculatedForAndroid flag records which one the
 * fields hold.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.props;

import co.velvovex.klassroom.model.KRScale;
import co.velvovex.klassroom.model.KRTransform;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONException;
import org.json.JSONObject;

public class KRTransformSettings {
    /**
     * Null means unset: the getters supply a default and toJson omits the key, so null and an
     * explicit default differ only in the serialized output.
     */
    private BigDecimal originX = null;
    private BigDecimal originY = null;
    private BigDecimal rotate = null;
    private BigDecimal mediaRotate = null;
    private BigDecimal translateX = null;
    private BigDecimal translateY = null;
    private BigDecimal scaleX = null;
    private BigDecimal scaleY = null;
    /**
     * build fills these from the JSON scaleX and scaleY keys, and toJson never writes them, so
     * after a round trip they equal the scale that was saved.
     */
    private BigDecimal originalScaleX = null;
    private BigDecimal originalScaleY = null;
    private BigDecimal areaWidth = null;
    private BigDecimal areaHeight = null;
    private BigDecimal scaleMultiplier = null;

    /**
     * This is a non-static inner class, so an instance can only exist alongside an outer instance.
     * getRuntime fills every field and points transformSettings back at the source settings.
     */
    public class TransformRuntime {
        public KRTransformSettings transformSettings;
        public BigDecimal scaleX;
        public BigDecimal scaleY;
        public BigDecimal translateX;
        public BigDecimal translateY;
        public BigDecimal rotate;
        public BigDecimal mediaRotate;
        public BigDecimal scaleMultiplier;
    }

    public KRTransformSettings() {

    }

    /**
     * Set to true by the ratio constructors and recalculateForAndroid, and to false by
     * recalculateForWeb. It starts false for the no-argument and JSON constructors and is never
     * serialized.
     */
    private boolean isCalculatedForAndroid = false;

    /**
     * Copies every field, including the flag and the original scales. BigDecimal is immutable, so
     * sharing the references is enough.
     */
    public KRTransformSettings(KRTransformSettings transform) {
        mediaRotate = transform.mediaRotate;
        rotate = transform.rotate;
        translateX = transform.translateX;
        translateY = transform.translateY;
        scaleX = transform.scaleX;
        scaleY = transform.scaleY;
        originX = transform.originX;
        originY = transform.originY;
        areaWidth = transform.areaWidth;
        areaHeight = transform.areaHeight;
        isCalculatedForAndroid = transform.isCalculatedForAndroid;
        originalScaleX = transform.originalScaleX;
        originalScaleY = transform.originalScaleY;
        scaleMultiplier = transform.scaleMultiplier;
    }

    /**
     * Every field starts null, so keys missing from json keep their getter defaults.
     */
    public KRTransformSettings(JSONObject json) {
        build(json);
    }

    public KRTransformSettings(double mediaRatio, KRPositionSettings frame, BigDecimal[] maxRotatedScale,KRGridSetup gridSetup) {
        // Defaults to the non-cropped (fill) layout.
        this(mediaRatio, frame, maxRotatedScale, gridSetup,false);
    }

    /**
     * The Android flag is set first, so it stays true even when the non-cropped branch returns
     * early. Cell spacing is treated as a percent of the full grid width and subtracted from both
     * frame sides. Every offset ends up multiplied by the usable height boundsH.
     */
    public KRTransformSettings(double mediaRatio, KRPositionSettings frame, BigDecimal[] maxRotatedScale,KRGridSetup gridSetup, boolean croppedMode) {
        setCalculatedForAndroid(true);
        BigDecimal full = gridSetup.getFullWidth();
        BigDecimal spacingSize = new BigDecimal((gridSetup.getCellSpacing().doubleValue() * full.doubleValue() ) / 100);
        double boundsW = (frame.getPositionWidth() - spacingSize.doubleValue());
        double boundsH = (frame.getPositionHeight() - spacingSize.doubleValue());

        double scaleX = 1;
        double scaleY = 1;
        double translateX = 0;
        double translateY = 0;

        if (croppedMode) {
            //croped
            double boundsRatio = boundsW / boundsH;
            // Cropped mode fits the whole media inside the bounds and centers it. Example: bounds
            // ratio 1 and media ratio 2 give scaleY 0.5 and min_ty 0.25. The clamp to [0, 0.5]
            // keeps 0.25, so the media sits a quarter of boundsH from the top.
            if (mediaRatio >= boundsRatio) {
                scaleY = boundsRatio / mediaRatio;
                double min_ty = -(scaleY / 2 - 0.5);
                translateY = Math.min(Math.max(0., min_ty), 1 - scaleY);
                translateY *= boundsH;
            } else {
                // For narrower media, bounds ratio 2 and media ratio 1 give scaleX 0.5 and max_tx
                // 0.5. The clamp against translateX 1 keeps 0.5, and 0.5 times boundsH is a
                // quarter of boundsW, which centers the media.
                scaleX = mediaRatio / boundsRatio;
                double max_tx = -((mediaRatio - boundsRatio) / 2);
                translateX = -(mediaRatio - boundsRatio);
                translateX = Math.min(Math.max(0., max_tx), translateX);
                translateX *= boundsH;
            }
            this.scaleX = new BigDecimal(scaleX);
            this.scaleY = new BigDecimal(scaleY);
            this.translateX = new BigDecimal(translateX);
            this.translateY = new BigDecimal(translateY);

        } else {
            // diff only serves as a zero test. When the array is null or its entries sum to zero,
            // centered offsets are used. Otherwise entries 0 and 2 drive the horizontal case and
            // entries 3 and 1 the vertical case, so the array then needs at least three or four
            // entries respectively.
            BigDecimal diff = BigDecimal.ZERO;
            if (maxRotatedScale != null) {
                for (BigDecimal sc : maxRotatedScale) {
                    diff = diff.add(sc);
                }
            }

            // can't calculate this
            if (frame.getPositionWidth() == 0 || frame.getPositionHeight() == 0 || mediaRatio == 0) {
                // Returning here leaves scale, translate and scaleMultiplier null, so the getters
                // report identity values while the Android flag is already true.
                return;
            }

            double boundsRatio;
            // Fill mode scales the media up along the axis where it overflows the bounds.
            if (mediaRatio >= (boundsRatio = boundsW / boundsH)) {
                scaleX = mediaRatio / boundsRatio;
                // min with 0 keeps the offset from pushing the media's left edge into the frame,
                // and the later max with the full overflow keeps it from moving past the far edge.
                // Example with zero diff: bounds ratio 1 and media ratio 2 give scaleX 2 and
                // max_tx -0.5. translateX starts at -1 and the max keeps -0.5, an offset of minus
                // half of boundsH that centers the overflow.
                double max_tx = Math.min(0., -((diff == null || diff.doubleValue() == 0 ? mediaRatio / 2. : (maxRotatedScale[0].doubleValue() + maxRotatedScale[2].doubleValue()) / 2. * mediaRatio) - boundsRatio / 2.));
                translateX = -(mediaRatio - boundsRatio);
                translateX = Math.max(max_tx, translateX);
                translateX *= boundsH;
            } else if (boundsRatio > mediaRatio) {
                // In the taller case, bounds ratio 2 and media ratio 1 give scaleY 2 and max_ty
                // -0.5. The lower bound 1 - scaleY is -1, so translateY becomes -0.5 times
                // boundsH.
                scaleY = boundsRatio / mediaRatio;
                double max_ty = Math.min(0., -((diff == null || diff.doubleValue() == 0 ? scaleY / 2. : (maxRotatedScale[3].doubleValue() + maxRotatedScale[1].doubleValue()) / 2. * scaleY) - 0.5));
                translateY = Math.max(max_ty, 1 - scaleY);
                translateY *= boundsH;
            }

            this.scaleX = new BigDecimal(scaleX);
            this.scaleY = new BigDecimal(scaleY);
            this.translateX = new BigDecimal(translateX);
            this.translateY = new BigDecimal(translateY);


            // Only this branch sets the multiplier. Cropped mode leaves it null, which reads as 1.
            this.scaleMultiplier = BigDecimal.ONE;
        }
    }

    public BigDecimal getOriginX() {
        // When unset, each call returns a fresh zero rather than a shared constant.
        return originX == null ? new BigDecimal(0) : originX;
    }

    public void setOriginX(BigDecimal originX) {
        this.originX = originX;
    }

    public BigDecimal getOriginY() {
        return originY == null ? new BigDecimal(0) : originY;
    }

    public void setOriginY(BigDecimal originY) {
        this.originY = originY;
    }

    public BigDecimal getRotate() {
        return rotate == null ? new BigDecimal(0) : rotate;
    }

    public BigDecimal getMediaRotate() {
        return mediaRotate == null ? new BigDecimal(0) : mediaRotate;
    }

    public void setRotate(BigDecimal rotate) {
        this.rotate = rotate;
    }

    public void setMediaRotate(BigDecimal mediaRotate) {
        this.mediaRotate = mediaRotate;
    }

    public BigDecimal getTranslateX() {
        return translateX == null ? new BigDecimal(0) : translateX;
    }

    public void setTranslateX(BigDecimal translateX) {
        this.translateX = translateX;
    }

    public BigDecimal getTranslateY() {
        return translateY == null ? new BigDecimal(0) : translateY;
    }

    public void setTranslateY(BigDecimal translateY) {
        this.translateY = translateY;
    }

    public BigDecimal getScaleX() {
        return scaleX == null ? new BigDecimal(1) : scaleX;
    }

    public void setScaleX(BigDecimal scaleX) {
        this.scaleX = scaleX;
    }

    public BigDecimal getScaleY() {
        return scaleY == null ? new BigDecimal(1) : scaleY;
    }

    public void setScaleY(BigDecimal scaleY) {
        this.scaleY = scaleY;
    }

    public BigDecimal getAreaWidth() {
        return areaWidth == null ? new BigDecimal(0) : areaWidth;
    }

    public void setAreaWidth(BigDecimal areaWidth) {
        this.areaWidth = areaWidth;
    }

    public BigDecimal getAreaHeight() {
        return areaHeight == null ? new BigDecimal(0) : areaHeight;
    }

    public void setAreaHeight(BigDecimal areaHeight) {
        this.areaHeight = areaHeight;
    }

    /**
     * Only keys that are present and not JSON null are applied, and other fields keep their
     * current values, so build can also merge into an existing object. Values are read as strings,
     * so numeric and string JSON values both parse, and the optString defaults are never reached
     * after the isNull test.
     */
    public void build(JSONObject json) {
        if(json == null){
            return;
        }
        // An unparsable value throws NumberFormatException, which is caught here. Fields assigned
        // before it keep their new values, and the remaining keys are skipped.
        try {
            if(!json.isNull("originX")){
                setOriginX(new BigDecimal(json.optString("originX", "0")));
            }

            if(!json.isNull("originY")){
                setOriginY(new BigDecimal(json.optString("originY","0")));
            }

            if(!json.isNull("rotate")){
                setRotate(new BigDecimal(json.optString("rotate", "0")));
            }

            if(!json.isNull("mediaRotate")){
                setMediaRotate(new BigDecimal(json.optString("mediaRotate", "0")));
            }


            if(!json.isNull("translateX")){
                setTranslateX(new BigDecimal(json.optString("translateX", "0")));
            }

            if(!json.isNull("translateY")){
                setTranslateY(new BigDecimal(json.optString("translateY", "0")));
            }

            if(!json.isNull("scaleX")){
                setScaleX(new BigDecimal(json.optString("scaleX","1")));
            }

            if(!json.isNull("scaleY")){
                setScaleY(new BigDecimal(json.optString("scaleY", "1")));
            }

            // The JSON scale is also kept as the original scale, apart from scaleX and scaleY,
            // which the recalculate methods change.
            if(!json.isNull("scaleX")){
                setOriginalScaleX(new BigDecimal(json.optString("scaleX","1")));
            }

            if(!json.isNull("scaleY")){
                setOriginalScaleY(new BigDecimal(json.optString("scaleY", "1")));
            }

            if(!json.isNull("areaWidth")){
                setAreaWidth(new BigDecimal(json.optString("areaWidth", "0")));
            }

            if(!json.isNull("areaHeight")){
                setAreaHeight(new BigDecimal(json.optString("areaHeight", "0")));
            }

            if(!json.isNull("scaleMultiplier")){
                setScaleMultiplier(new BigDecimal(json.optString("scaleMultiplier", "1")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each translation is multiplied by the runtime inner size and divided by the grid's maximum
     * span. Example: translateX 3, innerWidth 600 and maxSpanX 12 give 150. A maximum span of zero
     * makes divide throw ArithmeticException.
     */
    public TransformRuntime getRuntime(KRLayer layer, KRLayer.LayerRuntime runtime){
        TransformRuntime transformRuntime = new TransformRuntime();
        transformRuntime.transformSettings = this;

        BigDecimal tx = getTranslateX();
        BigDecimal ty = getTranslateY();

        transformRuntime.translateX = tx.multiply(runtime.innerWidth).divide(new BigDecimal(layer.getGridSetup().getMaxSpanX()), MathContext.DECIMAL128);
        transformRuntime.translateY = ty.multiply(runtime.innerHeight).divide(new BigDecimal(layer.getGridSetup().getMaxSpanY()), MathContext.DECIMAL128);

        transformRuntime.rotate = getRotate();
        transformRuntime.mediaRotate = getMediaRotate();
        // A stored scale of zero, including 0.00, is replaced by 1 because compareTo ignores
        // scale. Negative scales pass through unchanged.
        transformRuntime.scaleX = getScaleX().compareTo(new BigDecimal(0)) == 0 ? new BigDecimal(1) : getScaleX();
        transformRuntime.scaleY = getScaleY().compareTo(new BigDecimal(0)) == 0 ? new BigDecimal(1) : getScaleY();
        transformRuntime.scaleMultiplier = getScaleMultiplier();

        return transformRuntime;
    }

    public BigDecimal getScaleMultiplier() {
        return scaleMultiplier == null ? new BigDecimal(1) : scaleMultiplier;
    }

    public void setScaleMultiplier(BigDecimal scaleMultiplier) {
        this.scaleMultiplier = scaleMultiplier;
    }

    /**
     * This is the inverse of recalculateForAndroid, dividing where that one multiplies and adding
     * where it subtracts. It only runs for media rotated by 90 or 270. It goes through the
     * getters, so unset fields count as their defaults. For
     * example, scaleFactor 2 halves scaleX and doubles scaleY.
     */
    public void recalculateForWeb(BigDecimal scaleFactor, KRLayer layer, KRPositionSettings pos){
        if(isMediaRotated()){
            setCalculatedForAndroid(false);
            // A scaleFactor of zero throws ArithmeticException here, and quotients that do not
            // terminate are rounded to 34 digits.
            scaleX = getScaleX().divide(scaleFactor, MathContext.DECIMAL128);
            scaleY = getScaleY().multiply(scaleFactor, MathContext.DECIMAL128);
            // The offset is recomputed, not stored, so translation returns to its earlier value
            // only when pos, layer, scaleFactor and the multiplier match the earlier
            // recalculateForAndroid call.
            KRScale scale = KRBookUtil.calculateOriginalScale(true, scaleFactor.doubleValue(), pos, layer);
            KRTransform tr1 = KRBookUtil.calculateTransformSettings(true, BigDecimal.valueOf(scale.getX()), BigDecimal.valueOf(scale.getY()), pos, layer);
            BigDecimal _tx = getTranslateX();
            BigDecimal _ty = getTranslateY();
            translateX = _tx.add(BigDecimal.valueOf(tr1.getBaseT().getX() * getScaleMultiplier().floatValue()));
            translateY = _ty.add(BigDecimal.valueOf(tr1.getBaseT().getY() * getScaleMultiplier().floatValue()));
        }
    }

    /**
     * compareTo ignores scale, so 90.00 counts as rotated, but angles such as -90 or 450 do not.
     */
    public boolean isMediaRotated(){
        return getMediaRotate().compareTo(new BigDecimal(90)) == 0 || getMediaRotate().compareTo(new BigDecimal(270)) == 0;
    }

    /**
     * Scales scaleX up and scaleY down by scaleFactor, then moves translation back by the base
     * offset from KRBookUtil times the multiplier. Example: scaleFactor 2 turns scales 1 and 1
     * into 2 and 0.5. The flag is set but never checked, so a second call applies the change
     * again.
     */
    public void recalculateForAndroid(BigDecimal scaleFactor, double tx, double ty, KRLayer.LayerRuntime runtime, KRLayer layer, KRPositionSettings pos){
        if(isMediaRotated()){
            setCalculatedForAndroid(true);
            scaleX = getScaleX().multiply(scaleFactor, MathContext.DECIMAL128);
            scaleY = getScaleY().divide(scaleFactor, MathContext.DECIMAL128);
            KRScale scale = KRBookUtil.calculateOriginalScale(true, scaleFactor.doubleValue(), pos, layer);
            KRTransform tr1 = KRBookUtil.calculateTransformSettings(true, BigDecimal.valueOf(scale.getX()), BigDecimal.valueOf(scale.getY()), pos, layer);
            // These values come through the getters but are written to the fields, so unset scale
            // and translate become explicit values that toJson writes afterwards.
            BigDecimal _tx = getTranslateX();
            BigDecimal _ty = getTranslateY();
            translateX = _tx.subtract(BigDecimal.valueOf(tr1.getBaseT().getX() * getScaleMultiplier().floatValue()));
            translateY = _ty.subtract(BigDecimal.valueOf(tr1.getBaseT().getY() * getScaleMultiplier().floatValue()));
        }
    }


    public BigDecimal getOriginalScaleX() {
        return originalScaleX == null ? new BigDecimal(1) : originalScaleX;
    }

    public void setOriginalScaleX(BigDecimal originalScaleX) {
        this.originalScaleX = originalScaleX;
    }

    public BigDecimal getOriginalScaleY() {
        return originalScaleY == null ? new BigDecimal(1) : originalScaleY;
    }

    public void setOriginalScaleY(BigDecimal originalScaleY) {
        this.originalScaleY = originalScaleY;
    }

    public boolean isCalculatedForAndroid() {
        return isCalculatedForAndroid;
    }

    public void setCalculatedForAndroid(boolean calculatedForAndroid) {
        isCalculatedForAndroid = calculatedForAndroid;
    }

    /**
     * Writes each set field as its BigDecimal string, which build parses back. The original scales
     * and the Android flag are left out, so build restores the original scales from scaleX and
     * scaleY.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();

        try {
            if(originX != null) {
                object.put("originX", originX.toString());
            }

            if(originY != null) {
                object.put("originY", originY.toString());
            }

            if(rotate != null) {
                object.put("rotate", rotate.toString());
            }

            if(mediaRotate != null){
                object.put("mediaRotate", mediaRotate.toString());
            }

            if(translateX != null){
                object.put("translateX", translateX.toString());
            }

            if(translateY != null){
                object.put("translateY", translateY.toString());
            }

            if(scaleX != null){
                object.put("scaleX", scaleX.toString());
            }

            if(scaleY != null){
                object.put("scaleY", scaleY.toString());
            }

            if(areaWidth != null){
                object.put("areaWidth", areaWidth.toString());
            }

            if(areaHeight != null){
                object.put("areaHeight", areaHeight.toString());
            }

            if(scaleMultiplier != null){
                object.put("scaleMultiplier", scaleMultiplier.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }


}
