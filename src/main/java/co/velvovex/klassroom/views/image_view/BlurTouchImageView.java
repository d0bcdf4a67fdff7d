/*
 * A custom image view that lets the user drag out a rectangle over a bitmap and blurs that region
 * when the finger lifts, keeping the blur in the working image. setBitmap must be called before
 * the first measure pass, because onMeasure calls resizeBitmap, which scales the working bitmap to
 * fit the view and sets the layout size. onTouchEvent records the drag corners, and onDraw uses
 * them to draw either a yellow selection rectangle (finger down) or the RenderScript blur (finger
 * up). revertBitmap restores the untouched copy. The RenderScript objects are created in init,
 * destroyed on detach and recreated on attach.
 */
package co.velvovex.klassroom.views.image_view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import co.velvovex.klassroom.util.AppUtil;

public class BlurTouchImageView extends AppCompatImageView {

    private static final int BLUR_RADIUS = 25;
    private static final int BLUR_SIDE = 300;

    private int measuredWidth;
    private int measuredHeight;

    private RenderScript mBlurScript = null;
    private ScriptIntrinsicBlur mIntrinsicScript = null;

    private Bitmap mBitmap = null;
    private Bitmap mBitmapOrg = null;
    private Bitmap mBlurredBitmap = null;

    /**
     * A value of -1 means no selection, because onDraw only acts when the start coordinates are
     * above 0.
     */
    private float mStartX = -1;
    private float mStartY = -1;
    private float mEndX = -1;
    private float mEndY = -1;

    private boolean bResized = false;
    private boolean bActionDown = false;

    public BlurTouchImageView(Context context) {

        super(context);
        init();
    }

