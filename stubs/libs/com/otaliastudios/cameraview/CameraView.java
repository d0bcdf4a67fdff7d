// Stand-in for CameraView of com.otaliastudios:cameraview: the camera is a device, which a test machine has not
// (the served library needs a camera and a GL preview surface). Its frames come from a plain stand-in source:
// by default a plain frame in one colour per facing, the size of the view; test code may put another Source in
// its place. The view shows the current frame; a picture snapshot hands the listeners that frame as a JPEG, with
// the served library's PictureResult. It records no video: a video is reported to the listeners as failed.
// The rest of the served library (CameraListener, PictureResult, CameraException, controls) is used as it is.
package com.otaliastudios.cameraview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    /** Where the stand-in camera's frames come from. */
    public interface Source {
        Bitmap frame(Facing facing, int width, int height);
    }

    /** A plain frame: the whole picture in one colour, grey for the back camera and blue for the front one. */
    public static final Source PLAIN = (facing, width, height) -> {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawColor(facing == Facing.FRONT ? Color.rgb(70, 110, 200) : Color.rgb(128, 128, 128));
        return frame;
    };

    /** The source of every stand-in camera's frames (test code may set another). */
    public static Source source = PLAIN;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private final ImageView preview;
    private Facing facing = Facing.BACK;
    private boolean opened;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
        if (opened) preview.setImageBitmap(frame());
    }

    public Facing toggleFacing() {
        setFacing(facing == Facing.BACK ? Facing.FRONT : Facing.BACK);
        return facing;
    }

    /** Opens the camera, which needs the camera permission (the app asks for it before). */
    public void open() {
        if (opened) return;
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            error(CameraException.REASON_FAILED_TO_CONNECT);
            return;
        }
        opened = true;
        preview.setImageBitmap(frame());
    }

    public void close() {
        if (!opened) return;
        opened = false;
        preview.setImageBitmap(null);
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) listener.onCameraClosed();
        });
    }

    public void destroy() {
        close();
        listeners.clear();
    }

    /** The current frame, as a JPEG picture. */
    public void takePictureSnapshot() {
        if (!opened) {
            error(CameraException.REASON_PICTURE_FAILED);
            return;
        }
        Bitmap frame = frame();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.isSnapshot = true;
        stub.size = new Size(frame.getWidth(), frame.getHeight());
        stub.facing = facing;
        stub.format = PictureFormat.JPEG;
        stub.data = jpeg.toByteArray();
        PictureResult result = new PictureResult(stub);
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onPictureShutter();
                listener.onPictureTaken(result);
            }
        });
    }

    public void takeVideoSnapshot(File file) {
        error(CameraException.REASON_VIDEO_FAILED);
    }

    public void stopVideo() {
    }

    private Bitmap frame() {
        return source.frame(facing, getWidth() > 0 ? getWidth() : 1280, getHeight() > 0 ? getHeight() : 720);
    }

    private void error(int reason) {
        CameraException e = new CameraException(reason);
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) listener.onCameraError(e);
        });
    }
}
