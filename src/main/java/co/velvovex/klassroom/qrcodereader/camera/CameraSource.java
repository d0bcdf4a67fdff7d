package co.velvovex.klassroom.qrcodereader.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import co.velvovex.klassroom.qrcodereader.barcodedetection.BarcodeProcessor;

import java.io.IOException;

/**
 * Stands in for the device camera. Frames come from the FrameSupplier set with
 * setFrameSupplier (tests set one); each frame is shown on the overlay and handed to the frame
 * processor, ten times a second on the main thread. Without a supplier there is no camera and
 * start fails.
 */
public class CameraSource {

    public interface FrameSupplier {
        /**
         * The current picture of the camera, or null when there is none yet.
         */
        Bitmap nextFrame();
    }

    private static final long FRAME_INTERVAL_MS = 100;
    private static FrameSupplier frameSupplier;

    private final GraphicOverlay graphicOverlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BarcodeProcessor frameProcessor;
    private CameraSourcePreview.ErrorListener errorListener;
    private boolean running = false;

    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            try {
                Bitmap frame = frameSupplier.nextFrame();
                if (frame != null) {
                    graphicOverlay.setFrame(frame);
                    if (frameProcessor != null) frameProcessor.process(frame);
                }
            } catch (RuntimeException e) {
                stop();
                if (errorListener != null) errorListener.onError(e);
                return;
            }
            // Processing may have stopped the camera, or stopped and started it again.
            if (running) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public static void setFrameSupplier(FrameSupplier supplier) {
        frameSupplier = supplier;
    }

    public CameraSource(GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
    }

    public void setFrameProcessor(BarcodeProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    void start(CameraSourcePreview.ErrorListener errorListener) throws IOException {
        if (frameSupplier == null) {
            throw new IOException("No camera available");
        }
        this.errorListener = errorListener;
        running = true;
        handler.removeCallbacks(frameLoop);
        handler.post(frameLoop);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(frameLoop);
    }

    public void release() {
        stop();
        frameProcessor = null;
    }
}