    public BlurTouchImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public BlurTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The intrinsic blur works on U8_4 elements, which matches the ARGB_8888 bitmaps that onDraw
     * creates.
     */
    private void init() {

        mBlurScript = RenderScript.create(getContext());
        mIntrinsicScript = ScriptIntrinsicBlur.create(mBlurScript, Element.U8_4(mBlurScript));
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (mBlurScript == null) {

            mBlurScript = RenderScript.create(getContext());
            mIntrinsicScript = ScriptIntrinsicBlur.create(mBlurScript, Element.U8_4(mBlurScript));
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (mBlurScript != null) {

            // Both scripts are released and nulled so that onAttachedToWindow knows to build them
            // again if the view is reattached.
            mIntrinsicScript.destroy();
            mBlurScript.destroy();
            mIntrinsicScript = null;
            mBlurScript = null;
        }
    }

    public void setBitmap(Bitmap bmp) {

        // Two copies are kept: mBitmap is rescaled and overwritten by each blur, while mBitmapOrg
        // stays unchanged as the source for revertBitmap.
        this.mBitmap = Bitmap.createBitmap(bmp);
        this.mBitmapOrg = Bitmap.createBitmap(bmp);
    }

    public Bitmap getBitmap() {

        return mBitmap;
    }

    public void revertBitmap() {

        mBitmap = Bitmap.createBitmap(mBitmapOrg);
        mBlurredBitmap = null;
        // Zeroing the start point fails onDraw's "> 0" test, so no earlier selection is blurred
        // again after the revert.
        mStartX = 0;
        mStartY = 0;
        invalidate();
        // Clearing the flag lets resizeBitmap rescale the restored full-size copy to the last
        // measured size.
        bResized = false;
        resizeBitmap();
    }

    public void resizeBitmap() {

        if (!bResized) {

            // The bitmap is fitted inside the measured box while keeping its aspect ratio. For
            // example, a 1200x800 bitmap (ratio 1.5) in a 600x600 view (ratio 1.0) takes the first
            // branch and becomes 600x400.
            float ratio = (float)mBitmap.getWidth() / (float)mBitmap.getHeight();
            int width = 0;
            int height = 0;

            if (ratio >= (float)MeasureSpec.getSize(measuredWidth) / (float)MeasureSpec.getSize(measuredHeight)) {

                width = MeasureSpec.getSize(measuredWidth);
                height = (int)(width / ratio);
            }
            else {

                height = MeasureSpec.getSize(measuredHeight);
                width = (int)(height * ratio);
            }

            mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, false);
            bResized = true;
            // The cast requires the view's parent to be a LinearLayout. The view is then sized to
            // exactly the scaled bitmap, so touch coordinates match bitmap pixels.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The size is captured only until the first resize, so later measure passes caused by
        // setLayoutParams do not rescale again.
        if (!bResized) {

            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            resizeBitmap();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                mStartX = event.getX();
                mStartY = event.getY();

                // The start point is clamped to the bitmap's right and bottom edges so the blur
                // region does not begin outside the image.
                if (mBitmap.getWidth() < mStartX)
                    mStartX = mBitmap.getWidth();
                if (mBitmap.getHeight() < mStartY)
                    mStartY = mBitmap.getHeight();

                bActionDown = true;
                break;
            case MotionEvent.ACTION_MOVE:

                // Move events are not clamped; they only redraw the live selection rectangle.
                mEndX = event.getX();
                mEndY = event.getY();

                invalidate();
                break;
            case MotionEvent.ACTION_UP:

                mEndX = event.getX();
                mEndY = event.getY();

                if (mBitmap.getWidth() < mEndX)
                    mEndX = mBitmap.getWidth();
                if (mBitmap.getHeight() < mEndY)
                    mEndY = mBitmap.getHeight();

                bActionDown = false;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:

                mEndX = event.getX();
                mEndY = event.getY();

                if (mBitmap.getWidth() < mEndX)
                    mEndX = mBitmap.getWidth();
                if (mBitmap.getHeight() < mEndY)
                    mEndY = mBitmap.getHeight();

                bActionDown = false;
                invalidate();
                break;
        }

        // Returning true keeps this view receiving the move and up events of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawBitmap(mBitmap, 0, 0, null);

        // Both sides of the selection must be more than 10 pixels, so taps and thin drags draw
        // nothing extra.
        if (mStartX > 0 && mStartY > 0 && Math.abs(mStartX - mEndX) > 10 && Math.abs(mStartY - mEndY) > 10) {

            // The blurred bitmap is exactly the size of the selection. For example, start (50,40)
            // and end (250,140) give a 200x100 bitmap placed at X=50, Y=40.
            mBlurredBitmap = Bitmap.createBitmap((int)Math.abs(mEndX - mStartX), (int)Math.abs(mEndY - mStartY), Bitmap.Config.ARGB_8888);

            float X = mStartX < mEndX ? mStartX : mEndX;
            float Y = mStartY < mEndY ? mStartY : mEndY;
            if (X < 0) X = 0;
            if (Y < 0) Y = 0;

            if (!bActionDown) {

                // The input runs from the selection's top-left corner to the bitmap's edges. The
                // blur writes only as many cells as the smaller output allocation holds, so only
                // the selected area ends up in mBlurredBitmap.
                Bitmap sourceBitmap = Bitmap.createBitmap(mBitmap, (int)X, (int)Y, (int)(mBitmap.getWidth() - X), (int)(mBitmap.getHeight() - Y));
                Allocation blurInput = Allocation.createFromBitmap(mBlurScript, sourceBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation blurOutput = Allocation.createFromBitmap(mBlurScript, mBlurredBitmap);

                mIntrinsicScript.setRadius(BLUR_RADIUS);
                mIntrinsicScript.setInput(blurInput);
                mIntrinsicScript.forEach(blurOutput);
                blurOutput.copyTo(mBlurredBitmap);

                canvas.drawBitmap(mBlurredBitmap, (int)X, (int)Y, null);
                // The blur is baked into a new working bitmap, so later selections build on
                // earlier ones.
                mBitmap = overlay(mBitmap, mBlurredBitmap, (int)X, (int)Y);

                blurInput.destroy();
                blurOutput.destroy();
                // Resetting the start point means each released gesture is blurred only once, not
                // on every later redraw.
                mStartX = 0;
                mStartY = 0;
            }
            else {

                drawRect(canvas, X, Y, X + Math.abs(mEndX - mStartX), Y + Math.abs(mEndY - mStartY));
            }
        }
    }

    // Draws the blurred part over a copy of the bitmap
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int X, int Y) {

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, X, Y, null);

        return bmOverlay;
    }

    // Draws the selection rectangle over the bitmap
    public void drawRect(Canvas canvas, float x1, float y1, float x2, float y2) {

        // The whole bitmap is drawn again before the outline, and the stroke is 2 density units
        // wide. getContext() must be an Activity for the cast to succeed.
        canvas.drawBitmap(mBitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(AppUtil.getDensity((Activity)getContext()) * 2);

        canvas.drawRect(x1, y1, x2, y2, paint);
    }
}
