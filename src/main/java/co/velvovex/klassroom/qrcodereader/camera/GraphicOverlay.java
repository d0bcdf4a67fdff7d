/*
 * CameraSource hands each frame to setFrame, which keeps only the newest one and asks for a
 * redraw; onDraw then paints that frame.
 */
package co.velvovex.klassroom.qrcodereader.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last camera frame over the preview, scaled to fit and centred.
 */
public class GraphicOverlay extends View {
    private Bitmap frame;
    private final Matrix matrix = new Matrix();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setFrame(Bitmap frame) {
        this.frame = frame;
        // postInvalidate, unlike invalidate, may be called from any thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A missing or empty frame draws nothing, and this also keeps the divisions below from
        // using a zero size.
        if (frame == null || frame.getWidth() == 0 || frame.getHeight() == 0) return;
        // The smaller ratio keeps the whole frame visible: a 640x480 frame in a 1080x1920 view
        // gives min(1.6875, 4.0) = 1.6875 and fills the width.
        float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
        matrix.setScale(scale, scale);
        // The spare space is split evenly: 1920 - 810 = 1110 leaves 555 pixels above and below.
        matrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2, (getHeight() - frame.getHeight() * scale) / 2);
        canvas.drawBitmap(frame, matrix, null);
    }
}
