/*
 * BarcodeProcessor checks isCameraLive before each frame. When it reads a code, it writes DETECTED
 * to workflowState and the code to detectedBarcode, and the screen follows these two LiveData
 * fields.
 */
package co.velvovex.klassroom.qrcodereader.camera;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import co.velvovex.klassroom.qrcodereader.barcodedetection.Barcode;

/**
 * State of the scanning screen: the workflow state, the code found, and whether the camera is
 * live.
 */
public class WorkflowModel extends ViewModel {

    public enum WorkflowState {
        NOT_STARTED,
        DETECTING,
        DETECTED,
        CONFIRMING,
        SEARCHING,
        SEARCHED
    }

    /**
     * Holds no value until the first setWorkflowState call.
     */
    public final MutableLiveData<WorkflowState> workflowState = new MutableLiveData<>();
    public final MutableLiveData<Barcode> detectedBarcode = new MutableLiveData<>();

    /**
     * Starts false, so BarcodeProcessor skips every frame until markCameraLive is called.
     */
    private boolean isCameraLive = false;

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void setWorkflowState(WorkflowState workflowState) {
        this.workflowState.setValue(workflowState);
    }

    public boolean isCameraLive() {
        return isCameraLive;
    }

    public void markCameraLive() {
        isCameraLive = true;
    }

    public void markCameraFrozen() {
        isCameraLive = false;
    }
}
