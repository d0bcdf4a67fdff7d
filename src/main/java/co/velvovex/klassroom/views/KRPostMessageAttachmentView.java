/*
 * Lets the user pick, capture, edit and remove post attachments, and keeps them in two parallel
 * lists, attachments and thumbAttachments, whose entries match by index. Buttons and menu rows
 * open permission-checked dialogs or start activities for result with fixed request codes. The
 * host activity must route each result back to the matching did... method, which turns it into a
 * KRFile or model object, updates both lists and calls reloadAttachment. selectedType decides
 * whether a new pick is appended or clears the lists first, unless canMix groups every file kind
 * as document. Images are scaled and JPEG-encoded on AsyncTasks, and videos pass through a trimmer
 * and optional compression before replacing everything.
 */
package co.velvovex.klassroom.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BlurImageActivity;
import co.velvovex.klassroom.activity.KRCameraActivity;
import co.velvovex.klassroom.activity.KREventFormActivity;
import co.velvovex.klassroom.activity.TrimmerActivity;
import co.velvovex.klassroom.activity.posthomework.KRPostHomeworkActivity;
import co.velvovex.klassroom.activity.postlist.KRPostListActivity;
import co.velvovex.klassroom.activity.postpoll.KRPostPollActivity;
import co.velvovex.klassroom.adapter.KRCreatePostAttachmentAdapter;
import co.velvovex.klassroom.listener.KRCreatePostAttachmentListener;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.model.KRFile;
import co.velvovex.klassroom.sdk.model.KRPostChecklist;
import co.velvovex.klassroom.sdk.model.KRPostEvent;
import co.velvovex.klassroom.sdk.model.KRPostHomework;
import co.velvovex.klassroom.sdk.model.KRPostLocation;
import co.velvovex.klassroom.sdk.model.KRPostPoll;
import co.velvovex.klassroom.sdk.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ImageUtil;
import co.velvovex.klassroom.util.KRFileUtil;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.iceteck.silicompressorr.FileUtils;
import com.iceteck.silicompressorr.SiliCompressor;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;
import in.myinnos.awesomeimagepicker.models.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so a dialog can reopen after its permissions are
 * granted. Implements KRCreatePostAttachmentListener so the edit, play and remove actions from the
 * attachment list come back to this view.
 */
public class KRPostMessageAttachmentView extends FrameLayout implements EasyPermissions.PermissionCallbacks, KRCreatePostAttachmentListener{

    /**
     * Public so the host can show or hide single buttons; showButtons and hideButtons switch six
     * of them together and leave btnMinMax and btnClose alone.
     */
    public ImageView btnImage, btnVideo, btnDocument, btnLocation, btnAudio, btnMore, btnMinMax, btnClose;
    private LinearLayout viewMenuPhoto, viewMenuVideo, viewMenuDocument, viewMenuAudio, viewMenuLocation, viewMenuHomework, viewMenuPoll, viewMenuList, viewMenuEvent;
    RecyclerView attCollection;
    LinearLayout viewAttachment, viewMenu, viewOptions;
    public TextView refTextView;
    String filename;
    /**
     * Attachment models in display order: KRFile for images, video, documents and audio, or a
     * KRPostEvent, KRPostChecklist, KRPostPoll, KRPostHomework or KRPostLocation. Every add,
     * remove and clear must be mirrored in thumbAttachments at the same index, because getFiles
     * and removeAttachment pair the two lists by position.
     */
    public ArrayList<Object> attachments = new ArrayList<>();
    /**
     * Thumbnail for the attachment at the same index: a decoded Bitmap, an icon Bitmap from a
     * drawable resource for files, events and the like, or the image path String for gallery
     * picks.
     */
    public ArrayList<Object> thumbAttachments = new ArrayList<>();
    public KRPostMessageAttachmentViewListener listener;
    /**
     * selectedType is the kind of content held now; the pick handlers clear both lists when a
     * different kind arrives, and set it to the new kind.
     */
    Type selectedType, pickerType;
    /**
     * Bounds checked before a picker opens; with canMix, documentLimit is compared with the count
     * of every attachment, images included.
     */
    int imageLimit = 32;
    int documentLimit = 32;
    /**
     * When true, images, documents and audio all share the list under Type.document instead of
     * replacing each other.
     */
    public boolean canMix = false;
    OnSelectListener onSelectListener;
    /**
     * Forwarded as the klassID extra whenever the homework form is started, for both new and
     * edited homework.
     */
    String klassID;
    boolean toDelete = false;
    /**
     * Attachment being cropped, blurred or trimmed. didEditPicture and VideoCompressAsyncTask
     * write the edited result into this object instead of adding a new one; null makes the video
     * task create a fresh KRFile.
     */
    KRFile editFile;
    private boolean commandValidationFailedFlag = false;

    /**
     * Every constructor ends with init, so the child views and the adapter exist however this view
     * is created.
     */
    public KRPostMessageAttachmentView(Context context) {
        super(context);
        init();
    }

