// Stand-in for Android Image Cropper (com.theartofdev.edmodo:android-image-cropper, not served here): shows a
// bitmap fitted in the view with a crop frame over it. Dragging inside the frame moves it, dragging near a
// corner resizes it; with guidelines ON the frame is split in thirds. getCroppedImage cuts the framed part out of
// the bitmap at its full resolution.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    /**
     * Only ON exists in this stub, and guidelines stay off unless it is set; the library also has
     * OFF and ON_TOUCH, and its default, ON_TOUCH, shows the guidelines while the frame is
     * touched.
     */
    public enum Guidelines {
        ON
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix matrix = new Matrix();
    /** The bitmap's place in the view. */
    private final RectF image = new RectF();
    /** The crop frame, in view coordinates. */
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    private boolean guidelines;
    private int corner = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x88000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines == Guidelines.ON;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.mapRect(image, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        frame.set(image);
        frame.inset(image.width() / 10, image.height() / 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        if (guidelines) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, framePaint);
                canvas.drawLine(frame.left, y, frame.right, y, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                corner = nearCorner(x, y);
                lastX = x;
                lastY = y;
                return bitmap != null;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                float min = 48 * getResources().getDisplayMetrics().density;
                if (corner == 0 || corner == 2) frame.left = Math.max(image.left, Math.min(frame.left + dx, frame.right - min));
                if (corner == 1 || corner == 3) frame.right = Math.min(image.right, Math.max(frame.right + dx, frame.left + min));
                if (corner == 0 || corner == 1) frame.top = Math.max(image.top, Math.min(frame.top + dy, frame.bottom - min));
                if (corner == 2 || corner == 3) frame.bottom = Math.min(image.bottom, Math.max(frame.bottom + dy, frame.top + min));
                if (corner < 0 && frame.contains(x, y)) {
                    frame.offset(Math.max(image.left - frame.left, Math.min(dx, image.right - frame.right)),
                            Math.max(image.top - frame.top, Math.min(dy, image.bottom - frame.bottom)));
                }
                invalidate();
                return true;
            default:
                corner = -1;
                return true;
        }
    }

    /** 0 top left, 1 top right, 2 bottom left, 3 bottom right, -1 none. */
    private int nearCorner(float x, float y) {
        float reach = 24 * getResources().getDisplayMetrics().density;
        float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                return i;
            }
        }
        return -1;
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF crop = new RectF();
        inverse.mapRect(crop, frame);
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }
}
