/*
 * Expandable container for attachments that works in one of two modes. initSelectAttachment sets
 * up editing: pmaAttachment is shown and the action button opens its options. In that mode
 * pmaAttachment's callbacks expand the container whenever attachments exist and forward changes to
 * the listener given to addPostMessageAttachmentListener. initShowAttachments sets up read-only
 * display: laAttachment lists a klasswork's or a student submission's attachments, and the action
 * text shows their count. The host must pass its activity results to onActivityResult, which
 * routes each picker's result into pmaAttachment; the edited state is read back through
 * getAttachments, getThumbAttachments and getFiles.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostChecklist;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.attachment.KRLayoutAtachmentView;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.containers.KRNoPaddingsExpandableContainerView;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.bumptech.glide.Glide;
import com.sucho.placepicker.AddressData;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KRExpandableAttachmentView extends KRNoPaddingsExpandableContainerView {

    /**
     * Editing view; this class reads and fills its attachments and thumbAttachments lists
     * directly.
     */
    private KRPostMessageAttachmentView pmaAttachment; // attachment
    /**
     * Read-only list filled by initShowAttachments.
     */
    private KRLayoutAtachmentView laAttachment; // selected attachments
    /**
     * Outer listener; it may stay null, in which case changes only update the expansion state.
     */
    private KRPostMessageAttachmentViewListener attachListener; // attachment view listener

    public KRExpandableAttachmentView(Context context) {
        super(context);
    }

    public KRExpandableAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KRExpandableAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KRExpandableAttachmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        // inflate view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.view_expandable_attachment, this);

        laAttachment = view.findViewById(R.id.laAttachment);
        pmaAttachment = view.findViewById(R.id.pmaAttachment);
    }

    /**
     * Edit mode for a class: the action reads "add" in the primary colour, and pmaAttachment may
     * mix attachment types and starts with its menu hidden.
     */
    public void initSelectAttachment(final KRKlass klass) {

        // basic layout setup, default state
        setIconAction(getResources().getDrawable(R.drawable.icon_add));
        setTextAction(getResources().getString(R.string.add));
        setColorAction(getResources().getColor(R.color.krPrimary));
        setColorActionIcon(getResources().getColor(R.color.krPrimary));

        // hide layout select attachments
        laAttachment.setVisibility(GONE);
        pmaAttachment.setVisibility(VISIBLE);
        pmaAttachment.setCanMix(true);
        pmaAttachment.hideAttachmentMenu();
        pmaAttachment.setKlass(klass);

        // setup listener
        pmaAttachment.listener = new KRPostMessageAttachmentViewListener() {
            @Override
            public void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
                // if there is attachment change state expandable
                if (pmaAttachment.attachments != null && !pmaAttachment.attachments.isEmpty()) {
                    setExpanded(true);
                } else {
                   setExpanded(false);
                }

                // pass to main listener
                if (attachListener != null) {
                    attachListener.onUpdateAttachments(attachments, thumbAttachments);
                }
            }

            @Override
            public void onRemoveAttachments(Object removedAttach) {
                // if there is attachment change state expandable
                if (pmaAttachment.attachments != null && !pmaAttachment.attachments.isEmpty()) {
                    setExpanded(true);
                } else {
                    setExpanded(false);
                }

                // pass to main listener
                if (attachListener != null) {
                    attachListener.onRemoveAttachments(removedAttach);
                }
            }
        };

        // when user select options
        pmaAttachment.setOnSelectListener(new KRPostMessageAttachmentView.OnSelectListener() {
            @Override
            public void onShowOptions() {
                setExpanded(true);
                KeyboardUtil.hideKeyboard(getContext());
            }

            @Override
            public void onHideOptions() {
                if (pmaAttachment.attachments != null && !pmaAttachment.attachments.isEmpty()) {
                    setExpanded(true);
                } else {
                    setExpanded(false);
                }
            }
        });

        // action click listener
        setOnActionClickListener(view -> {
            pmaAttachment.showOptionsView();
        });
    }

    public void initOptionsMenuForHomework() {
        // Delegates straight to pmaAttachment; the map-based initSelectAttachment also calls it.
        pmaAttachment.initOptionsMenuForHomework();
    }

    /**
     * Only one outer listener is kept; a later call replaces the earlier one.
     */
    public void addPostMessageAttachmentListener(KRPostMessageAttachmentViewListener listener) {
        attachListener = listener;
    }

    /**
     * Same edit-mode setup as the class variant, but with the homework options menu and no klass
     * set; it then preloads existing attachments from the map.
     */
    public void initSelectAttachment(final HashMap<String, KRAttachment> attachments)
    {
        // basic layout setup, default state
        setIconAction(getResources().getDrawable(R.drawable.icon_add));
        setTextAction(getResources().getString(R.string.add));
        setColorAction(getResources().getColor(R.color.krPrimary));
        setColorActionIcon(getResources().getColor(R.color.krPrimary));

        // hide layout select attachments
        laAttachment.setVisibility(GONE);
        pmaAttachment.setVisibility(VISIBLE);
        pmaAttachment.setCanMix(true);
        pmaAttachment.hideAttachmentMenu();
        pmaAttachment.initOptionsMenuForHomework();

        // setup listener
        pmaAttachment.listener = new KRPostMessageAttachmentViewListener() {
            @Override
            public void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
                // if there is attachment change state expandable
                if (pmaAttachment.attachments != null && !pmaAttachment.attachments.isEmpty()) {
                    setExpanded(true);
                } else {
                    setExpanded(false);
                }

                // pass to main listener
                if (attachListener != null) {
                    attachListener.onUpdateAttachments(attachments, thumbAttachments);
                }
            }

            @Override
            public void onRemoveAttachments(Object removedAttach) {
                // if there is attachment change state expandable
                if (pmaAttachment.attachments != null && !pmaAttachment.attachments.isEmpty()) {
                    setExpanded(true);
                } else {
                    setExpanded(false);
                }

                // pass to main listener
                if (attachListener != null) {
                    attachListener.onRemoveAttachments(removedAttach);
                }
            }
        };

        // when user select options
        pmaAttachment.setOnSelectListener(new KRPostMessageAttachmentView.OnSelectListener() {
            @Override
            public void onShowOptions() {
                setExpanded(true);
                KeyboardUtil.hideKeyboard(getContext());
            }

            @Override
            public void onHideOptions() {
                if (pmaAttachment.attachments != null && !pmaAttachment.attachments.isEmpty()) {
                    setExpanded(true);
                } else {
                    setExpanded(false);
                }
            }
        });

        // action click listener
        setOnActionClickListener(view -> {
            pmaAttachment.showOptionsView();
        });

        // A null map leaves whatever pmaAttachment already holds; otherwise both lists are cleared
        // before loading.
        if (attachments == null)
            return;

        resetAttachments();

        // Each attachment adds exactly one thumbnail and one entry, so thumbAttachments and
        // attachments stay index-aligned. A HashMap gives no fixed order, so the load order can
        // differ between calls.
        for (KRAttachment attachment : attachments.values()) {
            if (attachment.getThumbUrl() != null) {
                try {
                    // Waits synchronously for a thumbnail fitted into 320x320; if the load throws,
                    // the generic file icon is used instead.
                    Bitmap attachBitmap =  Glide.with(getContext())
                            .asBitmap()
                            .load(attachment.getThumbUrl())
                            .fitCenter()
                            .submit(320, 320)
                            .get();

                    pmaAttachment.thumbAttachments.add(attachBitmap);
                } catch (Exception e) {
                    Bitmap attachBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_file);
                    pmaAttachment.thumbAttachments.add(attachBitmap);
                }
            } else {
                // Without a thumbnail URL, audio gets the audio icon and every other type gets the
                // file icon.
                if (attachment.getType() == KRAttachmentType.audio) {
                    Bitmap attachBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_audio);
                    pmaAttachment.thumbAttachments.add(attachBitmap);
                } else {
                    Bitmap attachBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_file);
                    pmaAttachment.thumbAttachments.add(attachBitmap);
                }
            }

            if (attachment.getType() == KRAttachmentType.video) {
                pmaAttachment.selectedType = KRPostMessageAttachmentView.Type.document;
            } else {
                pmaAttachment.selectedType = KRPostMessageAttachmentView.Type.document;
            }

            pmaAttachment.attachments.add(attachment);
        }

        // Redraws pmaAttachment once, after all entries are added.
        pmaAttachment.reloadAttachment();
    }

    /**
     * Read-only mode for a klasswork; a null klasswork or a null attachment list returns before
     * anything changes. The action text is the attachment count, for example "3" for three
     * attachments, beside a chevron icon.
     */
    public void initShowAttachments(final KRKlasswork klasswork)
    {
        if (klasswork == null)
            return;

        if (klasswork.getAttachments() == null)
            return;

        // basic layout setup, default state
        setIconAction(getResources().getDrawable(R.drawable.ic_chevron_bottom));
        setColorActionIcon(getResources().getColor(R.color.krTextBlack));
        setTextAction(String.valueOf(klasswork.getAttachments().size()));

        // show layout of selected attachments
        laAttachment.setVisibility(VISIBLE);
        pmaAttachment.setVisibility(GONE);

        // klasswork
        laAttachment.setKlasswork(klasswork);

        // we don't want any action click
        setOnActionClickListener(null);
        setExpandable(true);

    }

    /**
     * Read-only mode for a student's submission. It returns early if either object or the
     * student's attachment list is null, and the count shown is the student's attachments, not the
     * klasswork's.
     */
    public void initShowAttachments(final KRKlassworkStudent klassworkStudent, final KRKlasswork klasswork)
    {
        if (klasswork == null)
            return;

        if (klassworkStudent == null)
            return;

        if (klassworkStudent.getAttachments() == null)
            return;

        // basic layout setup, default state
        setIconAction(getResources().getDrawable(R.drawable.ic_chevron_bottom));
        setColorActionIcon(getResources().getColor(R.color.krTextBlack));
        setTextAction(String.valueOf(klassworkStudent.getAttachments().size()));

        // show layout of selected attachments
        laAttachment.setVisibility(VISIBLE);
        pmaAttachment.setVisibility(GONE);

        // klasswork
        laAttachment.setKlasswork(klassworkStudent, klasswork);

        // we don't want any action click
        setOnActionClickListener(null);
        setExpandable(true);

    }

    /**
     * Clears both parallel lists together and redraws, so they never fall out of step.
     */
    public void resetAttachments()
    {
        pmaAttachment.attachments.clear();
        pmaAttachment.thumbAttachments.clear();
        pmaAttachment.reloadAttachment();
    }

    /**
     * Builds a fresh map from pmaAttachment's entries keyed by id. Entries that are not
     * KRAttachment objects are skipped, and two attachments with the same id keep only the later
     * one.
     */
    public HashMap<String, KRAttachment> getAttachments()
    {
        HashMap<String, KRAttachment> attachments = new HashMap<>();

        for (Object object : pmaAttachment.attachments) {

            if (object instanceof KRAttachment) {

                KRAttachment attachment = (KRAttachment)object;
                attachments.put(attachment.getId(), attachment);

            }
        }

        return attachments;
    }

    public ArrayList<Object> getThumbAttachments()
    {
        // Returns the live list rather than a new one, so changes made by the caller affect
        // pmaAttachment.
        return pmaAttachment.thumbAttachments;
    }

    public ArrayList<KRFile> getFiles()
    {
        return pmaAttachment.getFiles();
    }

    /**
     * Every result other than RESULT_OK is dropped before dispatch, including cancelled picks; a
     * crop error is reported. The request codes must match the ones used when the activities were
     * launched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageDialog.showErrorAlert(getContext(), new KRException(getContext().getString(R.string.str_img_import_error)));
            }
            return;
        }

        // Cases that read data assume the finished activity returned a non-null Intent.
        switch (requestCode)
        {
            case Constants.kCAMERA: // take picture with camera
                pmaAttachment.didFinishTakingPicture();
                break;
            case Constants.kCAMERA_VIDEO: // take video
                pmaAttachment.didFinishTakingVideo(data.getData());
                break;
            case Constants.kGALLERY_VIDEO: // select video from gallery
                // Only the first chosen video is used.
                List<Uri> uris = Matisse.obtainResult(data);
                pmaAttachment.didSelectVideo(uris.get(0));
                break;
            case Constants.kFILE_PICK: // select file
                pmaAttachment.didSelectFile(data.getData());
                break;
            case Constants.kGALLERY_MULTIPLE: // select images from gallery
                // Gallery images are handed over as file paths rather than URIs.
                pmaAttachment.didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                break;
            case Constants.kEVENT_PICK: // select event
                pmaAttachment.didSelectEvent(data.getParcelableExtra("event"));
                break;
            case Constants.kLOCATION_PICK: // select location
                // The location arrives as a parcelable extra under the key ADDRESS_INTENT.
                AddressData addressData = data.getParcelableExtra("ADDRESS_INTENT");
                pmaAttachment.didSelectLocation(addressData);
                break;
            case Constants.kIMAGE_BLUR: // image editor
                // The editor returns the edited image's path in the image_path extra.
                String imagePath = data.getExtras().getString("image_path");
                pmaAttachment.didEditPicture(imagePath);
                break;
            case Constants.kVIDEO_TRIM: // video editor
                pmaAttachment.didEditVideo(data);
                break;
            case Constants.kVIDEO_PICK: // select video
                pmaAttachment.didSelectVideo(data.getData());
                break;
            case Constants.kIMAGE_PICK: // select image
                pmaAttachment.didSelectImage(data.getData());
                break;
            case Constants.kVIDEO_PLAY: // play video
                pmaAttachment.didPlayVideo(data.getData());
                break;
            case Constants.kAUDIO_RECORD: // finish audio recording
                pmaAttachment.didFinishRecordAudio();
                break;
            case Constants.kAUDIO_PICK: // select audio
                pmaAttachment.didSelectAudio(data.getData());
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: // crop image
                // Results other than OK returned earlier, so here the cropped file's path goes to
                // the same handler as the image editor's result.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    pmaAttachment.didEditPicture(resultUri.getPath());

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }

                break;
            case Constants.kPOLL_PICK: // select poll
                // Polls and checklists arrive as serialized strings, which AppUtil turns back into
                // typed objects before hand-off.
                pmaAttachment.didSelectPoll(AppUtil.unserializeObject(data.getStringExtra("poll"), KRPostPoll.class));
                break;
            case Constants.kLIST_PICK: // select checklist
                pmaAttachment.didSelectList(AppUtil.unserializeObject(data.getStringExtra("list"), KRPostChecklist.class));
                break;
            default:
                break;
        }
    }
}
