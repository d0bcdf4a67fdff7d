/*
 * Static helpers for book content: they resolve media URLs, fill a template placeholder, read and
 * write the book's title and subtitle through bind URIs, read JSON strings with JSON null treated
 * as absent, and compute layout numbers for an element inside its grid cell. The geometry methods
 * share one rule: the margin is the layer's cell spacing taken as a percent of the grid's full
 * width, and it is subtracted from both the position width and height before any ratio, scale or
 * translation is derived.
 */
package co.velvovex.klassroom.sdk.klassbook;

import android.net.Uri;

import co.velvovex.klassroom.model.KRScale;
import co.velvovex.klassroom.model.KRTransform;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRPositionSettings;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONObject;

public class KRBookUtil {

    /**
     * Returns null for a missing URL or the literal text "null". String.valueOf turns a missing
     * scheme into the text "null", so such URLs fall to the default branch and come back as the
     * parsed URI's string form.
     */
    public static String resolveUrl(String url, String root) {
        if (url == null || url.equalsIgnoreCase("null")) {
            return null;
        }

        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        switch (String.valueOf(uri.getScheme())) {
            case "data":
                return url;
            // A context URL is made relative to root: a path starting with three slashes has them
            // dropped, and any other path is appended as is.
            case "context":
                return root + (path.indexOf("///") == 0 ? path.substring(3) : path);
            default:
                return  uri.toString();
        }
    }

    /**
     * Prefers media and falls back to template, with null or "null" counting as absent; null is
     * returned only when both are absent. The theme name comes through the element's layer and
     * page runtime, so that chain must be non-null.
     */
    public static String evaluateTemplateImage(String media, String template, KRElement.ElementRuntime runtime) {
        if ((media == null || media.equalsIgnoreCase("null")) && (template == null || template.equalsIgnoreCase("null"))) {
            return null;
        }

        String source = media == null || media.equalsIgnoreCase("null") ? template : media;
        source = source.replace("${page.theme.name}", runtime.layerRuntime.pageRuntime.theme.getName());

        return source;
    }

    /**
     * Only bind URIs are looked up; an absent media value or any other scheme yields template
     * unchanged. The path loses a leading "///", or else just its first character, so
     * "/book.title" becomes "book.title".
     */
    public static String evaluateBinding(String media, String template, KRElement.ElementRuntime runtime, KRBook book) {
        if (media == null || media.equalsIgnoreCase("null")) {
            return template;
        }

        Uri uri = Uri.parse(media);
        String path = uri.getPath();
        switch (String.valueOf(uri.getScheme())) {
            case "bind":
                return getProperty(path.indexOf("///") == 0 ? path.substring(3) : path.substring(1), runtime, book);
            default:
                return template;
        }
    }