    public KRPostMessageAttachmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRPostMessageAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRPostMessageAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Also forces selectedType to document whatever value canMix gets, so the next document pick
     * appends instead of clearing the list.
     */
    public void setCanMix(boolean canMix) {
        this.canMix = canMix;
        selectedType = Type.document;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    /**
     * Inflates the layout into this FrameLayout, looks up the children, hides the attachment panel
     * and the options menu, wires each button and menu row to its add method, and attaches the
     * adapter.
     */
    private void init() {
        inflate(getContext(), R.layout.view_postmessageattachment, this);
        btnImage = (ImageView) findViewById(R.id.id_postmessageattachment_btnimage);
        btnVideo = (ImageView) findViewById(R.id.id_postmessageattachment_btnvideo);
        btnDocument = (ImageView) findViewById(R.id.id_postmessageattachment_btndocument);
        btnLocation = (ImageView) findViewById(R.id.id_postmessageattachment_btnlocation);
        btnAudio = (ImageView) findViewById(R.id.id_postmessageattachment_btnaudio);
        btnMore = (ImageView) findViewById(R.id.btnMore);
        btnMinMax = (ImageView) findViewById(R.id.btnMinMax);
        btnClose = (ImageView) findViewById(R.id.btnClose);

        viewMenuPhoto = (LinearLayout) findViewById(R.id.viewMenuPhoto);
        viewMenuVideo = (LinearLayout) findViewById(R.id.viewMenuVideo);
        viewMenuDocument = (LinearLayout) findViewById(R.id.viewMenuDocument);
        viewMenuAudio = (LinearLayout) findViewById(R.id.viewMenuAudio);
        viewMenuLocation = (LinearLayout) findViewById(R.id.viewMenuLocation);
        viewMenuHomework = (LinearLayout) findViewById(R.id.viewMenuHomework);
        viewMenuPoll = (LinearLayout) findViewById(R.id.viewMenuPoll);
        viewMenuList = (LinearLayout) findViewById(R.id.viewMenuList);
        viewMenuEvent = (LinearLayout) findViewById(R.id.viewMenuEvent);


        attCollection = (RecyclerView) findViewById(R.id.id_postmessageattachment_listattachment);
        viewAttachment = (LinearLayout) findViewById(R.id.id_postmessageattachment_viewattachment);
        viewMenu = (LinearLayout) findViewById(R.id.id_postmessageattachment_viewmenu);
        viewOptions = (LinearLayout) findViewById(R.id.viewOptions);

        hideAttachmentView();
        // onSelectListener cannot be set yet during construction, so this only hides the menu and
        // fires no callback.
        hideOptionsView();

        // Close and More open and close the options menu; each path reports through
        // onSelectListener when one is set.
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOptionsView();
            }
        });
        btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsView();
            }
        });
        btnImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addImage();
            }
        });

        // Menu rows and bar buttons share the same add methods, so the limit and permission checks
        // apply whichever one is tapped.
        viewMenuPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addImage();
            }
        });

        btnVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addVideo();
            }
        });
        viewMenuVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addVideo();
            }
        });

        btnDocument.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addDocument();
            }
        });

        viewMenuDocument.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addDocument();
            }
        });

        // The location button starts the homework form through addHomework, while the location
        // menu row below starts the place picker.
        btnLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addHomework();
            }
        });

        viewMenuLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addLocation();
            }
        });

        btnAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addAudio();
            }
        });

        viewMenuAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addAudio();
            }
        });

        viewMenuEvent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addEvent();
            }
        });

        viewMenuList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addList();
            }
        });

        viewMenuPoll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoll();
            }
        });

        viewMenuHomework.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addHomework();
            }
        });

        // The adapter gets both lists, and this view is set as its listener, so edit, play and
        // remove taps arrive in editAttachment, playAttachment and removeAttachment.
        KRCreatePostAttachmentAdapter adapter = new KRCreatePostAttachmentAdapter(getContext(), attachments, thumbAttachments);
        adapter.setListener(this);
        attCollection.setAdapter(adapter);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Told whenever the options menu opens or closes, including when an add method hides the menu
     * before acting.
     */
    public interface OnSelectListener{
        void onShowOptions();
        void onHideOptions();
    }

    /**
     * Also turns btnMinMax into a minimize button; minimizeAttachement turns it back, so each tap
     * on it alternates between the two methods.
     */
    public void showAttachmentView() {
        viewAttachment.setVisibility(VISIBLE);
        attCollection.setVisibility(VISIBLE);
        btnMinMax.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_minimize));
        btnMinMax.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                minimizeAttachement();
            }
        });
    }
    public void hideAttachmentView() {
        viewAttachment.setVisibility(GONE);
    }

    /**
     * Hides only the list and keeps the bar with btnMinMax visible, so the user can open the list
     * again.
     */
    public void minimizeAttachement() {
        attCollection.setVisibility(GONE);
        btnMinMax.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_maximize));
        btnMinMax.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentView();
            }
        });
    }

    public void showOptionsView() {
        viewOptions.setVisibility(VISIBLE);
        if (onSelectListener != null) {
            onSelectListener.onShowOptions();
        }
    }

    public void hideOptionsView() {
        viewOptions.setVisibility(GONE);
        if (onSelectListener != null) {
            onSelectListener.onHideOptions();
        }
    }

    /**
     * Shows the six bar buttons as a group; btnMinMax and btnClose keep their own visibility.
     */
    public void showButtons() {
        btnImage.setVisibility(VISIBLE);
        btnVideo.setVisibility(VISIBLE);
        btnDocument.setVisibility(VISIBLE);
        btnMore.setVisibility(VISIBLE);
        btnLocation.setVisibility(VISIBLE);
        btnAudio.setVisibility(VISIBLE);
    }

    public void hideButtons() {
        btnImage.setVisibility(GONE);
        btnVideo.setVisibility(GONE);
        btnDocument.setVisibility(GONE);
        btnMore.setVisibility(GONE);
        btnLocation.setVisibility(GONE);
        btnAudio.setVisibility(GONE);
    }

    /**
     * Call after any change to the two lists: the panel shows when at least one attachment exists,
     * listener receives both lists, and the adapter redraws.
     */
    public void reloadAttachment() {
        if (attachments.size() > 0) {
            showAttachmentView();
        } else {
            hideAttachmentView();
        }
        checkValid();
        attCollection.getAdapter().notifyDataSetChanged();
    }

    /**
     * After the clear the size check always takes the hide branch, yet listener still receives the
     * now empty lists.
     */
    public void resetAttachments() {
        attachments.clear();
        thumbAttachments.clear();
        if (attachments.size() > 0) {
            showAttachmentView();
        } else {
            hideAttachmentView();
        }
        checkValid();
        attCollection.getAdapter().notifyDataSetChanged();
    }

    /**
     * Forwards both lists to listener when one is set; with no listener a change is only shown in
     * this view.
     */
    private void checkValid() {
        if (listener != null) {
            listener.onUpdateAttachments(attachments, thumbAttachments);
        }
    }

    /**
     * With canMix the total count is compared with documentLimit. Otherwise the image bound
     * applies only while images are held, because picking images over another kind clears the list
     * first. Example: 32 images held blocks a new pick, while 32 documents held still opens the
     * dialog.
     */
    private void addImage()
    {
        hideOptionsView();
        if (canMix) {
            if (attachments.size() >= documentLimit) {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
            } else {
                showTakePhotosDialog();
            }
        } else if (selectedType == Type.image && attachments.size() >= imageLimit) {
            MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maximages, imageLimit));
        } else {
            showTakePhotosDialog();
        }
    }

    /**
     * No limit check: once the video finishes compressing, VideoCompressAsyncTask replaces every
     * attachment with it.
     */
    private void addVideo()
    {
        hideOptionsView();
        showTakeVideosDialog();
    }

    /**
     * Same rule as addImage applied to documents: without canMix the bound applies only while
     * documents are already held.
     */
    private void addDocument()
    {
        hideOptionsView();
        if (canMix) {
            if (attachments.size() >= documentLimit) {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
            } else {
                chooseDocuments();
            }
        } else if (selectedType == Type.document && attachments.size() >= documentLimit) {
            MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
        } else {
            chooseDocuments();
        }
    }

    /**
     * Opens a blank event form under request code 1117, the same code editAttachment uses for an
     * existing event; the editMode extra tells the two cases apart.
     */
    private void addEvent() {
        hideOptionsView();
        Intent intent = new Intent(getContext(), KREventFormActivity.class);
        intent.putExtra("editMode", false);
        ((Activity)getContext()).startActivityForResult(intent, 1117);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * A new checklist uses request code 1126, shared with editing a list in editAttachment.
     */
    private void addList() {
        hideOptionsView();
        Intent intent = new Intent(getContext(), KRPostListActivity.class);
        intent.putExtra("editMode", false);
        ((Activity)getContext()).startActivityForResult(intent, 1126);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * A new poll uses request code 1125, shared with editing a poll in editAttachment.
     */
    private void addPoll() {
        hideOptionsView();
        Intent intent = new Intent(getContext(), KRPostPollActivity.class);
        intent.putExtra("editMode", false);
        ((Activity)getContext()).startActivityForResult(intent, 1125);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Passes klassID and uses request code 1124; the host activity is also finished right after
     * the form starts.
     */
    private void addHomework() {
        hideOptionsView();
        Intent intent = new Intent(getContext(), KRPostHomeworkActivity.class);
        intent.putExtra("klassID", klassID);
        ((Activity)getContext()).startActivityForResult(intent, 1124);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        ((Activity)getContext()).finish();
    }

    /**
     * Builds the Play Services place picker under request code 1118. If Play Services is missing
     * or needs repair, both exceptions are only logged and no screen opens.
     */
    private void addLocation()
    {
        hideOptionsView();
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            Intent intent = builder.build((Activity)getContext());
            ((Activity)getContext()).startActivityForResult(intent, 1118);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only with canMix is the count checked, against documentLimit; otherwise a new audio replaces
     * the current attachments, so no bound is needed.
     */
    private void addAudio()
    {
        hideOptionsView();
        if (canMix) {
            if (attachments.size() >= documentLimit) {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
            } else {
                showAudioDialog();
            }
        } else {
            showAudioDialog();
        }
    }

    /**
     * Needs camera and storage access. Without it the request goes out with code 1202, and
     * onPermissionsGranted reopens this dialog after a grant. Items map by index: 0 album
     * multi-pick, 1 single image import, 2 camera, 3 cancel.
     */
    private void showTakePhotosDialog() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] items = {
                    getContext().getString(R.string.str_label_gallery),
                    getContext().getString(R.string.str_label_import_drive),
                    getContext().getString(R.string.str_label_camera),
                    getContext().getString(R.string.str_label_cancel)
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        chooseFromGallery();
                    }
                    if (item == 1) {
                        chooseImage();
                    }
                    if (item == 2) {
                        takePhoto();
                    }
                    if (item == 3) {
                        // A list dialog already closes when an item is tapped, so cancel does
                        // nothing more.
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_camera),
                    1202, perms);
        }
    }

    /**
     * Tells the album picker how many images may still be added. Without canMix: 30 images held
     * gives 32 - 30 = 2, but if another kind is held the pick clears it, so the full 32 is
     * allowed. With canMix the same logic uses documentLimit against everything held.
     */
    private void chooseFromGallery()
    {
        Intent intent = new Intent(getContext(), AlbumSelectActivity.class);
        // set limit on number of images that can be selected
        if (! canMix) {
            if (selectedType != Type.image) {
                intent.putExtra("limit", imageLimit);
            } else {
                intent.putExtra("limit", imageLimit - attachments.size());
            }
        } else {
            if (selectedType != Type.document) {
                intent.putExtra("limit", imageLimit);
            } else {
                intent.putExtra("limit", documentLimit - attachments.size());
            }
        }
        ((Activity)getContext()).startActivityForResult(intent, 1116);
    }

    /**
     * Stores the output name in filename, which didFinishTakingPicture reads later, so this must
     * run first and recordAudio, which uses the same field, must not run in between. Example name:
     * IMG- plus the current epoch milliseconds plus .jpg.
     */
    public void takePhoto()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        filename = "IMG-" + new Date().getTime() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtil.UrifromFilename(getContext(), filename));
        ((Activity)getContext()).startActivityForResult(intent, 1112);
    }

    /**
     * Offered by editAttachment for image KRFiles; both choices store the file in editFile so
     * didEditPicture knows which attachment to update.
     */
    public void showEditImageDialog(final KRFile file) {
        final CharSequence[] items = {
                getContext().getString(R.string.str_label_crop),
                getContext().getString(R.string.str_label_blur),
                getContext().getString(R.string.str_label_cancel)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.str_guide_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item] == getContext().getString(R.string.str_label_crop)) {
                    cropImage(file);
                }
                if (items[item] == getContext().getString(R.string.str_label_blur)) {
                    blurImage(file);
                }
                if (items[item] == getContext().getString(R.string.str_label_cancel)) {
                    builder.setCancelable(true);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sets editFile before starting the cropper with guidelines on the file's local copy.
     */
    public void cropImage(KRFile file) {
        editFile = file;
        CropImage.activity(Uri.fromFile(file.toFile()))
                .setGuidelines(CropImageView.Guidelines.ON)
                .start((Activity)getContext());
    }

    /**
     * Sets editFile and passes the local path as the path extra under request code 1119.
     */
    public void blurImage(KRFile file) {
        Intent intent = new Intent(getContext(), BlurImageActivity.class);
        editFile = file;
        intent.putExtra("path", file.toFile().getPath());
        ((Activity)getContext()).startActivityForResult(intent, 1119);
    }

    /**
     * Same pattern as the photo dialog with RECORD_AUDIO added for filming; the permission request
     * uses code 1203. Items: 0 gallery video, 1 video import, 2 in-app camera, 3 cancel.
     */
    private void showTakeVideosDialog() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] items = {
                    getContext().getString(R.string.str_label_gallery),
                    getContext().getString(R.string.str_label_import_drive),
                    getContext().getString(R.string.str_label_camera),
                    getContext().getString(R.string.str_label_cancel)
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_video));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        chooseVideoFromGallery();
                    }
                    if (item == 1) {
                        chooseVideo();
                    }
                    if (item == 2) {
                        takeVideo();
                    }
                    if (item == 3) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_camera),
                    1203, perms);
        }
    }

    /**
     * Records with KRCameraActivity under request code 1113.
     */
    public void takeVideo()
    {
        Intent intent = new Intent(getContext(), KRCameraActivity.class);
        ((Activity)getContext()).startActivityForResult(intent, 1113);
    }

    /**
     * Same content picker as chooseVideo; only the request code differs, 1114 here and 1127 there.
     */
    private void chooseVideoFromGallery()
    {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)getContext()).startActivityForResult(intent, 1114);
    }

    private void chooseDocuments()
    {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Intent intent = new Intent();
            intent.setType("application/*,file/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((Activity)getContext()).startActivityForResult(intent, 1115);
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_storage),
                    1201, perms);
        }
    }

    /**
     * Needs microphone and storage access, requested under code 1206. The chosen item is matched
     * against its label string to pick the gallery or the recorder.
     */
    private void showAudioDialog() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] items = {
                    getContext().getString(R.string.str_label_gallery_audio),
                    getContext().getString(R.string.str_label_recore_audio),
                    getContext().getString(R.string.str_label_cancel)
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_audio));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (items[item] == getContext().getString(R.string.str_label_gallery_audio)) {
                        chooseAudio();
                    }
                    if (items[item] == getContext().getString(R.string.str_label_recore_audio)) {
                        recordAudio();
                    }
                    if (items[item] == getContext().getString(R.string.str_label_cancel)) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_storage),
                    1206, perms);
        }
    }

    /**
     * Single image import under code 1128; didSelectImage takes one Uri and accepts only image
     * content.
     */
    private void chooseImage()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)getContext()).startActivityForResult(intent, 1128);
    }

    private void chooseVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)getContext()).startActivityForResult(intent, 1127);
    }

    /**
     * Audio import under code 1122; didSelectAudio checks the result's MIME type or extension.
     */
    private void chooseAudio()
    {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)getContext()).startActivityForResult(intent, 1122);
    }

    /**
     * Like takePhoto, sets filename for didFinishRecordAudio. The recorder writes a 48 kHz stereo
     * WAV from the microphone to that path, waits for the user to start, keeps the screen on and
     * returns under code 1123.
     */
    public void recordAudio() {
        filename = "AUDIO-" + new Date().getTime() + ".wav";
        AndroidAudioRecorder.with((Activity)getContext())
                // Required
                .setFilePath(AppUtil.FilefromFilename(filename).getPath())
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark))
                .setRequestCode(1123)
                // Optional
                .setSource(AudioSource.MIC)
                .setChannel(AudioChannel.STEREO)
                .setSampleRate(AudioSampleRate.HZ_48000)
                .setAutoStart(false)
                .setKeepDisplayOn(true)
                // Start recording
                .record();
    }

    //------------------------------- Action Handler ------------------------------------

    public void didFinishTakingPicture() {
        // Without canMix a photo appends to images already held and otherwise clears the list
        // first. With canMix it joins the document list, and only a non-document kind such as a
        // video or an event is cleared.
        if (! canMix) {
            if (selectedType != Type.image) {
                attachments.clear();
                thumbAttachments.clear();
                selectedType = Type.image;
            }
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }

        final Context context = getContext();
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                // Add image attachment
                File img = AppUtil.FilefromFilename(filename);
                // Moves the captured file into a Klassroom folder, passing the keeplocal flag with
                // default true. A null result skips the photo with no message.
                File file = AppUtil.moveImageToDir(context, "Klassroom",img, KRUtils.getFlagForKey("keeplocal", true));
                if (file != null) {
                    try {
                        if (file.exists()) {
                            // Glide's get() blocks, which is why this runs in doInBackground. The
                            // image is scaled to fit within 1280x1280, encoded as JPEG at quality
                            // 80 into the KRFile data, and the Bitmap itself becomes the
                            // thumbnail.
                            final Bitmap bitmap = Glide.with(context).load(file).asBitmap().fitCenter().into(1280, 1280).get();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            byte[] byteArray = baos.toByteArray();
                            final KRFile krFile = new KRFile();
                            krFile.setPath(file.getPath());
                            krFile.setFileName(file.getName());
                            krFile.setData(byteArray);
                            krFile.setMimeType("image");
                            // Reset once used; the next photo needs a fresh takePhoto to set it
                            // again.
                            filename = null;

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both lists grow together on the UI thread, keeping their
                                    // indexes aligned and the adapter change on the main thread.
                                    attachments.add(krFile);
                                    thumbAttachments.add(bitmap);
                                    ProgressDlg.closeprocess(context);
                                    reloadAttachment();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();

        // Runs at once, before the task finishes, so a cleared list shows immediately; the new
        // photo appears with the reload in the UI callback.
        reloadAttachment();
    }

    /**
     * Gets the path of a cropped or blurred image. The new JPEG bytes replace editFile's data in
     * place and its thumbnail at the same index, then the temporary file is deleted. editFile must
     * still be in attachments, since indexOf would return -1 and set would throw.
     */
    public void didEditPicture(String path) {
        if (editFile != null) {
            File file = new File(path);
            Bitmap bitmap = ImageUtil.rotateBitmap(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] byteArray = baos.toByteArray();
            final int index = attachments.indexOf(editFile);
            final KRFile krFile = editFile;
            krFile.setData(byteArray);
            thumbAttachments.set(index, bitmap);
            if (file.exists()) {
                file.delete();
            }
        }
        reloadAttachment();
    }

    public void didSelectImagesFromGallery(ArrayList<Image> images) {
        // Same type rule as didFinishTakingPicture, applied once before any image is processed.
        if (! canMix) {
            if (selectedType != Type.image) {
                attachments.clear();
                thumbAttachments.clear();
                selectedType = Type.image;
            }
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }

        // Example: with 3 attachments kept and 2 images picked, end is 5. The progress dialog
        // closes once the list reaches 5 entries, one fewer for each image that fails to decode.
        final int[] end = {attachments.size() + images.size()};
        // Shown before the tasks start and closed by whichever UI callback brings attachments up
        // to end.
        ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_compressing_image));
        for (final Image img : images) {
            final Context context = getContext();
            try {
                // execute() runs AsyncTasks one after another on a single background thread. Each
                // result is therefore added on the UI thread at the end of the list, in the order
                // the images were picked.
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected Void doInBackground(Integer... integers) {
                        File imgFile = new  File(img.path);
                        try {
                            // Each picked image is read from its local path, scaled to fit
                            // 1280x1280 and stored as JPEG at quality 80.
                            Bitmap bitmap = Glide.with(context).load(imgFile).asBitmap().fitCenter().into(1280, 1280).get();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            byte[] byteArray = baos.toByteArray();
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // Recycled once its bytes are taken, since gallery picks use the path
                            // string as thumbnail, not this Bitmap.
                            bitmap.recycle();
                            final KRFile krFile = new KRFile();
                            krFile.setFileName(img.name);
                            krFile.setData(byteArray);
                            krFile.setMimeType("image");

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    attachments.add(krFile);
                                    if (attachments.size() == end[0]) {
                                        ProgressDlg.closeprocess(context);
                                        reloadAttachment();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Earlier results are already in place, so this image's
                                    // thumbnail sits at the current end of attachments.
                                    thumbAttachments.remove(attachments.size());
                                    end[0]--;
                                    if (attachments.size() == end[0]) {
                                        ProgressDlg.closeprocess(context);
                                        reloadAttachment();
                                    }
                                }
                            });
                        }
                        return null;
                    }
                }.execute();

                // The path thumbnail is added during the loop on the UI thread, while each KRFile
                // arrives later through a posted Runnable, so thumbAttachments runs ahead of
                // attachments until every task has reported.
                thumbAttachments.add(img.path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Refreshes with the lists as they stand; the last callback to reach end does the final
        // reload.
        reloadAttachment();
    }

    /**
     * Unlike gallery picks, without canMix one imported image always replaces every attachment,
     * even other images.
     */
    public void didSelectImage(final Uri fileuri) {
        if (! canMix) {
            attachments.clear();
            thumbAttachments.clear();
            selectedType = Type.image;
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }
        // Content URIs are checked by MIME type and named by the provider's DISPLAY_NAME; other
        // URIs resolve to a file and are checked by extension.
        if ("content".equalsIgnoreCase(fileuri.getScheme())) {
            ContentResolver resolver = getContext().getContentResolver();
            String type = resolver.getType(fileuri);
            if (type.contains("image")) {
                Cursor returnCursor = getContext().getContentResolver().query(fileuri, null, null, null, null);
                returnCursor.moveToFirst();
                final String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();
                try {
                    final Context context = getContext();
                    ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_compressing_image));
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                final Bitmap bitmap = Glide.with(context).load(fileuri).asBitmap().fitCenter().into(1280, 1280).get();
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                byte[] byteArray = baos.toByteArray();
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                KRFile krFile = new KRFile();
                                krFile.setFileName(name);
                                krFile.setData(byteArray);
                                krFile.setMimeType("image");
                                attachments.add(krFile);

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDlg.closeprocess(context);
                                        thumbAttachments.add(bitmap);
                                        reloadAttachment();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                MessageDialog.showAlertMsg(getContext(), "Klassroom",getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        } else {
            final File attachFile = AppUtil.getFile(getContext(), fileuri);
            if (attachFile.exists()) {
                // Accepted when the lower-cased extension contains one of these; photo.JPEG gives
                // jpeg, which matches.
                String[] validTypes = {"png", "jpg", "jpeg"};
                boolean acceptfile = false;
                for (String type: validTypes) {
                    if (FilenameUtils.getExtension(attachFile.getPath()).toLowerCase().contains(type)) {
                        acceptfile = true;
                    }
                }
                if (acceptfile) {
                    final Context context = getContext();
                    ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_compressing_image));
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                final Bitmap bitmap = Glide.with(context).load(fileuri).asBitmap().fitCenter().into(1280, 1280).get();
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                byte[] byteArray = baos.toByteArray();
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                KRFile krFile = new KRFile();
                                krFile.setFileName(attachFile.getName());
                                krFile.setData(byteArray);
                                krFile.setMimeType("image");
                                attachments.add(krFile);

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDlg.closeprocess(context);
                                        thumbAttachments.add(bitmap);
                                        reloadAttachment();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                } else {
                    MessageDialog.showAlertMsg(getContext(), "Klassroom",getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            }
        }
    }

    /**
     * Replaces every attachment, marks the type as video and clears editFile, so the compressed
     * result becomes a new KRFile.
     */
    public void didFinishTakingVideo(Uri muri) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.video;
        editFile = null;

        Uri videoUri = muri;
        File videofile = AppUtil.getFile(getContext(), videoUri);
        // Moves the recording into a Klassroom folder with the keeplocal flag, default true; the
        // trimmer opens only when the moved file exists.
        File vfile = AppUtil.moveMovieToDir(getContext(), "Klassroom",videofile, KRUtils.getFlagForKey("keeplocal", true));
        if (vfile.exists()) {
            Uri vuri = FileUtils.getUri(vfile);
            startTrimActivity(vuri);
        }
    }

    /**
     * Leaves the lists alone; they are replaced only when VideoCompressAsyncTask finishes.
     * editFile is cleared so that result becomes a new KRFile.
     */
    public void didSelectVideo(Uri fileuri) {
        toDelete = false;
        editFile = null;
        File fileimport = AppUtil.getFile(getContext(), fileuri);
        // Nothing happens when the URI does not resolve to an existing file.
        if (fileimport.exists()) {
            Uri videoUri = FileUtils.getUri(fileimport);
            startTrimActivity(videoUri);
        }
    }

    /**
     * Gets the trimmed video. Files above 80,000,000 bytes ask whether to compress and smaller
     * ones go through as they are; every path starts the task with delete false. Example: a
     * 95,000,000-byte clip shows the prompt, a 40,000,000-byte clip does not.
     */
    public void didEditVideo(Uri resultUri) {
        File file = AppUtil.getFile(getContext(), resultUri);
        String filePath= KRFileUtil.getUriRealPath(getContext(), resultUri);
        final String destinationPath = new File(Constants.CACHE_DIR).getPath();
        if (file.exists()) {
            if (file.length() > 80000000L) {
                final File f = file;
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_compress_video),
                        R.string.str_btn_compress_video, R.string.str_btn_nocompress_video, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new VideoCompressAsyncTask((Activity)getContext(), false, true).execute(f.toURI().toString(), destinationPath);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new VideoCompressAsyncTask((Activity)getContext(), false, false).execute(f.toURI().toString(), destinationPath);
                            }
                        }
                );
            } else {
                new VideoCompressAsyncTask((Activity)getContext(), false, false).execute(file.toURI().toString(), destinationPath);
            }
        }
    }

    /**
     * Opens the trimmer only when the URI resolves to an existing file, passing its path as
     * video_path under request code 1120.
     */
    private void startTrimActivity(@NonNull Uri uri) {
        Intent intent = new Intent(getContext(), TrimmerActivity.class);
        File fimported = AppUtil.getFile(getContext(), uri);
        if (fimported.exists()) {
            intent.putExtra("video_path", FileUtils.getPath(getContext(), uri));
            ((Activity)getContext()).startActivityForResult(intent, 1120);
        }
    }

    /**
     * Turns a trimmed video into the single video attachment: optionally compresses it in the
     * background, deletes the source if asked, builds a micro thumbnail and replaces both lists
     * with one entry. Its own toDelete field hides the view's field of the same name.
     */
    class VideoCompressAsyncTask extends AsyncTask<String, String, String> {
        Context mContext;
        String sourceUriString;
        boolean toDelete = true;
        boolean toCompress = true;
        /**
         * delete removes the source file after the task; compress runs SiliCompressor instead of
         * attaching the file as it is.
         */
        public VideoCompressAsyncTask(Context context, boolean delete, boolean compress) {
            mContext = context;
            toDelete = delete;
            toCompress = compress;
        }
        /**
         * onPreExecute already runs on the UI thread, so the posted Runnable runs at once; the
         * progress dialog appears only when compressing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toCompress) {
                        ProgressDlg.showProcess(mContext, mContext.getString(R.string.str_guide_compressing_video));
                    }
                }
            });
        }

        /**
         * Returns the path to attach, or null when anything throws, which onPostExecute reports as
         * an import failure.
         */
        @Override
        protected String doInBackground(String... strings) {
            String filePath = null;
            try {
                // Kept in a field because onPostExecute needs it to delete the source.
                sourceUriString = strings[0];
                Uri sourceUri = Uri.parse(sourceUriString);
                File video = AppUtil.getFile(mContext, sourceUri);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(video.getAbsolutePath());
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                } finally {
                    // Released in finally even when reading the metadata fails.
                    retriever.release();
                }

                // Compress the video into the cache directory
                if (toCompress) {
                    String destinationDir = strings[1];
                    long preSize = video.length();

                    File toFile = new File(Constants.CACHE_DIR + "k" + video.getName());

                    // The compressed copy goes into Constants.CACHE_DIR and the returned path is
                    // what gets attached.
                    filePath = SiliCompressor.with(getContext()).compressVideo(video.getAbsolutePath(), Constants.CACHE_DIR);
                } else {
                    // Without compression the trimmed file itself is attached.
                    filePath = video.getAbsolutePath();
                }
                return filePath;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Deletes the source only when the task was built with delete true; every call in the
            // code here passes false.
            if (toDelete) {
                Uri sourceUri = Uri.parse(sourceUriString);
                File imgFile = FileUtils.getFile(getContext(), sourceUri);
                if (imgFile == null) {
                    imgFile = new File(sourceUri.toString());
                }
                if (imgFile.exists()) {
                    imgFile.delete();
                }
            }
            // A null path means doInBackground failed: the dialog closes and an import error
            // shows, and the lists stay as they were.
            if (s == null) {
                ProgressDlg.closeprocess(mContext);
                MessageDialog.showAlertMsg(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.str_dialog_content_cantimportfile));
                return;
            }
            File file = new File(s);
            System.out.println(file.length());
            // MICRO_KIND makes a small frame image used as the video's thumbnail.
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);

            // Case video editing
            KRFile attFile = editFile;
            // When a video was opened for editing, that same KRFile object gets the new file;
            // otherwise a fresh video KRFile is named after the output file.
            if (editFile == null) {
                attFile = new KRFile();
                attFile.setFileName(file.getName());
                attFile.setMimeType("video");
            }
            attFile.setTmpFile(file);
            // Both lists are emptied first, so the video becomes the only attachment.
            attachments.clear();
            thumbAttachments.clear();
            attachments.add(attFile);
            thumbAttachments.add(bmp);
            filename = null;

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onPostExecute already runs on the UI thread, so this Runnable runs
                    // immediately.
                    reloadAttachment();
                    ProgressDlg.closeprocess(mContext);
                }
            });
        }
    }

    /**
     * Builds a document KRFile. Content URIs need a MIME type containing application and are read
     * fully into memory; other URIs need a listed extension and keep a File reference. Another
     * kind in the list is cleared first, then documents accumulate.
     */
    public void didSelectFile(final Uri fileuri) {
        if ("content".equalsIgnoreCase(fileuri.getScheme())) {
            ContentResolver resolver = getContext().getContentResolver();
            String type = resolver.getType(fileuri);
            if (type.contains("application")) {
                Cursor returnCursor = getContext().getContentResolver().query(fileuri, null, null, null, null);
                returnCursor.moveToFirst();
                String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();
                try {
                    InputStream iStream = getContext().getContentResolver().openInputStream(fileuri);
                    byte[] inputData;
                    try {
                        // The stream is closed quietly in finally even when reading fails; the
                        // failure reaches the catch and shows the import error.
                        inputData = IOUtils.toByteArray(iStream);
                    } finally {
                        IOUtils.closeQuietly(iStream);
                    }
                    KRFile krFile = new KRFile();
                    krFile.setFileName(name);
                    krFile.setMimeType("document");
                    krFile.setData(inputData);
                    if (selectedType != Type.document) {
                        attachments.clear();
                        thumbAttachments.clear();
                        selectedType = Type.document;
                    }
                    attachments.add(krFile);
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_file));
                    reloadAttachment();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            } else {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        } else {
            File attachFile = AppUtil.getFile(getContext(), fileuri);
            if (attachFile.exists()) {
                // Matched by substring of the lower-cased extension, so docx matches doc, xlsx
                // matches xls, pages matches page and numbers matches number.
                String[] validTypes = {"pdf", "doc", "xls", "ppt", "page", "number", "key", "psd"};
                boolean acceptfile = false;
                for (String type: validTypes) {
                    if (FilenameUtils.getExtension(attachFile.getPath()).toLowerCase().contains(type)) {
                        acceptfile = true;
                    }
                }
                if (acceptfile) {
                    KRFile krFile = new KRFile();
                    krFile.setFileName(attachFile.getName());
                    krFile.setMimeType("document");
                    krFile.setData(attachFile);
                    if (selectedType != Type.document) {
                        attachments.clear();
                        thumbAttachments.clear();
                        selectedType = Type.document;
                    }
                    attachments.add(krFile);
                    // Every document uses the same file icon as its thumbnail.
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_file));
                    reloadAttachment();
                } else {
                    MessageDialog.showAlertMsg(getContext(), "Klassroom",getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            }
        }
    }

    /**
     * Wraps the WAV written by recordAudio: it is moved into a Klassroom folder and attached as a
     * temp-file KRFile with the audio icon. Without canMix it replaces everything; with canMix it
     * joins the document list.
     */
    public void didFinishRecordAudio() {
        if (! canMix) {
            attachments.clear();
            thumbAttachments.clear();
            selectedType = Type.audio;
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }

        // filename was set by recordAudio and is reset below after use.
        File t = AppUtil.FilefromFilename(filename);
        File m = AppUtil.moveAudioToDir(getContext(), "Klassroom",t, KRUtils.getFlagForKey("keeplocal", true));

        KRFile krFile = new KRFile();
        krFile.setFileName(m.getName());
        krFile.setTmpFile(m);
        krFile.setMimeType("audio");
        attachments.add(krFile);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_audio));
        filename = null;
        reloadAttachment();
    }

    /**
     * Same checks as didSelectFile but for audio: content needs a MIME type containing audio, and
     * files need mp3, aac, wav or m4a in their extension.
     */
    public void didSelectAudio(final Uri fileuri) {
        if ("content".equalsIgnoreCase(fileuri.getScheme())) {
            ContentResolver resolver = getContext().getContentResolver();
            String type = resolver.getType(fileuri);
            if (type.contains("audio")) {
                Cursor returnCursor = getContext().getContentResolver().query(fileuri, null, null, null, null);
                returnCursor.moveToFirst();
                String name = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();
                try {
                    InputStream iStream = getContext().getContentResolver().openInputStream(fileuri);
                    byte[] inputData;
                    try {
                        inputData = IOUtils.toByteArray(iStream);
                    } finally {
                        IOUtils.closeQuietly(iStream);
                    }
                    KRFile krFile = new KRFile();
                    krFile.setFileName(name);
                    krFile.setMimeType("audio");
                    krFile.setData(inputData);

                    // The type switch comes only after the bytes are read, so a failed read leaves
                    // the current attachments untouched.
                    if (! canMix) {
                        attachments.clear();
                        thumbAttachments.clear();
                        selectedType = Type.audio;
                    } else {
                        if (selectedType != Type.document) {
                            attachments.clear();
                            thumbAttachments.clear();
                        }
                        selectedType = Type.document;
                    }

                    attachments.add(krFile);
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_audio));
                    reloadAttachment();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDialog.showAlertMsg(getContext(), "Klassroom",getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            } else {
                MessageDialog.showAlertMsg(getContext(), "Klassroom",getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        } else {
            File attachFile = AppUtil.getFile(getContext(), fileuri);
            if (attachFile.exists()) {
                String[] validTypes = {"mp3", "aac", "wav", "m4a"};
                boolean acceptfile = false;
                for (String type: validTypes) {
                    if (FilenameUtils.getExtension(attachFile.getPath()).toLowerCase().contains(type)) {
                        acceptfile = true;
                    }
                }
                if (acceptfile) {
                    KRFile krFile = new KRFile();
                    krFile.setFileName(attachFile.getName());
                    krFile.setMimeType("audio");
                    krFile.setTmpFile(attachFile);

                    if (! canMix) {
                        attachments.clear();
                        thumbAttachments.clear();
                        selectedType = Type.audio;
                    } else {
                        if (selectedType != Type.document) {
                            attachments.clear();
                            thumbAttachments.clear();
                        }
                        selectedType = Type.document;
                    }

                    attachments.add(krFile);
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_audio));
                    reloadAttachment();
                } else {
                    MessageDialog.showAlertMsg(getContext(), "Klassroom",getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            }
        }
    }

    /**
     * Event, list, poll and homework picks each clear both lists and add one object with a fixed
     * icon, so that object stays alone until the next pick.
     */
    public void didSelectEvent(KRPostEvent event) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.event;
        attachments.add(event);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attached_event));
        reloadAttachment();
    }

    public void didSelectList(KRPostChecklist checklist) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.list;
        attachments.add(checklist);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.list));
        reloadAttachment();
    }

    public void didSelectPoll(KRPostPoll poll) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.poll;
        attachments.add(poll);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.poll));
        reloadAttachment();
    }

    public void didSelectHomework(KRPostHomework homework) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.homework;
        attachments.add(homework);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_homework));
        reloadAttachment();
    }

    /**
     * Copies the coordinates, name and address of the picked Place into a KRPostLocation that
     * replaces all attachments.
     */
    public void didSelectLocation(Place place) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.location;
        KRPostLocation location = new KRPostLocation();
        location.setLatitude(place.getLatLng().latitude);
        location.setLongitude(place.getLatLng().longitude);
        location.setName(place.getName().toString());
        location.setAddress(place.getAddress().toString());
        attachments.add(location);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attached_location));
        reloadAttachment();
    }

    /**
     * Reopens the dialog whose permissions were just granted: 1202 photos, 1203 videos, 1206
     * audio.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 1202) {
            showTakePhotosDialog();
        }

        if (requestCode == 1203) {
            showTakeVideosDialog();
        }

        if (requestCode == 1206) {
            showAudioDialog();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Images offer crop or blur. Videos set editFile before the trimmer so the compressed result
     * updates this same KRFile. Event goes as an extra, list and poll are serialized, each with
     * editMode true. Homework is handed over through KlassroomManager's cacheHomework with the
     * homeworkcache flag.
     */
    @Override
    public void editAttachment(Object attachment) {
        if (attachment instanceof KRFile) {
            KRFile file = (KRFile)attachment;
            if (file.getMimeType().equalsIgnoreCase("image")) {
                showEditImageDialog(file);
            }
            if (file.getMimeType().equalsIgnoreCase("video")) {
                editFile = file;
                startTrimActivity(FileUtils.getUri(file.toFile()));
            }
        }
        if (attachment instanceof KRPostEvent) {
            KRPostEvent event = (KRPostEvent)attachment;
            Intent intent = new Intent(getContext(), KREventFormActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("event", event);
            ((Activity)getContext()).startActivityForResult(intent, 1117);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        if (attachment instanceof KRPostChecklist) {
            KRPostChecklist list = (KRPostChecklist)attachment;
            Intent intent = new Intent(getContext(), KRPostListActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("list", AppUtil.serializeObject(list));
            ((Activity)getContext()).startActivityForResult(intent, 1126);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        if (attachment instanceof KRPostPoll) {
            KRPostPoll poll = (KRPostPoll)attachment;
            Intent intent = new Intent(getContext(), KRPostPollActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("poll", AppUtil.serializeObject(poll));
            ((Activity)getContext()).startActivityForResult(intent, 1125);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        if (attachment instanceof KRPostHomework) {
            KRPostHomework homework = (KRPostHomework)attachment;
            Intent intent = new Intent(getContext(), KRPostHomeworkActivity.class);
            intent.putExtra("klassID", klassID);
            intent.putExtra("homeworkcache", true);
            KlassroomManager.getInstance().cacheHomework = homework;
            ((Activity)getContext()).startActivityForResult(intent, 1124);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    @Override
    public void playAttachment(Object attachment) {
        if (attachment instanceof KRFile) {
            KRFile file = (KRFile)attachment;
            if (file.getMimeType().equalsIgnoreCase("video")) {
                Uri uri = FileUtils.getUri(file.toFile());
                Intent targetIntent = new Intent(Intent.ACTION_VIEW, uri);
                targetIntent.setDataAndType(uri, "video/*");
                ((Activity)getContext()).startActivityForResult(targetIntent, 1121);
            }
        }
    }

    /**
     * The index is taken before removal because thumbAttachments is trimmed by position; an
     * attachment not in the list only triggers the reload.
     */
    @Override
    public void removeAttachment(Object attachment) {
        final int index = attachments.indexOf(attachment);
        if (index >= 0) {
            attachments.remove(attachment);
            thumbAttachments.remove(index);
            if (listener != null) {
                listener.onRemoveAttachments(attachment);
            }
        }
        reloadAttachment();
    }

    /**
     * Deletes the file behind the returned URI; when FileUtils cannot resolve it, the URI string
     * itself is tried as a path.
     */
    public void didPlayVideo(Uri result) {
        File videofile = FileUtils.getFile(getContext(), result);
        if (videofile == null) {
            videofile = new File(result.toString());
        }
        if (videofile.exists()) {
            videofile.delete();
        }
    }

    /**
     * Copies each KRFile's thumbnail onto it by matching index; the counter also advances for
     * non-file entries so positions stay aligned. Example: attachments [a, b] with thumbnails [ta,
     * tb] gives a the thumb ta and b the thumb tb.
     */
    public ArrayList<KRFile> getFiles() {
        ArrayList<KRFile> result = new ArrayList<>();
        int index = 0;
        for (Object att : attachments) {
            if (att instanceof KRFile) {
                KRFile file = (KRFile)att;
                result.add(file);

                file.setThumb(thumbAttachments.get(index));
            }
            index ++;
        }
        return result;
    }

    /**
     * Each of these getters returns the first attachment of its type, or null when there is none.
     */
    public KRPostEvent getEvent() {
        for (Object att: attachments) {
            if (att instanceof  KRPostEvent) {
                return (KRPostEvent)att;
            }
        }
        return null;
    }

    public KRPostLocation getLocation() {
        for (Object att: attachments) {
            if (att instanceof  KRPostLocation) {
                return (KRPostLocation)att;
            }
        }
        return null;
    }

    public KRPostChecklist getList() {
        for (Object att: attachments) {
            if (att instanceof  KRPostChecklist) {
                return (KRPostChecklist)att;
            }
        }
        return null;
    }

    public KRPostPoll getPoll() {
        for (Object att: attachments) {
            if (att instanceof  KRPostPoll) {
                return (KRPostPoll)att;
            }
        }
        return null;
    }

    public KRPostHomework getHomework() {
        for (Object att: attachments) {
            if (att instanceof  KRPostHomework) {
                return (KRPostHomework)att;
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Kind of content in attachments; the pick handlers compare it with the incoming kind to
     * decide between clearing and appending.
     */
    enum Type {
        image,
        video,
        event,
        document,
        audio,
        location,
        poll,
        list,
        homework
    };
}
