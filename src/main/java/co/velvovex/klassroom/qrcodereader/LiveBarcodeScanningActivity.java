/*
 * Runs the camera scan through a shared WorkflowModel. onCreate builds the CameraSource and the
 * model. onResume attaches a BarcodeProcessor and pushes DETECTING. The state observer then starts
 * or stops the preview for each state. The barcode observer parses the scanned value as a URI and
 * reads a "key" pair from its query. If the pair is found, it returns that value and pops the
 * screen. If not, it shows a wrong-code prompt and goes back to DETECTING. currentWorkflowState
 * mirrors the last handled state so repeats are ignored, and it is reset to NOT_STARTED on pause
 * and resume so DETECTING is handled again.
 */
package co.velvovex.klassroom.qrcodereader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.qrcodereader.barcodedetection.BarcodeProcessor;
import co.velvovex.klassroom.qrcodereader.camera.CameraSource;
import co.velvovex.klassroom.qrcodereader.camera.CameraSourcePreview;
import co.velvovex.klassroom.qrcodereader.camera.GraphicOverlay;
import co.velvovex.klassroom.qrcodereader.camera.WorkflowModel;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.common.base.Objects;

import java.io.IOException;

/**
 * Scans a QR code with the camera and returns the class key it carries as the "classKey" result extra.
 */
public class LiveBarcodeScanningActivity extends BaseActivity {

    private static final String TAG = "LiveBarcodeActivity";

    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;

    private WorkflowModel workflowModel;
    private WorkflowModel.WorkflowState currentWorkflowState;

    private TextView promptChip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_barcode);
        initVariable();
    }

    private void initVariable() {
        initUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.title_qr_code_scan);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        preview = findViewById(R.id.camera_preview);
        graphicOverlay = findViewById(R.id.camera_preview_graphic_overlay);

        promptChip = findViewById(R.id.bottom_prompt_chip);

        updateUI();
    }

    private void updateUI() {
        // Built before the model is set up, because onResume needs both the source and the model
        // to exist.
        cameraSource = new CameraSource(graphicOverlay);
        setUpWorkflowModel();
    }

    private void goBack(){
        // Pops this screen by its navigationName, which lets a result set beforehand reach the
        // caller.
        NavigationContoller.getInstance().pop(navigationName, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the live flag so that startCameraPreview passes its isCameraLive check when
        // DETECTING arrives below.
        workflowModel.markCameraFrozen();
        // Reset so the observer does not drop the coming DETECTING state as a repeat of the one
        // seen before the pause.
        currentWorkflowState = WorkflowModel.WorkflowState.NOT_STARTED;
        // cameraSource can be null after a failed start, in which case no processor is attached.
        if (cameraSource != null) {
            cameraSource.setFrameProcessor(new BarcodeProcessor(graphicOverlay, workflowModel));
        }
        workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reset so the next onResume is seen as a new DETECTING state.
        currentWorkflowState = WorkflowModel.WorkflowState.NOT_STARTED;
        stopCameraPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            // Released and dropped so later start and stop calls skip it through their null
            // checks.
            cameraSource.release();
            cameraSource = null;
        }
        workflowModel = null;
    }

    private void startCameraPreview() {
        // Starts only if the camera is not already live and a source still exists, so CONFIRMING
        // after DETECTING does not start it twice.
        if (!workflowModel.isCameraLive() && cameraSource != null) {
            try {
                workflowModel.markCameraLive();
                preview.setErrorListener(new CameraSourcePreview.ErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        // Preview errors show an alert; confirming it leaves the screen.
                        MessageDialog.showAlertMsg(LiveBarcodeScanningActivity.this, getString(R.string.app_name), getString(R.string.lbl_barcode_no_availiable), (dialog, which) -> goBack());
                    }
                });
                preview.start(cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Failed to start camera preview!", e);
                // After an IOException the source is released and set to null, so later starts are
                // skipped.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void stopCameraPreview() {
        // Stops only when the camera is marked live, so SEARCHING followed by DETECTED stops the
        // preview once.
        if (workflowModel.isCameraLive()) {
            workflowModel.markCameraFrozen();
            preview.stop();
        }
    }

    private void setUpWorkflowModel() {
        // ViewModelProviders.of(this) scopes the model to this activity, so invalidQrCode later
        // gets this same instance.
        workflowModel = ViewModelProviders.of(this).get(WorkflowModel.class);

        // Updates the prompt chip and the camera preview whenever the workflow state changes.
        workflowModel.workflowState.observe(this, workflowState -> {
            // Ignores null and repeated states, so the preview is not restarted on every identical
            // update.
            if (workflowState == null || Objects.equal(currentWorkflowState, workflowState)) {
                return;
            }

            currentWorkflowState = workflowState;
            Log.d(TAG, "Current workflow state: " + currentWorkflowState.name());

            switch (workflowState) {
                case DETECTING:
                    promptChip.setVisibility(View.VISIBLE);
                    startCameraPreview();
                    break;
                case CONFIRMING:
                    promptChip.setVisibility(View.GONE);
                    startCameraPreview();
                    break;
                case SEARCHING:
                    promptChip.setVisibility(View.VISIBLE);
                    // Clears any earlier text, such as the wrong-code message.
                    promptChip.setText("");
                    stopCameraPreview();
                    break;
                case DETECTED:
                case SEARCHED:
                    promptChip.setVisibility(View.GONE);
                    stopCameraPreview();
                    break;
                default:
                    promptChip.setVisibility(View.GONE);
                    break;
            }
        });

        workflowModel.detectedBarcode.observe(this, barcode -> {
            if (barcode != null) {
                // Example: a query of "key=ab12&x=1" splits into "key=ab12" and "x=1"; the first
                // pair splits into "key" and "ab12", so "ab12" is returned.
                Uri uri = Uri.parse(barcode.getDisplayValue());
                // The encoded query keeps percent escapes, and it is null when the value has no
                // query part.
                String query = uri.getEncodedQuery();
                if (query != null) {
                    String[] queryList = query.split("&");
                    String[] securityKey = new String[]{};
                    // The key is read only from the first pair, and only when the query has at
                    // least two pairs.
                    if (queryList.length > 1) {
                        securityKey = queryList[0].split("=");
                    }
                    // The name is compared ignoring case; the value after "=" is used exactly as
                    // it appears in the encoded query.
                    if (securityKey.length > 1 && securityKey[0] != null && securityKey[0].equalsIgnoreCase("key")) {
                        String securityKeyValue = securityKey[1];
                        Intent intent = new Intent();
                        intent.putExtra("classKey", securityKeyValue);
                        setResult(Activity.RESULT_OK, intent);
                        goBack();
                    } else {
                        invalidQrCode();
                    }
                } else {
                    invalidQrCode();
                }
            }
        });
    }

    /**
     * Shows the wrong-code prompt and sets DETECTING, which makes the observer restart the preview
     * if it was stopped.
     */
    private void invalidQrCode(){
        promptChip.setVisibility(View.VISIBLE);
        promptChip.setText(R.string.lbl_wrond_qr_code);
        // This local variable hides the field, but the same activity scope returns the same model
        // instance.
        WorkflowModel workflowModel = ViewModelProviders.of(this).get(WorkflowModel.class);
        workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING);
    }

}