    /**
     * Needs at least two dotted parts, and only book.title and book.subtitle are known:
     * "book.title" gives book.getTitle(), while "book", "book.author" or "page.title" give null.
     */
    private static String getProperty(String path, KRElement.ElementRuntime runtime, KRBook book) {
        String[] attrs = path.split("\\.");
        if (attrs.length > 1) {
            switch (attrs[0]) {
                case "book":
                    switch (attrs[1]) {
                        case "subtitle":
                            return book.getSubTitle();
                        case "title":
                            return book.getTitle();
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Write counterpart of evaluateBinding: a bind URI stores value on the book and returns
     * setProperty's result, which is always null; any other input returns value and leaves the
     * book untouched.
     */
    public static String setEvaluateBinding(String media, String value, KRBook book) {
        if (media == null || media.equalsIgnoreCase("null")) {
            return value;
        }

        Uri uri = Uri.parse(media);
        String path = uri.getPath();
        switch (String.valueOf(uri.getScheme())) {
            case "bind":
                return setProperty(book, path.indexOf("///") == 0 ? path.substring(3) : path.substring(1), value);
            default:
                return value;
        }
    }

    /**
     * Same path rules as getProperty; an unknown path changes nothing.
     */
    private static String setProperty(KRBook book, String path, String value) {
        String[] attrs = path.split("\\.");
        if (attrs.length > 1) {
            switch (attrs[0]) {
                case "book":
                    switch (attrs[1]) {
                        case "subtitle":
                            book.setSubTitle(value);
                            break;
                        case "title":
                            book.setTitle(value);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * JSONObject.isNull is true for a missing key and for an explicit JSON null, so both give null
     * here rather than the text "null".
     */
    public static String optString(JSONObject object, String param) {
        if (object.isNull(param))
            return null;
        return object.optString(param, null);
    }
    public static String optString(JSONObject object, String param, String def) {
        if (object.isNull(param))
            return def;
        return object.optString(param, def);
    }

    /**
     * Maps a book-space offset onto a target width: 50 / 200 * 1000 = 250. DECIMAL128 keeps
     * non-terminating quotients such as 1/3 from throwing; a zero bookWidth still throws
     * ArithmeticException.
     */
    public static BigDecimal getRelativelyTranslateX(BigDecimal tX, BigDecimal bookWidth, int width) {
        return tX.divide(bookWidth, MathContext.DECIMAL128).multiply(new BigDecimal(width));
    }

    public static BigDecimal getRelativelyTranslateY(BigDecimal tY, BigDecimal bookHeight, int height) {
        return tY.divide(bookHeight, MathContext.DECIMAL128).multiply(new BigDecimal(height));
    }

    /**
     * Scaled inner width over scaled inner height, inverted when the media is rotated. Example:
     * full width 1000 and spacing 2 give margin 20, so a 320 by 220 position becomes 300 by 200,
     * and scale 1 gives 1.5, or 0.666... when rotated.
     */
    public static BigDecimal calculateOriginalRatio(KRLayer layer, KRElement element) {
        BigDecimal bookWidth = layer.getGridSetup().getFullWidth();
        BigDecimal margin = BigDecimal.valueOf((layer.getGridSetup().getCellSpacing().doubleValue() * bookWidth.doubleValue()) / 100);

        //Mascar de tamaño contraido + margenes
        BigDecimal positionWidth = BigDecimal.valueOf(element.getPositionSettings().getPositionWidth() - margin.doubleValue());
        BigDecimal positionHeight = BigDecimal.valueOf(element.getPositionSettings().getPositionHeight() - margin.doubleValue());

        BigDecimal sizeX = positionWidth.multiply(element.getTransformSettings().getScaleX());
        BigDecimal sizeY = positionHeight.multiply(element.getTransformSettings().getScaleY());

        BigDecimal ratio = BigDecimal.ZERO;

        if (!element.getTransformSettings().isMediaRotated()) {
            ratio = sizeX.divide(sizeY, MathContext.DECIMAL128);
        } else {
            ratio = sizeY.divide(sizeX, MathContext.DECIMAL128);
        }

        return ratio;
    }

    /**
     * Same computation with the rotation test reversed, so identical inputs give the reciprocal of
     * calculateOriginalRatio.
     */
    public static BigDecimal calculateRatioForRotatedImage(KRLayer layer, KRElement element) {
        BigDecimal bookWidth = layer.getGridSetup().getFullWidth();
        BigDecimal margin = BigDecimal.valueOf((layer.getGridSetup().getCellSpacing().doubleValue() * bookWidth.doubleValue()) / 100);

        //Mascar de tamaño contraido + margenes
        BigDecimal positionWidth = BigDecimal.valueOf(element.getPositionSettings().getPositionWidth() - margin.doubleValue());
        BigDecimal positionHeight = BigDecimal.valueOf(element.getPositionSettings().getPositionHeight() - margin.doubleValue());

        BigDecimal sizeX = positionWidth.multiply(element.getTransformSettings().getScaleX());
        BigDecimal sizeY = positionHeight.multiply(element.getTransformSettings().getScaleY());

        BigDecimal ratio = BigDecimal.ZERO;

        if (element.getTransformSettings().isMediaRotated()) {
            ratio = sizeX.divide(sizeY, MathContext.DECIMAL128);
        } else {
            ratio = sizeY.divide(sizeX, MathContext.DECIMAL128);
        }

        return ratio;
    }

    /**
     * Without fill the scale is returned as given, the first translation pair stays 0 and the
     * second centers overflow on one axis. With fill both scales are multiplied by one factor
     * first, and scaled width is compared against the box height and scaled height against the box
     * width.
     */
    public static KRTransform calculateTransformSettings(boolean fill, BigDecimal scaleX, BigDecimal scaleY, KRPositionSettings positionSettings, KRLayer layer) {
        BigDecimal bookWidth = layer.getGridSetup().getFullWidth();
        BigDecimal margin = BigDecimal.valueOf((layer.getGridSetup().getCellSpacing().doubleValue() * bookWidth.doubleValue()) / 100);

        double tractX = 0;
        double tractY = 0;

        double transX = 0;
        double transY = 0;

        double positionWidth = positionSettings.getPositionWidth() - margin.doubleValue();
        double scaledWidth = new BigDecimal(positionWidth).multiply(scaleX).doubleValue();

        double positionHeight  = positionSettings.getPositionHeight() - margin.doubleValue();
        double scaledHeight = new BigDecimal(positionHeight).multiply(scaleY).doubleValue();

        // Example with a 300 by 200 inner box and scale 1: xRatio is -0.5 and yRatio 0.333, so the
        // factor is 300 / 200 = 1.5; the new size 450 by 300 gives a first pair of (-75, 75), and
        // since 450 exceeds the box height the second pair is (-75, -50).
        if (fill) {
            boolean swapItems = scaledWidth >= positionHeight && scaledHeight >= positionWidth;
            //one side is greater
            double xRatio = (positionHeight - scaledWidth) / positionHeight;
            double yRatio = (positionWidth - scaledHeight) / positionWidth;

            //Ratio deference between x/y
            BigDecimal ratio = new BigDecimal(1);
            // Either branch divides box height by scaled width when xRatio is larger, otherwise
            // box width by scaled height.
            if (swapItems) {
                //In case everything is reversed
                ratio = new BigDecimal(xRatio > yRatio ? positionHeight : positionWidth).divide(new BigDecimal(xRatio > yRatio ? scaledWidth : scaledHeight), MathContext.DECIMAL128); //Ratio when get boxSize from scaled * ratio
            } else {
                //In case everything is going in the same order
                ratio = new BigDecimal(xRatio > yRatio ? positionHeight : positionWidth).divide(new BigDecimal(xRatio > yRatio ? scaledWidth : scaledHeight), MathContext.DECIMAL128); //Ratio when get boxSize from scaled * ratio
            }

            scaleX = ratio.multiply(scaleX);
            scaleY = ratio.multiply(scaleY);

            //Recalculate with new scale
            scaledWidth = new BigDecimal(positionWidth).multiply(scaleX).doubleValue();
            scaledHeight = new BigDecimal(positionHeight).multiply(scaleY).doubleValue();

            //x and y axle translates
            transX = Math.abs(scaledWidth - scaledHeight) / 2;
            transY = Math.abs(scaledHeight - scaledWidth) / 2;

            //Negate the translate along the larger dimension
            if (scaledWidth > scaledHeight) {
                transX = -transX;
            }
            // A tie counts as not wider, so equal sizes negate transY, which is then 0 anyway.
            if (!(scaledWidth > scaledHeight)) {
                transY = -transY;
            }

            //Shift further when the scaled size overflows the box
            if (scaledHeight > positionWidth) {
                // Height overflow is tested first, so when both sides overflow only X gets the
                // extra half-overflow shift.
                tractX = new BigDecimal(-(scaledHeight - positionWidth) / 2).add(new BigDecimal(transX)).doubleValue();
                tractY = transY;
            } else if (scaledWidth > positionHeight) {
                tractX = transX;
                tractY = new BigDecimal(-(scaledWidth - positionHeight) / 2).add(new BigDecimal(transY)).doubleValue();
            } else {
                tractX = transX;
                tractY = transY;
            }
        } else {
            // Only one axis shifts, by half its overflow: a 300 wide box at scale 1.2 gives 360
            // and tractX 30. Width is tested first, and no overflow leaves both at 0.
            if (scaledWidth > positionWidth) {
                tractX = (scaledWidth - positionWidth) / 2;
            } else if (scaledHeight > positionHeight) {
                tractY = (scaledHeight - positionHeight) / 2;
            }
        }

        return new KRTransform(transX, transY, scaleX, scaleY, tractX, tractY);
    }

    /**
     * With fill the box height is divided by the ratio and the box width multiplied by it; without
     * fill the reverse. Width is tested first, so at most one axis differs from 1. Example, 300 by
     * 200 box, ratio 1.5: fill gives 133.3 by 450, so the result is (1, 2.25); without fill, 300
     * by 200 gives (1, 1).
     */
    public static KRScale calculateOriginalScale(boolean fill, double ratio, KRPositionSettings positionSettings, KRLayer layer) {
        BigDecimal bookWidth = layer.getGridSetup().getFullWidth();
        BigDecimal margin = BigDecimal.valueOf((layer.getGridSetup().getCellSpacing().doubleValue() * bookWidth.doubleValue()) / 100);

        double originalScaleX = 1;
        double originalScaleY = 1;

        double positionWidth = positionSettings.getPositionWidth() - margin.doubleValue();
        double positionHeight  = positionSettings.getPositionHeight() - margin.doubleValue();
        double scaledWidth = 1;
        double scaledHeight = 1;

        if (fill) {
            scaledWidth = (positionHeight / ratio);
            scaledHeight = (positionWidth * ratio);
        } else {
            scaledWidth = (positionHeight * ratio);
            scaledHeight = (positionWidth / ratio);
        }


        if (scaledWidth >= positionWidth) {
            originalScaleX = scaledWidth / positionWidth;
            originalScaleY = 1;
        } else if (scaledHeight >= positionHeight) {
            originalScaleX = 1;
            originalScaleY = scaledHeight / positionHeight;
        }

        return new KRScale(originalScaleX, originalScaleY);
    }
}
