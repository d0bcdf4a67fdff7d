/*
 * Editable placeholder for an empty element slot on a klassbook page, which the user can fill with
 * text or an image, or which can receive media dropped onto it. The options dialog wires a
 * put-text button and a choose-photo button. The text path builds a default text component. The
 * photo path checks camera and storage permissions, then opens a picker whose two success
 * callbacks handle an uploaded attachment or a local file. Every fill path sets media and type on
 * the shared element, re-renders, applies changes and fires element_rebind_editing with the page,
 * layer and element indices from getIndexMap.
 */
package co.velvovex.klassroom.views.klassbook.element.editable;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.KRBottomPhotosDialogFragment;
import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRTextComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBackgroundSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRFontSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRTransformSettings;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.views.DialogFragmentFromBottom;
import co.velvovex.klassroom.views.klassbook.element.KRElementContentBlankView;

import com.alexvasilkov.gestures.State;

import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class KRElementEditableBlankView extends KRElementContentBlankView {
    /**
     * Gesture state handed to onOptionsCreateClicked and kept on this view.
     */
    private State state;

    public KRElementEditableBlankView(Context context) {
        super(context);
    }

    @Override
    public DialogFragmentFromBottom onOptionsCreateClicked(State state) {
        this.state = state;

        // Casts the element view's context to BaseActivity, so this view must be hosted in a
        // BaseActivity or a ClassCastException is thrown.
        androidx.fragment.app.FragmentManager fm = ((BaseActivity)krElementView.getContext()).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        DialogFragmentFromBottom dialogFragment = new DialogFragmentFromBottom();
        // show(ft, tag) commits the transaction itself, so the returned dialog is already
        // scheduled for display.
        dialogFragment.show(ft, "dialog");

        return dialogFragment;
    }

    @Override
    public void setOnOptionsInitialized(View view, final DialogFragmentFromBottom dialogFragment) {
        // With a null view nothing is wired and the buttons keep their layout defaults.
        if(view != null) {
            FrameLayout flPutText = view.findViewById(R.id.flPutText);
            FrameLayout flChooseFile = view.findViewById(R.id.flChoosePhoto);
            FrameLayout flClose = view.findViewById(R.id.flClose);
            FrameLayout flDeleteLayer = view.findViewById(R.id.flDelete);

            flPutText.setVisibility(View.VISIBLE);
            flChooseFile.setVisibility(View.VISIBLE);
            flClose.setVisibility(View.VISIBLE);
            flDeleteLayer.setVisibility(View.VISIBLE);

            // Choosing a photo goes through the permission check in showTakePhotosDialog before
            // any picker opens.
            flChooseFile.setOnClickListener(v -> {
                // add media to this element
                this.showTakePhotosDialog();
            });

            flPutText.setOnClickListener(v -> {
                this.addTExtElement();
            });
        }
    };


    /**
     * Builds the index triple by walking the runtime chain: the element's own index, its layer's
     * index, and that layer's page index. The triple is the payload of each rebind event sent from
     * this view.
     */
    public KRIndexMap getIndexMap(){
        KRIndexMap indexMap = new KRIndexMap();
        indexMap.setElementIndex(runtime.elementRuntime.index);
        indexMap.setPageIndex(runtime.elementRuntime.layerRuntime.pageRuntime.index);
        indexMap.setLayerIndex(runtime.elementRuntime.layerRuntime.index);
        return indexMap;
    }
    // turn this element into a default text element on canvas
    private void addTExtElement() {
        // Style values are passed as strings: font size "5", color "#000", centered text, and a
        // transparent background.
        KRTextComponent component = new KRTextComponent();
        // font setting
        KRFontSettings fontSettings = new KRFontSettings();
        fontSettings.setFontSize("5");
        fontSettings.setColor("#000");
        fontSettings.setTextAlign("center");
        // background setting
        KRBackgroundSettings backgroundSettings = new KRBackgroundSettings();
        backgroundSettings.setBackgroundColor("transparent");

        component.setFontSettings(fontSettings);
        component.setBackgroundSettings(backgroundSettings);

        // Media and type are both set before renderElement, so the rebuild reads the new text
        // content.
        this.element.setMedia(component);
        this.element.setType(KRElementType.TEXT);
        this.krElementView.renderElement();
        // The text path and the attachment path call applyElementChanges with no argument, while
        // the local file path passes false.
        this.krElementView.applyElementChanges();

        HashMap<String, Object> params = new HashMap<>();
        KRIndexMap krIMap=getIndexMap();
        params.put("pageIndex", krIMap.getPageIndex());
        params.put("layerIndex", krIMap.getLayerIndex());
        params.put("elementIndex", krIMap.getElementIndex());
        // Each event carries the keys pageIndex, layerIndex and elementIndex.
        KRBookManager.getInstance().triggerEvent(KRBookEvent.element_rebind_editing, params);
    }

    @Override
    public void onEnterEditModeClicked() {

    }

    @Override
    public void onExitEditModeClicked() {

    }

    @Override
    public void onDragStarted(View view) {

    }

    @Override
    public void onDragDrop(DragEvent event) {
        ClipData clipData = event.getClipData();
        // Only the first clip item is read; the clip data must hold at least one item.
        ClipData.Item clipItem = clipData.getItemAt(0);
        Intent dragIntent = clipItem.getIntent();

        // A drop acts only when the data manager has a pending swap source recorded; with none,
        // the drop is ignored.
        KRIndexMap indexMap = this.bookOptions.getDataManagerService().getSwappingMedia();
        if(indexMap == null)
            return;
        // Builds the same page, layer and element triple that getIndexMap returns, for this
        // element as the swap target.
        KRIndexMap elementIndex = new KRIndexMap();
        elementIndex.setElementIndex(this.runtime.elementRuntime.index);
        elementIndex.setPageIndex(this.runtime.elementRuntime.layerRuntime.pageRuntime.index);
        elementIndex.setLayerIndex(this.runtime.elementRuntime.layerRuntime.index);
        this.bookOptions.getDataManagerService().swapMedia(indexMap, elementIndex, true);
        // Clearing the pending source after the swap keeps a later drop from reusing it.
        this.bookOptions.getDataManagerService().resetSwappingMedia();
    }

    private void showTakePhotosDialog() {
        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // All three permissions must be granted; if any is missing, the else branch only requests
        // them, and this method does not open the picker afterwards.
        if (EasyPermissions.hasPermissions(KRApplication.getContext(), perms)){
            // Already have permission, do the thing
            final KRBottomPhotosDialogFragment modal = KRBottomPhotosDialogFragment.newInstance(this.book.getBookID(), this.book.getKlassID(),"klassbook");
            modal.setOnSuccessListener(new KRBottomPhotosDialogFragment.OnSuccessListener() {
                @Override
                public void onSuccess(KRAttachment attachment) {
                    modal.dismiss();

                    //Transform Settings for image
                    KRTransformSettings transformSettings = new KRTransformSettings(attachment.getRatio(), element.getPositionSettings(), attachment.getFrame(), layer.getGridSetup());

                    KRImageComponent component = new KRImageComponent();
                    component.setExternalID(attachment.getId());
                    // The stored original ratio is kept to two decimal places by KRUtils.decimal.
                    component.setOriginalRatio(KRUtils.decimal(attachment.getRatio(),2));
                    component.setImageUrl(attachment.getUrl());
                    component.setImageFile(null);
                    component.setImageBitmap(null);

                    //Element setting
                    element.setMedia(component);
                    element.setTransformSettings(transformSettings);
                    element.setType(KRElementType.IMAGE);

                    krElementView.renderElement();

                    krElementView.applyElementChanges();

                    // The attachment path clears the need-to-save flag, whereas the local file
                    // path sets it to true after firing its event.
                    KRBookManager.getInstance().setImageNeedToSave(false);
                    HashMap<String, Object> params = new HashMap<>();
                    KRIndexMap krIMap=getIndexMap();
                    params.put("pageIndex", krIMap.getPageIndex());
                    params.put("layerIndex", krIMap.getLayerIndex());
                    params.put("elementIndex", krIMap.getElementIndex());
                    KRBookManager.getInstance().triggerEvent(KRBookEvent.element_rebind_editing, params);
                }

                @Override
                public void onSuccess(KRFile file) {
                    // The cache directory is set on the file before toBitmap is called on it.
                    file.setCacheDir(Constants.getCacheDir(krElementView.getContext()));
                    modal.dismiss();

                    Bitmap bitmap = file.toBitmap();
                    // Multiplying by 1.0 forces floating-point division: a 1920x1080 bitmap gives
                    // 1.777…, where integer division would give 1. A bitmap height of zero makes
                    // the ratio infinite.
                    double ratio = bitmap.getWidth() * 1.0 / bitmap.getHeight();

                    //Transform Settings for image
                    KRTransformSettings transformSettings = new KRTransformSettings(ratio, element.getPositionSettings(), null, layer.getGridSetup());

                    KRImageComponent component = new KRImageComponent();
                    // Local image: there is no external ID or URL, and the component holds the
                    // decoded bitmap and the file instead.
                    component.setExternalID(null);
                    component.setOriginalRatio(KRUtils.decimal(ratio,2));
                    component.setImageUrl(null);
                    component.setImageBitmap(bitmap);
                    component.setImageFile(file);

                    //Element setting
                    element.setMedia(component);
                    element.setTransformSettings(transformSettings);
                    element.setType(KRElementType.IMAGE);
                    krElementView.renderElement();
                    krElementView.applyElementChanges(false);

                    HashMap<String, Object> params = new HashMap<>();
                    KRIndexMap krIMap=getIndexMap();
                    params.put("pageIndex", krIMap.getPageIndex());
                    params.put("layerIndex", krIMap.getLayerIndex());
                    params.put("elementIndex", krIMap.getElementIndex());
                    KRBookManager.getInstance().triggerEvent(KRBookEvent.element_rebind_editing, params);

                    // The flag is raised only after the rebind event has fired.
                    KRBookManager.getInstance().setImageNeedToSave(true);
                }
            });
            // Shown on the hosting activity's fragment manager under the tag "bookElement".
            modal.show(((BaseActivity)this.krElementView.getContext()).getSupportFragmentManager(), "bookElement");
        } else {
            // Ask for permission
            EasyPermissions.requestPermissions(KRApplication.getInstance().getHomeActivity(),
                    KRApplication.getContext().getString(R.string.str_guide_permission_camera),
                    Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }
}
