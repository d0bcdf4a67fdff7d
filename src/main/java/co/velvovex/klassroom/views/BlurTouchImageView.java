package co.velvovex.klassroom.views;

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
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import co.velvovex.klassroom.util.AppUtil;

/**
 * Image view that blurs the area of its bitmap selected by touch.
 */
public class BlurTouchImageView extends AppCompatImageView {
    /**
     * It will declare a RenderScript object.
     */
    private RenderScript mBlurScript = null;

    /**
     * It will declare a ScriptIntrinsicBlur object.
     */
    private ScriptIntrinsicBlur mIntrinsicScript = null;

    /**
     * It is a bitmap to be processed.
     */
    private Bitmap mBitmap = null;
    private Bitmap mBitmapOrg = null;

    /**
     * It is a blurred bitmap.
     */
    private Bitmap mBlurredBitmap = null;

    /**
     * a x-coordinate where starts to blur.
     */
    private float mStartX = -1.f;

    /**
     * a y-coordinate where starts to blur.
     */
    private float mStartY = -1.f;

    /**
     * a x-coordinate where ends to blur.
     */
    private float mEndX = -1.f;

    /**
     * a y-coordinate where ends to blur.
     */
    private float mEndY = -1.f;

    /**
     * radius of blur
     */
    private static final int BLUR_RADIUS = 25;

    private static final int BLUR_SIDE = 300;

    private int measuredWidth;

    private int measuredHeight;

    private int scaledWidth;

    private int scaledHeight;

    private boolean bResized = false;

    private boolean bActionDown = false;

    /**
     * By using it, you can call a contstructor in java source code.
     * @param context   This is here for passing it to the super class.
     */
    public BlurTouchImageView(Context context) {
        super(context);
        // initialize
        init();
    }

