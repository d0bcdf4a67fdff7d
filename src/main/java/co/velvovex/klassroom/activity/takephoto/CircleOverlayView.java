/*
 * Draws its child views and then covers them with a dimmed overlay that has a clear circle cut
 * out, with a lighter ring at the circle's edge, as a framing guide. The overlay bitmap is built
 * lazily on the first draw and dropped on every layout, so it is rebuilt at the current size.
 * `previewSquare` exposes the circle's bounding box as fractions of the view's width and height,
 * and it is set only once a frame has been built.
 */
package co.velvovex.klassroom.activity.takephoto;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;

public class CircleOverlayView extends LinearLayout {

    private float dipTop;
    private float dipBottom;

    private Bitmap bitmap;
    private float[] previewSquare;

    public CircleOverlayView(Context context) {
        super(context);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleOverlayView);
        // Styleable index 1 supplies the top spacing and index 0 the bottom, both in dp and
        // defaulting to 0; the one-argument constructor leaves both at 0.
        dipTop = a.getFloat (1, 0.0F);
        dipBottom = a.getFloat (0, 0.0F);
        a.recycle();

    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleOverlayView);
        dipTop = a.getFloat (1, 0.0F);
        dipBottom = a.getFloat (0, 0.0F);
        a.recycle();
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleOverlayView);
        dipTop = a.getFloat (1, 0.0F);
        dipBottom = a.getFloat (0, 0.0F);
        a.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Children are drawn first so the overlay bitmap lands on top of them.
        super.dispatchDraw(canvas);

        if (bitmap == null) {
            createWindowFrame();
        }


        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    protected void createWindowFrame() {

        int width = getWidth();
        int height = getHeight();

        // `Bitmap.createBitmap` rejects a zero width or height, so this relies on being drawn only
        // after the view has a non-zero size.
        bitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(bitmap);

        Resources resources = getResources();
        float topSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipTop, resources.getDisplayMetrics());
        float bottomSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipBottom, resources.getDisplayMetrics());



        // The radius is 35% of the width. Example: width 1000, height 1600, bottom space 200px
        // gives radius 350 and centre (500, 700), so `previewSquare` is {0.15, 0.21875, 0.85,
        // 0.65625}.
        float radius = (float) (((double)getWidth()*.7)/2);
        // Integer division: a width of 1001 gives 500.
        float xCenter = getWidth()/2;
        float yCenter = (getHeight() - (bottomSpace)) / 2;


        RectF outerRectangle = new RectF(0,0,getWidth(),getHeight());
        previewSquare = new float[] {(xCenter-radius)/getWidth(),(yCenter - radius)/getHeight(),(xCenter + radius)/getWidth(),(yCenter + radius)/getHeight()};

        Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setColor(getResources().getColor(R.color.black));
        eraser.setAlpha(85);

        osCanvas.drawRect(outerRectangle, eraser);

        eraser.setColor(0);
        // `SRC_IN` with a fully transparent source clears the destination, punching a transparent
        // circle into the dimmed layer.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        osCanvas.drawCircle(xCenter,yCenter,radius,eraser);

        Paint eraserBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserBorder.setColor(getResources().getColor(R.color.black));
        eraserBorder.setAlpha(85);

        // A second dim layer drawn over everything darkens the area outside the circle further and
        // refills the circle at single strength. Clearing 90% of the radius then leaves a ring of
        // lighter dimming between 0.9r and r.
        osCanvas.drawRect(outerRectangle, eraserBorder);

        eraserBorder.setColor(0);
        eraserBorder.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        osCanvas.drawCircle(xCenter,yCenter,(float)(radius * .9),eraserBorder);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        // Forces `createWindowFrame` to run again on the next draw; `previewSquare` keeps its old
        // values until then.
        bitmap = null;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public float[] getPreviewSquare() {
        // Null until the first draw has built the frame.
        return previewSquare;
    }

}
