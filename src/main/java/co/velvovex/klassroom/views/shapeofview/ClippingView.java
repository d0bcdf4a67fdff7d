/*
 * Clips its children to a rounded rectangle and strokes up to two borders over them, rebuilding
 * three paths from the canvas size on every dispatchDraw. Radii, widths and colors come from XML
 * attributes in setAttributes and can be changed later through setters, which call invalidate to
 * trigger a redraw. A non-zero uniform corner radius wins over the four per-corner radii. The
 * drawing order is clip, children, inner border, outer border. The clip stays in force for both
 * borders, so strokes never show outside the rounded shape.
 */
package co.velvovex.klassroom.views.shapeofview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.velvovex.klassroom.R;

/**
 * FrameLayout that clips its children to a rounded rectangle and can draw borders.
 *
 * - Corner radius (uniform or per corner)
 * - Inner border, optionally with a gradient
 * - Outer border
 */
public class ClippingView extends FrameLayout {

    public ClippingView(Context context) {
        super(context);
        setAttributes(null);
    }

    public ClippingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public ClippingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    /**
     * Clip outline, rebuilt from scratch on every draw.
     */
    Path mPath = new Path();

    /**
     * Uniform radius in pixels; when non-zero it replaces the four per-corner radii in all three
     * paths.
     */
    float mCornerRadius;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF borderRectF = new RectF();
    private final Path borderPath = new Path();
    private final Path borderOuterPath = new Path();

    /**
     * Replaced by a new gradient on each draw while gradientColors has two or more entries.
     */
    LinearGradient shader;

    private float topLeftRadius = 0f;
    private float bottomRightRadius = 0f;
    private float borderWidthPx = 0;
    private float borderOuterWidthPx = 0;
    private float bottomLeftRadius = 0f;
    private int borderColor = Color.WHITE;
    private int borderOuterColor = Color.WHITE;
    private float topRightRadius = 0f;
    /**
     * Empty by default, so the inner border uses borderColor until gradient colors are set.
     */
    private int[] gradientColors = new int[0];

