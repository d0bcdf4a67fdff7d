package co.velvovex.klassroom.qrcodereader.barcodedetection;

import android.graphics.Bitmap;

import co.velvovex.klassroom.qrcodereader.camera.GraphicOverlay;
import co.velvovex.klassroom.qrcodereader.camera.WorkflowModel;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Looks for a QR code in each camera frame. The first code found while the camera is live moves
 * the workflow to DETECTED and is published as the detected barcode.
 */
public class BarcodeProcessor {
    private final WorkflowModel workflowModel;
    private final QRCodeReader reader = new QRCodeReader();

    public BarcodeProcessor(GraphicOverlay graphicOverlay, WorkflowModel workflowModel) {
        this.workflowModel = workflowModel;
    }

    public void process(Bitmap frame) {
        if (!workflowModel.isCameraLive()) return;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Result result;
        try {
            result = reader.decode(bitmap);
        } catch (ReaderException e) {
            // No readable code in this frame.
            return;
        } finally {
            reader.reset();
        }
        workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTED);
        workflowModel.detectedBarcode.setValue(new Barcode(result.getText()));
    }
}