    /**
     * It is a constructor to be called when inflating xml file.
     * @param context   This is here for passing it to the super class.
     * @param attrs It has all of attridutes of tag within xml file.
     */
    public BlurTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initialize
        init();
    }

    /**
     * It is a constructor to be called when inflating xml file.
     * @param context   This is here for passing it to the super class.
     * @param attrs It has all of attridutes of tag within xml file.
     * @param defStyleAttr  This is here for passing it to the super class.
     */
    public BlurTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initialize
        init();
    }

    /**
     * It will initialize a RenderScript and a ScriptIntrinsicBlur.
     */
    private void init() {
        // initialize a RenderScript and a ScriptIntrinsicBlur
        mBlurScript = RenderScript.create(getContext());
        mIntrinsicScript = ScriptIntrinsicBlur.create(
                mBlurScript, Element.U8_4(mBlurScript));

        // set ScaleType
        setScaleType(ScaleType.FIT_CENTER);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBlurScript == null) {
            mBlurScript = RenderScript.create(getContext());
            mIntrinsicScript = ScriptIntrinsicBlur.create(
                    mBlurScript, Element.U8_4(mBlurScript));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIntrinsicScript != null) {
            mIntrinsicScript.destroy();
            mIntrinsicScript = null;
        }
        if (mBlurScript != null) {
            mBlurScript.destroy();
            mBlurScript = null;
        }
    }

    /**
     * It will set a bitmap to be processed.
     * @param bitmap    the bitmap to be processed
     */
    public void setBitmap(Bitmap bitmap) {
        // set a bitmap
        mBitmap = Bitmap.createBitmap(bitmap);
        mBitmapOrg = Bitmap.createBitmap(bitmap);
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }

    public void revertBitmap(){
        mBitmap = Bitmap.createBitmap(mBitmapOrg);
        mBlurredBitmap = null;
        mStartX = 0.f;
        mStartY = 0.f;
        invalidate();
        bResized = false;
        resizeBitmap();
    }

    public void resizeBitmap(){
        if(!bResized){
            if((mBitmap.getHeight() > measuredHeight) || (mBitmap.getWidth() > measuredWidth)){
                if(((float) mBitmap.getHeight() / measuredHeight) > ((float) mBitmap.getWidth() / measuredWidth)){
                    scaledHeight = measuredHeight;
                    scaledWidth = ( measuredHeight * mBitmap.getWidth() ) / mBitmap.getHeight();
                }
                else{
                    scaledWidth = measuredWidth;
                    scaledHeight = ( measuredWidth * mBitmap.getHeight() ) / mBitmap.getWidth();
                }

            }
            else{
                if( mBitmap.getHeight() > mBitmap.getWidth()){
                    scaledHeight = measuredHeight;
                    scaledWidth = ( measuredHeight * mBitmap.getWidth() ) / mBitmap.getHeight();
                }
                else{
                    scaledHeight = ( measuredWidth * mBitmap.getHeight() ) / mBitmap.getWidth();
                    scaledWidth = measuredWidth;
                }
            }

            mBitmap = Bitmap.createScaledBitmap(mBitmap, scaledWidth, scaledHeight, false);
            bResized = true;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(!bResized){
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            resizeBitmap();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * It is called if changes touch event.
     * @param event an event to touch the screen.
     * @return  It is always true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // check actions
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                if(mBitmap.getWidth() < mStartX) mStartX = mBitmap.getWidth();
                if(mBitmap.getHeight() < mStartY) mStartY = mBitmap.getHeight();
                bActionDown = true;
                break;

            case MotionEvent.ACTION_MOVE:
                mEndX = event.getX();
                mEndY = event.getY();

                // invoke onDraw()
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                mEndX = event.getX();
                mEndY = event.getY();

                if(mBitmap.getWidth() < mEndX) mEndX = mBitmap.getWidth();
                if(mBitmap.getHeight() < mEndY) mEndY = mBitmap.getHeight();
                bActionDown = false;
                // invoke onDraw()
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mEndX = event.getX();
                mEndY = event.getY();

                if(mBitmap.getWidth() < mEndX) mEndX = mBitmap.getWidth();
                if(mBitmap.getHeight() < mEndY) mEndY = mBitmap.getHeight();
                bActionDown = false;
                // invoke onDraw()
                invalidate();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * It draws an image which is processed here.
     * @param canvas    It is used when processing an image.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // draw a background image
        canvas.drawBitmap(mBitmap, 0, 0, null);
        // check values
        if ((mStartX > 0) && (mStartY > 0) && (Math.abs(mStartX - mEndX) > 10) && (Math.abs(mStartY - mEndY) > 10)) {

            // create a bitmap
            mBlurredBitmap = Bitmap.createBitmap(
                    (int)Math.abs(mEndX - mStartX),
                    (int)Math.abs(mEndY - mStartY),
                    Bitmap.Config.ARGB_8888);

            float cur_x = mStartX < mEndX ? mStartX : mEndX;
            float cur_y = mStartY < mEndY ? mStartY : mEndY;

            if(!bActionDown){
                Bitmap mBitmapClone = Bitmap.createBitmap(mBitmap, (int)cur_x,
                        (int)cur_y,
                        (int)(mBitmap.getWidth() - cur_x),
                        (int)(mBitmap.getHeight() - cur_y));

                // blur the bitmap
                final Allocation input = Allocation.createFromBitmap(
                        mBlurScript, mBitmapClone,
                        Allocation.MipmapControl.MIPMAP_NONE,
                        Allocation.USAGE_SCRIPT);
                final Allocation output = Allocation.createFromBitmap(
                        mBlurScript, mBlurredBitmap);
                mIntrinsicScript.setRadius(BLUR_RADIUS);
                mIntrinsicScript.setInput(input);
                mIntrinsicScript.forEach(output);
                output.copyTo(mBlurredBitmap);
                canvas.drawBitmap(mBlurredBitmap, (int)cur_x, (int)cur_y, null);
                mBitmap = overlay(mBitmap, mBlurredBitmap, (int) cur_x, (int) cur_y);
                input.destroy();
                output.destroy();
            }
            else{
                drawRect(canvas, cur_x, cur_y,
                        cur_x + Math.abs(mEndX-mStartX),
                        cur_y + Math.abs(mEndY-mStartY));
            }

        }
    }

    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int x, int y) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, x, y, null);
        return bmOverlay;
    }


    public void drawRect(Canvas canvas, float x1, float y1, float x2, float y2){
        canvas.drawBitmap(mBitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2 * AppUtil.getDensity((Activity)getContext()));
        canvas.drawRect(x1, y1, x2, y2, paint);
    }
}
