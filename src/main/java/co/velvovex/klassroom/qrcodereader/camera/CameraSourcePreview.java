package co.velvovex.klassroom.qrcodereader.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The area of the scanning screen where the camera runs. Errors of the running camera go to the
 * error listener.
 */
public class CameraSourcePreview extends FrameLayout {

    public interface ErrorListener {
        void onError(Exception e);
    }

    private CameraSource cameraSource;
    private ErrorListener errorListener;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.start(errorListener);
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }
}