    private void setAttributes(AttributeSet attrs) {
        // Hardware layer below API 24, software layer from 24 on.
        if (24 > Build.VERSION.SDK_INT) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
        else {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // attrs is null from the code-only constructor, and every read below then falls back to
        // its default.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClippingView);

        // Dimensions are read as whole pixels.
        mCornerRadius =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipCornerRadius, 0);

        // Defaults come from the field initializers, so an unset corner stays 0.
        topLeftRadius =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipTopLeftRadius, (int) topLeftRadius);
        topRightRadius =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipTopRightRadius, (int) topRightRadius);

        bottomLeftRadius =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipBottomLeftRadius, (int) bottomLeftRadius);

        bottomRightRadius =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipBottomRightRadius, (int) bottomRightRadius);

        borderColor = a.getColor(R.styleable.ClippingView_clipBorderColor, borderColor);
        // The outer border falls back to the inner border color
        borderOuterColor = a.getColor(R.styleable.ClippingView_clipBorderOuterColor, borderColor);

        borderWidthPx =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipBorderWidth, (int) borderWidthPx);

        // A width of 0 makes dispatchDraw skip the matching border entirely.
        borderOuterWidthPx =
                a.getDimensionPixelSize(R.styleable.ClippingView_clipBorderOuterWidth, (int) borderOuterWidthPx);


        a.recycle();

        // Strokes are centered on their path, which decides how much of each border survives the
        // clip.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderOuterPaint.setStyle(Paint.Style.STROKE);

        borderOuterPaint.setAntiAlias(true);
        borderPaint.setAntiAlias(true);

        borderPaint.setDither(true);
        borderOuterPaint.setDither(true);
    }

    public void setCornerRadiusDp(int dp) {
        mCornerRadius = dpToPx(dp);
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        int count = canvas.save();

        RectF rect = new RectF(0, 0, canvas.getWidth(),
                canvas.getHeight());

        // Inset by a quarter of the width: with an 8px border the path sits at 2px, the stroke
        // spans -2 to 6px, and along straight edges the clip leaves 6px visible.
        RectF borderRect = new RectF(borderWidthPx / 4, borderWidthPx / 4, canvas.getWidth() - borderWidthPx / 4,
                canvas.getHeight() - borderWidthPx / 4);

        // Same bounds as the clip, so only the inner half of the outer stroke shows: a 4px outer
        // border appears 2px wide along straight edges.
        RectF borderOuterRect = new RectF(0, 0, canvas.getWidth(),
                canvas.getHeight());

        mPath.reset();
        borderPath.reset();
        borderOuterPath.reset();

        // Holds pairs of x and y radii per corner in the order Path.addRoundRect expects:
        // top-left, top-right, bottom-right, bottom-left. Equal pairs give circular corners.
        float[] radius = new float[8];

        radius[0] = topLeftRadius;
        radius[1] = topLeftRadius;

        radius[2] = topRightRadius;
        radius[3] = topRightRadius;

        radius[4] = bottomRightRadius;
        radius[5] = bottomRightRadius;

        radius[6] = bottomLeftRadius;
        radius[7] = bottomLeftRadius;

        // Exact zero comparison: any non-zero uniform radius, however small, takes the second
        // branch.
        if (mCornerRadius == 0) {
            mPath.addRoundRect(rect, radius, Path.Direction.CW);

            borderPath.addRoundRect(borderRect, radius, Path.Direction.CW);
            borderOuterPath.addRoundRect(borderOuterRect, radius, Path.Direction.CW);
        }
        else {
            mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
            borderPath.addRoundRect(borderRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
            borderOuterPath.addRoundRect(borderOuterRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }

        mPath.close();
        borderPath.close();
        borderOuterPath.close();

        if (mPath != null) {
            // API 26 and later use the one-argument clipPath, which intersects; earlier releases
            // replace the clip with the path through Region.Op.REPLACE.
            if (Build.VERSION.SDK_INT >= 26) {
                canvas.clipPath(mPath);
            }
            else {
                //noinspection deprecation
                canvas.clipPath(mPath, Region.Op.REPLACE);
            }
        }

        // Children draw here, inside the clip; the borders below draw on top of them.
        super.dispatchDraw(canvas);

        if (borderWidthPx > 0f) {
            borderPaint.setStrokeWidth(borderWidthPx);

            // A gradient of two or more colors replaces the solid inner border color. It runs from
            // the top-left corner to (width, height/2) and is clamped beyond that point. With null
            // positions, LinearGradient needs at least two colors, so a single color is drawn
            // solid.
            if (gradientColors.length > 1) {
                shader = new LinearGradient(0, 0, canvas.getWidth(), canvas.getHeight() / 2, gradientColors, null, Shader.TileMode.CLAMP);

                borderPaint.setShader(shader);
            }
            else {
                borderPaint.setShader(null);
                borderPaint.setColor(gradientColors.length == 1 ? gradientColors[0] : borderColor);
            }

            canvas.drawPath(borderPath, borderPaint);
        }

        // The outer border is always solid borderOuterColor; the gradient never reaches it.
        if (borderOuterWidthPx > 0f) {
            borderOuterPaint.setStrokeWidth(borderOuterWidthPx);
            borderOuterPaint.setColor(borderOuterColor);

            canvas.drawPath(borderOuterPath, borderOuterPaint);
        }

        // Restores to the count saved at the start, removing the clip before anything else draws.
        canvas.restoreToCount(count);
    }

    public float getTopLeftRadius() {
        return topLeftRadius;
    }

    /**
     * Takes pixels; has no visible effect while mCornerRadius is non-zero.
     */
    public void setTopLeftRadius(float topLeftRadius) {
        this.topLeftRadius = topLeftRadius;
        invalidate();
    }

    /**
     * Converts with screen density, e.g. 12px at density 2 returns 6dp.
     */
    public float getTopLeftRadiusDp() {
        return pxToDp(getTopLeftRadius());
    }

    public void setTopLeftRadiusDp(final float topLeftRadiusDp) {
        setTopLeftRadius(dpToPx(topLeftRadiusDp));
    }

    public float getTopRightRadius() {
        return topRightRadius;
    }

    public void setTopRightRadius(float topRightRadius) {
        this.topRightRadius = topRightRadius;
        invalidate();
    }

    public float getTopRightRadiusDp() {
        return pxToDp(getTopRightRadius());
    }

    public void setTopRightRadiusDp(final float topRightRadiusDp) {
        setTopRightRadius(dpToPx(topRightRadiusDp));
    }

    public float getBottomRightRadius() {
        return bottomRightRadius;
    }

    public void setBottomRightRadius(float bottomRightRadius) {
        this.bottomRightRadius = bottomRightRadius;
        invalidate();
    }

    public float getBottomRightRadiusDp() {
        return pxToDp(getBottomRightRadius());
    }

    public void setBottomRightRadiusDp(final float bottomRightRadiusDp) {
        setBottomRightRadius(dpToPx(bottomRightRadiusDp));
    }

    public float getBottomLeftRadius() {
        return bottomLeftRadius;
    }

    public void setBottomLeftRadius(float bottomLeftRadius) {
        this.bottomLeftRadius = bottomLeftRadius;
        invalidate();
    }

    public float getBottomLeftRadiusDp() {
        return pxToDp(getBottomLeftRadius());
    }

    public void setBottomLeftRadiusDp(final float bottomLeftRadiusDp) {
        setBottomLeftRadius(dpToPx(bottomLeftRadiusDp));
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Used only while gradientColors is empty.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public float getBorderWidth() {
        return borderWidthPx;
    }

    public void setBorderWidth(final float borderWidthPx) {
        this.borderWidthPx = borderWidthPx;
        invalidate();
    }

    /**
     * Pixel width of the outer stroke; 0 hides it.
     */
    public void setBorderOuterWidth(final float borderOuterWidthPx) {
        this.borderOuterWidthPx = borderOuterWidthPx;
        invalidate();
    }

    public float getBorderWidthDp() {
        return pxToDp(getBorderWidth());
    }

    public void setBorderWidthDp(final float borderWidthDp) {
        setBorderWidth(dpToPx(borderWidthDp));
    }

    public void setBorderOuterWidthDp(final float borderOuterWidthDp) {
        setBorderOuterWidth(dpToPx(borderOuterWidthDp));
    }

    /**
     * Multiplies by display density without rounding, e.g. 10dp at density 2.75 gives 27.5px;
     * setCornerRadiusDp relies on this.
     */
    protected float dpToPx(final float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    protected float pxToDp(final float px) {
        return px / getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Applies to the inner border stroke. The array is stored as given, so later changes to it
     * appear on the next draw. A single color draws a solid border.
     */
    public void setGradientBorderOuterColor(int[] gradientColors) {
        this.gradientColors = gradientColors;

        // Asks for a layout pass and a redraw; the next dispatchDraw picks up the new colors.
        requestLayout();
        invalidate();
    }

    /**
     * A fresh empty array returns the inner border to borderColor.
     */
    public void clearGradientBorderOuterColor() {
        this.gradientColors = new int[0];

        requestLayout();
        invalidate();
    }

}
