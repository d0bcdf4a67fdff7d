/*
 * Implements a compose-area view that collects the attachments of a post or chat message: images,
 * videos, documents, audio, a location, an event, a checklist or a poll. Buttons and menu rows
 * call the add* methods. Those methods check limits and confirm a type change through
 * onNewAttachmentTypeAdding. They then ask for permissions and launch a picker, camera, recorder
 * or form on the hosting Activity with a request code from Constants. The public did* methods take
 * the picked media, clear the lists when the attachment kind changes, build KRFile or post objects
 * and append them. The two parallel lists, attachments and thumbAttachments, stay index-aligned,
 * and reloadAttachment refreshes the collapsible area, the listener and the adapter after each
 * change.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.BlurImageActivity;
import co.velvovex.klassroom.activity.KRCameraActivity;
import co.velvovex.klassroom.activity.KREventFormActivity;
import co.velvovex.klassroom.activity.TrimmerActivity;
import co.velvovex.klassroom.activity.postlist.KRPostListActivity;
import co.velvovex.klassroom.activity.postpoll.KRPostPollActivity;
import co.velvovex.klassroom.adapter.KRCreatePostAttachmentAdapter;
import co.velvovex.klassroom.listener.KRCreatePostAttachmentListener;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.player.video.VideoPlayerActivity;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostChecklist;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostKlassbook;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostLocation;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ImageUtil;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRRichTextToolbar;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.bumptech.glide.Glide;
import com.burhanrashid52.imageeditor.EditImageActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.iceteck.silicompressorr.FileUtils;
import com.iceteck.silicompressorr.SiliCompressor;
import com.sucho.placepicker.AddressData;
import com.sucho.placepicker.MapType;
import com.sucho.placepicker.PlacePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Gets permission results through the EasyPermissions callbacks. It also gets edit, play and
 * remove requests from its attachment adapter, because init registers this view as the adapter's
 * listener.
 */
public class KRPostMessageAttachmentView extends FrameLayout implements  EasyPermissions.PermissionCallbacks, KRCreatePostAttachmentListener {
    private LinearLayout viewMenuDocument;
    private LinearLayout viewMenuAudio;
    private LinearLayout viewMenuVideo;
    private LinearLayout viewMenuPhoto;
    private LinearLayout viewMenuLocation;
    private LinearLayout viewMenuEvent;
    private LinearLayout viewMenuPoll;
    private LinearLayout viewMenuList;


    /**
     * Kinds of attachment a post can hold. selectedType records which kind the current lists
     * contain, and a change of kind makes the did* methods replace the lists instead of appending.
     */
    public enum Type {
        image,
        video,
        event,
        document,
        audio,
        location,
        poll,
        list,
        homework,
        klassbook
    }

    KRKlass klass = null;
    /**
     * Attachment objects in display order: KRFile for media and documents, or a single
     * KRPostEvent, KRPostChecklist, KRPostPoll or KRPostLocation. Every add and remove also
     * touches thumbAttachments at the same index.
     */
    public ArrayList<Object> attachments = new ArrayList<>();
    /**
     * Thumbnail for the attachment at the same index. It is a Bitmap for camera, content-URI and
     * video items and for the document, audio, event, list, poll and location icons. For gallery
     * images it is the path String. getFiles and removeAttachment depend on this index match.
     */
    public ArrayList<Object> thumbAttachments = new ArrayList<>();

    /**
     * Count limits used by the add* checks and by the pickers. These starting values last only
     * until setKlass runs; setKlass replaces them with class rules or with its own defaults.
     */
    int imageLimit = 32;
    int audioLimit = 10;
    int documentLimit = 32;
    /**
     * Maximum document size in whole megabytes. isFileSizeAcceptable rejects a file whose
     * rounded-down size in MiB reaches this value.
     */
    int documentSizeLimit = 20; // MB
    int videoLimit = 1;
    /**
     * Number of videos currently in attachments. VideoCompressAsyncTask raises it when it appends
     * a new video, removeAttachment lowers it, resetAttachments zeroes it, and addVideo compares
     * it with videoLimit.
     */
    int videoCount = 0;

    LinearLayout viewAttachment;
    LinearLayout viewMenu;
    RecyclerView attCollection;

    /**
     * When true, images, videos and audio are all filed under Type.document. They can then share
     * one list and are counted against documentLimit.
     */
    public boolean canMix = false;
    /**
     * Target URI of the current camera photo or audio recording. takePhoto or recordAudio sets it,
     * and addTakenPictureToAttachments or addAudioToAttachments reads it later, so a new capture
     * started before the result arrives overwrites it.
     */
    private Uri fileUri;
    String filename;
    String klassID;
    /**
     * Kind of the current attachments. It is null until setCanMix or a did* method sets it, and
     * onNewAttachmentTypeAdding and the did* methods compare against it to decide whether to clear
     * the lists.
     */
    public Type selectedType;

    /**
     * Gets onUpdateAttachments after every reload and onRemoveAttachments for items removed one by
     * one or cleared in chat mode. Each call is skipped while this is null.
     */
    public KRPostMessageAttachmentViewListener listener;

    /**
     * Told when the options panel opens or closes. It may stay null.
     */
    OnSelectListener onSelectListener;
    LinearLayout viewOptions;
    public ImageView btnImage;
    public ImageView btnVideo;
    public ImageView btnDocument;
    public ImageView btnLocation;
    public ImageView btnAudio;
    public ImageView btnMore;
    public ImageView btnMinMax;
    public ImageView btnClose;
    /**
     * Collapsible area that holds the attachment list. showAttachmentView, minimizeAttachement and
     * hideAttachmentView switch it.
     */
    public ExpandableLayout expandableLayout;
    /**
     * Editor panel that the attachment toggle card expands and collapses.
     */
    public ExpandableLayout postMessageExpandable;
    public FrameLayout flMinMaxLine;
    public FrameLayout flToolbarLine;
    public TextView refTextView;

    public KRColorImageView imgAttachmentMinMax;
    public CardView cardViewAttachmentMinMax;

    private boolean isChat = false;
    boolean toDelete = false;

    private FusedLocationProviderClient fusedLocationClient;
    private boolean commandValidationFailedFlag = false;

    public KRRichTextToolbar editorToolbar;

    /**
     * KRFile being cropped, blurred, edited or trimmed. didEditPicture updates it in place, and
     * VideoCompressAsyncTask reuses it instead of creating a new file. addVideo and the compress
     * task reset it to null so the next video counts as new.
     */
    KRFile editFile;
    Type pickerType;
    private boolean isMinMaxVisible = true;

    /**
     * Every constructor ends in init, so views inflated from XML and views built in code get the
     * same children and listeners.
     */
    public KRPostMessageAttachmentView(Context context) {
        super(context);
        init();
    }

    public KRPostMessageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRPostMessageAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRPostMessageAttachmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * In chat mode, clearing the list on a kind change reports each removed item to the listener,
     * and the video gallery picker allows a single video.
     */
    public void setIsChat(boolean isChat) {
        this.isChat = isChat;
    }

    /**
     * Reads count and size limits from the class rules, using the second argument of getInt as the
     * fallback when a rule is absent. Without a class or rules, it uses 10 items per kind, one
     * video and 20 MB. These defaults replace the starting field values of 32 for images and
     * documents.
     */
    public void setKlass(KRKlass klass) {
        this.klass = klass;
        if(klass!=null && klass.getRules()!=null) {
            imageLimit = klass.getRules().getInt(KRRuleParameter.max_documents, 10);
            videoLimit = klass.getRules().getInt(KRRuleParameter.max_videos, 1);
            documentLimit = klass.getRules().getInt(KRRuleParameter.max_documents, 10);
            documentSizeLimit = klass.getRules().getInt(KRRuleParameter.max_file_size, 20);
        } else {
            imageLimit = 10;
            audioLimit = 10;
            videoLimit = 1;
            documentLimit = 10;
            documentSizeLimit = 20;
        }
    }

    /**
     * Also starts selectedType at document. With mixing on, the first mixed media add then neither
     * prompts nor clears, because every mixed kind is requested as document.
     */
    public void setCanMix(boolean canMix) {
        this.canMix = canMix;
        selectedType = Type.document;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    /**
     * Inflates the layout and keeps each child in a field. It starts with the attachment area and
     * the options panel hidden, then wires the toolbar buttons and options-menu rows to the shared
     * add* methods.
     */
    private void init() {
        inflate(getContext(), R.layout.view_postmessageattachment, this);
        btnImage = findViewById(R.id.id_postmessageattachment_btnimage);
        btnVideo = findViewById(R.id.id_postmessageattachment_btnvideo);
        btnDocument = findViewById(R.id.id_postmessageattachment_btndocument);
        btnLocation = findViewById(R.id.id_postmessageattachment_btnlocation);
        btnAudio = findViewById(R.id.id_postmessageattachment_btnaudio);
        btnMore = findViewById(R.id.btnMore);
        btnMinMax = findViewById(R.id.btnMinMax);
        btnClose = findViewById(R.id.btnClose);

        viewMenuPhoto = findViewById(R.id.viewMenuPhoto);
        viewMenuVideo = findViewById(R.id.viewMenuVideo);
        viewMenuDocument = findViewById(R.id.viewMenuDocument);
        viewMenuAudio = findViewById(R.id.viewMenuAudio);
        viewMenuLocation = findViewById(R.id.viewMenuLocation);
        viewMenuPoll = findViewById(R.id.viewMenuPoll);
        viewMenuList = findViewById(R.id.viewMenuList);
        viewMenuEvent = findViewById(R.id.viewMenuEvent);


        attCollection = findViewById(R.id.id_postmessageattachment_listattachment);
        viewAttachment = findViewById(R.id.id_postmessageattachment_viewattachment);
        viewMenu = findViewById(R.id.id_postmessageattachment_viewmenu);
        viewOptions = findViewById(R.id.viewOptions);
        expandableLayout = findViewById(R.id.expandableLayout);
        postMessageExpandable = findViewById(R.id.postMessageExpandable);
        flMinMaxLine = findViewById(R.id.flMinMaxLine);
        flToolbarLine = findViewById(R.id.flToolbarLine);
        cardViewAttachmentMinMax = findViewById(R.id.cardViewAttachmentMinMax);
        imgAttachmentMinMax = findViewById(R.id.imgAttachmentMinMax);

        editorToolbar = findViewById(R.id.editorToolbar);
        // Runs before setOnSelectListener can be called, so hiding the options panel here notifies
        // nobody.
        hideAttachmentView();
        hideOptionsView();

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

        // Location first checks the fine-location permission. When the permission is missing, the
        // request starts and addLocation runs later from onPermissionsGranted under
        // kPERMISSION_LOCATION.
        btnLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkLocationPermission())
                    addLocation();
            }
        });

        viewMenuLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkLocationPermission())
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

        // The adapter is built from the two list objects this view mutates and sends its edit,
        // play and remove callbacks here. reloadAttachment calls notifyDataSetChanged after each
        // change.
        KRCreatePostAttachmentAdapter adapter = new KRCreatePostAttachmentAdapter(getContext(), attachments, thumbAttachments);
        adapter.setListener(this);
        attCollection.setAdapter(adapter);

        // Toggles the editor panel. Collapsing it also minimizes a non-empty attachment area, and
        // expanding it shows the area again. The card look is then updated to match the new panel
        // state.
        cardViewAttachmentMinMax.setOnClickListener(v -> {
            if (postMessageExpandable.isExpanded()) {
                postMessageExpandable.collapse(true);
                if (attachments.size() > 0) {
                    minimizeAttachement();
                }
            } else {
                postMessageExpandable.expand(true);
                if (attachments.size() > 0) {
                    showAttachmentView();
                }
            }
            updateAttachmentButtonState();
        });
        // The text-style buttons show only while the editor panel is collapsed.
        postMessageExpandable.setOnExpansionUpdateListener((expansionFraction, state) -> editorToolbar.setTextStyleButtonVisible(!postMessageExpandable.isExpanded()));
        // The attachment toggle card hides while the rich-text toolbar is expanded, so the two
        // never show together.
        editorToolbar.setExpansionListener((expansionFraction, state) -> {
            cardViewAttachmentMinMax.setVisibility(editorToolbar.getExpandableLayoutToolbar().isExpanded() ? GONE : VISIBLE);
        });
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts a permission
     * request and returns false so the caller stops. When the system asks for a rationale, the
     * request waits until the user confirms a dialog. The context must be a BaseActivity for the
     * casts.
     */
    public boolean checkLocationPermission() {
        String perm = Manifest.permission.ACCESS_FINE_LOCATION;

        if (ContextCompat.checkSelfPermission(
                getContext(),perm) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    (BaseActivity) getContext(),
                    perm)) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.str_title_permission)
                        .setMessage(R.string.str_guide_permission_location)
                        .setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions((BaseActivity) getContext(),
                                        new String[]{perm},
                                        Constants.kPERMISSION_LOCATION);
                            }
                        })
                        .create().show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions((BaseActivity) getContext(),
                        new String[]{perm},
                        Constants.kPERMISSION_LOCATION);
            }
            // False even after the request has started, because a grant arrives later by request
            // code.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expanded: a 24 dp blue circle, since a 12 dp radius is half the side, with a white chevron.
     * Collapsed: a 30 dp white square with 3 dp corners and a dark attachment icon. The layout
     * params are changed in place and set back so the new size takes effect.
     */
    private void updateAttachmentButtonState() {
        if (postMessageExpandable.isExpanded()) {
            cardViewAttachmentMinMax.setCardBackgroundColor(getContext().getResources().getColor(R.color.krBlue));
            imgAttachmentMinMax.setImageDrawable(getContext().getDrawable(R.drawable.ic_chevron_left));
            imgAttachmentMinMax.setImgColor(getContext().getResources().getColor(R.color.white));
            RelativeLayout.LayoutParams attachmentCardViewMinMaxParams = (RelativeLayout.LayoutParams) cardViewAttachmentMinMax.getLayoutParams();
            attachmentCardViewMinMaxParams.width = MetricsHelper.dpToPx(24);
            attachmentCardViewMinMaxParams.height = MetricsHelper.dpToPx(24);
            cardViewAttachmentMinMax.setRadius(MetricsHelper.dpToPx(12));
            cardViewAttachmentMinMax.setLayoutParams(attachmentCardViewMinMaxParams);
        } else {
            cardViewAttachmentMinMax.setCardBackgroundColor(getContext().getResources().getColor(R.color.white));
            imgAttachmentMinMax.setImageDrawable(getContext().getDrawable(R.drawable.ic_attachments));
            imgAttachmentMinMax.setImgColor(getContext().getResources().getColor(R.color.krTextBlack));
            RelativeLayout.LayoutParams attachmentCardViewMinMaxParams = (RelativeLayout.LayoutParams) cardViewAttachmentMinMax.getLayoutParams();
            attachmentCardViewMinMaxParams.width = MetricsHelper.dpToPx(30);
            attachmentCardViewMinMaxParams.height = MetricsHelper.dpToPx(30);
            cardViewAttachmentMinMax.setRadius(MetricsHelper.dpToPx(3));
            cardViewAttachmentMinMax.setLayoutParams(attachmentCardViewMinMaxParams);
        }
    }

    public void setOnSelectListener(KRPostMessageAttachmentView.OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    /**
     * Shows or hides the toolbar and the toggle card together. It always collapses the editor
     * panel first and then refreshes the card look.
     */
    public void setRichTextVisible(boolean visible) {
        editorToolbar.setVisibility(visible ? VISIBLE : GONE);
        cardViewAttachmentMinMax.setVisibility(visible ? VISIBLE : GONE);
        postMessageExpandable.setExpanded(false);
        updateAttachmentButtonState();
    }

    /**
     * Shows the toolbar without its expand behavior and hides the toggle card, so the attachment
     * toggle is unavailable. The card look is not refreshed here.
     */
    public void setOnlyRichTextVisible() {
        editorToolbar.setVisibility(VISIBLE);
        editorToolbar.setIsExpandable(false);
        postMessageExpandable.setExpanded(false);
        postMessageExpandable.setExpanded(false);
        cardViewAttachmentMinMax.setVisibility(GONE);

    }

    /**
     * Expands the area and turns btnMinMax into a minimize button. Its click listener is replaced
     * on each call, so the button always switches to the opposite state.
     */
    public void showAttachmentView() {
        expandableLayout.expand(true);
        btnMinMax.setVisibility(View.VISIBLE);
        flMinMaxLine.setVisibility(View.VISIBLE);
        btnMinMax.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_minimize));
        btnMinMax.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                minimizeAttachement();
            }
        });
    }
    /**
     * Collapses the area and hides btnMinMax and its divider. minimizeAttachement, by contrast,
     * keeps a button to restore the area.
     */
    public void hideAttachmentView() {
        expandableLayout.collapse(true);
        btnMinMax.setVisibility(View.GONE);
        flMinMaxLine.setVisibility(View.GONE);
    }
    /**
     * Collapses the area but keeps btnMinMax visible with the maximize icon. Clicking it calls
     * showAttachmentView, which swaps the listener back.
     */
    public void minimizeAttachement() {
        expandableLayout.collapse(true);
        btnMinMax.setVisibility(View.VISIBLE);
        flMinMaxLine.setVisibility(View.VISIBLE);
        btnMinMax.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_maximize));
        btnMinMax.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentView();
            }
        });
    }

    public void showOptionsView() {
        viewOptions.setVisibility(View.VISIBLE);

        if(onSelectListener!=null)
            onSelectListener.onShowOptions();
    }

    public void hideOptionsView() {
        viewOptions.setVisibility(View.GONE);

        if(onSelectListener!=null)
            onSelectListener.onHideOptions();
    }

    /**
     * Location stays hidden even here. It remains reachable from the options menu row.
     */
    public void showButtons() {
        btnImage.setVisibility(View.VISIBLE);
        btnVideo.setVisibility(View.VISIBLE);
        btnDocument.setVisibility(View.VISIBLE);
        btnMore.setVisibility(View.VISIBLE);
        btnLocation.setVisibility(View.GONE);
        btnAudio.setVisibility(View.VISIBLE);
    }

    public void hideButtons() {
        btnImage.setVisibility(View.GONE);
        btnVideo.setVisibility(View.GONE);
        btnDocument.setVisibility(View.GONE);
        btnMore.setVisibility(View.GONE);
        btnLocation.setVisibility(View.GONE);
        btnAudio.setVisibility(View.GONE);
    }

    public void hideAttachmentMenu() {
        viewMenu.setVisibility(View.GONE);
    }

    public void showAttachmentMenu() {
        viewMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Homework posts offer only the photo, video, document and audio rows.
     */
    public void initOptionsMenuForHomework() {
        viewMenuPhoto.setVisibility(View.VISIBLE);
        viewMenuVideo.setVisibility(View.VISIBLE);
        viewMenuDocument.setVisibility(View.VISIBLE);
        viewMenuAudio.setVisibility(View.VISIBLE);
        viewMenuEvent.setVisibility(View.GONE);
        viewMenuLocation.setVisibility(View.GONE);
        viewMenuList.setVisibility(View.GONE);
        viewMenuPoll.setVisibility(View.GONE);
    }

    /**
     * Expands the area when at least one attachment exists and hides it otherwise, then reports
     * both lists and redraws the adapter. It touches views, so callers on worker threads post it
     * to the UI thread.
     */
    public void reloadAttachment() {
        if(attachments.size() > 0) {
            showAttachmentView();
        } else {
            hideAttachmentView();
        }
        checkValid();
        attCollection.getAdapter().notifyDataSetChanged();
    }

    /**
     * Clears both lists and the video count together so the limits start again from zero. After
     * the clear the lists are empty, so the area is hidden. Cleared items are not reported through
     * onRemoveAttachments.
     */
    public void resetAttachments() {
        attachments.clear();
        thumbAttachments.clear();
        videoCount = 0;
        if(attachments.size() > 0) {
            showAttachmentView();
        } else {
            hideAttachmentView();
        }
        checkValid();
        attCollection.getAdapter().notifyDataSetChanged();
    }

    /**
     * Forwards both lists to listener.onUpdateAttachments when a listener is set. Nothing else is
     * checked here.
     */
    private void checkValid() {
        if(listener!=null)
            listener.onUpdateAttachments(attachments, thumbAttachments);
    }

    /**
     * Photos count as documents when mixing, and the limit is then the total count against
     * documentLimit. Without mixing, imageLimit applies only while images are already selected,
     * because other kinds would be replaced. Example with imageLimit 10: ten images show the
     * alert, while ten documents lead to the type prompt and then to the photo dialog.
     */
    private void addImage() {
        hideOptionsView();

        onNewAttachmentTypeAdding(canMix ? Type.document : Type.image, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                if(canMix) {
                    if(attachments.size() >= documentLimit) {
                        MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
                    }
                    else {
                        showTakePhotosDialog();
                    }
                }
                else {
                    if(selectedType == Type.image && attachments.size() >= imageLimit) {
                        MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maximages, imageLimit));
                    }
                    else {
                        showTakePhotosDialog();
                    }
                }
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }

    /**
     * Checks videoCount before any prompt, so the video limit holds even across a type change;
     * with videoLimit 1 and one video, the alert shows. editFile is cleared so the next compressed
     * video is added instead of replacing an edited one.
     */
    private void addVideo() {
        hideOptionsView();
        editFile = null;
        if(videoCount >= videoLimit) {
            MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxvideo, videoLimit));
        }
        else {
            onNewAttachmentTypeAdding(canMix ? Type.document : Type.video, new OnChangeAttachmentClickListener() {
                @Override
                public void onChangeApproved() {
                    if(canMix) {
                        if(attachments.size() >= documentLimit) {
                            MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
                        }
                        else {
                            showTakeVideosDialog();
                        }
                    }
                    else {
                        showTakeVideosDialog();
                    }
                }

                @Override
                public void onChangeDeclined() {

                }
            });

        }
    }

    /**
     * Documents always request Type.document, so the prompt appears only when another kind is
     * present. documentLimit is checked against the total when mixing, and otherwise only while
     * documents are already selected.
     */
    private void addDocument() {
        hideOptionsView();

        onNewAttachmentTypeAdding(Type.document, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                if(canMix) {
                    if(attachments.size() >= documentLimit) {
                        MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
                    }
                    else {
                        chooseDocuments();
                    }
                }
                else {
                    if(selectedType == Type.document && attachments.size() >= documentLimit) {
                        MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
                    }
                    else {
                        chooseDocuments();
                    }
                }
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }

    /**
     * Opens the event form in create mode under kEVENT_PICK. didSelectEvent, which takes a
     * finished event, replaces every attachment with it.
     */
    private void addEvent() {
        hideOptionsView();

        onNewAttachmentTypeAdding(Type.event, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                Intent intent = new Intent(getContext(), KREventFormActivity.class);
                intent.putExtra("editMode", false);
                intent.putExtra("navigation_root", "event");
                ((Activity) getContext()).startActivityForResult(intent, Constants.kEVENT_PICK);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }

    /**
     * Opens the checklist form in create mode under kLIST_PICK. didSelectList replaces every
     * attachment with the returned checklist.
     */
    private void addList() {
        hideOptionsView();

        onNewAttachmentTypeAdding(Type.list, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                Intent intent = new Intent(getContext(), KRPostListActivity.class);
                intent.putExtra("editMode", false);
                ((Activity) getContext()).startActivityForResult(intent, Constants.kLIST_PICK);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }

    /**
     * Opens the poll form under kPOLL_PICK with the class id. A class must therefore have been set
     * through setKlass, because klass.getId() is read here.
     */
    private void addPoll() {
        hideOptionsView();

        onNewAttachmentTypeAdding(Type.poll, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                Intent intent = new Intent(getContext(), KRPostPollActivity.class);
                intent.putExtra("editMode", false);
                intent.putExtra("klassID", klass.getId());
                ((Activity) getContext()).startActivityForResult(intent, Constants.kPOLL_PICK);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }

    /**
     * After the type check, requires the GPS provider to be on. It then asks the Places service
     * for the current place with only the LAT_LNG field. The first likelihood that has coordinates
     * opens the map picker centered there. A failed task shows an error only for ApiException, and
     * a success with no usable likelihood does nothing.
     */
    private void addLocation() {
        onNewAttachmentTypeAdding(Type.location, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                // The fused client is created once and then kept in its field.
                if (fusedLocationClient == null) {
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
                }
                // The context must be a BaseActivity for this cast. When GPS is off, the user gets
                // a settings hint instead of a lookup.
                LocationManager lm = (LocationManager) ((BaseActivity)getContext()).getSystemService(Context.LOCATION_SERVICE) ;
                boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(isGPSEnabled) {
                    // Use fields to define the data types to return.
                    List<Place.Field> placeFields = Collections.singletonList(Place.Field.LAT_LNG);
                    Places.initialize(getContext(), "YOUR_GOOGLE_PLACES_API_KEY");
                    // Use the builder to create a FindCurrentPlaceRequest.
                    FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);
                    PlacesClient placesClient = Places.createClient(getContext());
                    Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);
                    // Play services tasks run this listener on the main thread, so it can start
                    // the picker Activity directly.
                    placeResponse.addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            FindCurrentPlaceResponse response = task.getResult();
                            if( !response.getPlaceLikelihoods().isEmpty() &&
                                    response.getPlaceLikelihoods().get(0) != null &&
                                    response.getPlaceLikelihoods().get(0).getPlace().getLatLng() != null) {
                                openLocationPickActiovity(response.getPlaceLikelihoods().get(0).getPlace().getLatLng());
                            }
                        } else {
                            Exception exception = task.getException();
                            if (exception instanceof ApiException) {
                                ApiException apiException = (ApiException) exception;
                                MessageDialog.showErrorAlert(getContext(), new KRException(apiException));
                            }
                        }
                    });
                } else {
                    MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_guide_settings_location));
                }
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }
    /**
     * Builds the map picker at the given coordinates with zoom 17, address required and place
     * search on, and starts it under kLOCATION_PICK. didSelectLocation takes the chosen
     * AddressData. Any exception while building or starting is only printed.
     */
    private void openLocationPickActiovity(LatLng latLng) {
        try {
            Intent intent = new PlacePicker.IntentBuilder()
                    .setLatLong(latLng.latitude, latLng.longitude)  // Initial Latitude and Longitude the Map will load into
                    .showLatLong(true)  // Show Coordinates in the Activity
                    .setMapZoom(17.0f)  // Map Zoom Level
                    .setAddressRequired(true)
                    .hideMarkerShadow(true) // Hides the shadow under the map marker
                    .setMapType(MapType.NORMAL)
                    .onlyCoordinates(false)
                    .hideLocationButton(false)
                    .disableMarkerAnimation(true)
                    .setMarkerDrawable(R.drawable.ic_location_gradient) // Change the default Marker Image
                    .setPlaceSearchBar(true, "YOUR_GOOGLE_PLACES_API_KEY") // Activate GooglePlace Search Bar
                    .build((BaseActivity) getContext());
            ((Activity)getContext()).startActivityForResult(intent, Constants.kLOCATION_PICK);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same rule as addImage, but with audioLimit. When mixing, the total is checked
     * against documentLimit; otherwise audioLimit applies only while audio is already selected.
     */
    private void addAudio() {
        hideOptionsView();
        onNewAttachmentTypeAdding(canMix ? Type.document : Type.audio, new OnChangeAttachmentClickListener() {
            @Override
            public void onChangeApproved() {
                if(canMix) {
                    if(attachments.size() >= documentLimit) {
                        MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxdocuments, documentLimit));
                    }
                    else {
                        showAudioDialog();
                    }
                }
                else {
                    if(selectedType == Type.audio && attachments.size() >= audioLimit) {
                        MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_maxaudio, audioLimit));
                    }
                    else {
                        showAudioDialog();
                    }
                }
            }

            @Override
            public void onChangeDeclined() {

            }
        });
    }

    /**
     * Needs camera and storage permissions. When they are missing, it requests them under
     * kPERMISSION_CAMERA_STORAGE, and onPermissionsGranted opens this dialog again.
     */
    private void showTakePhotosDialog() {

        String perms[] = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if(EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] items = {getContext().getString(R.string.str_label_gallery), getContext().getString(R.string.str_label_import_drive), getContext().getString(R.string.str_label_camera), getContext().getString(R.string.str_label_cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Item index picks the route: 0 the multi-select gallery, 1 the system content
                    // picker, 2 the camera, 3 cancel.
                    if (i==0) {
                        chooseFromGallery();
                    }

                    if (i==1) {
                        chooseImage();
                    }

                    if (i==2) {
                        takePhoto();
                    }

                    if (i==3) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        }
        else {
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    /**
     * Opens the multi-select image picker and sets how many items may be chosen. Without mixing:
     * the remaining image room when images are selected, else the full imageLimit, because the
     * current items will be replaced. With mixing: the remaining document room when documents are
     * selected, else imageLimit. Example: imageLimit 10 with 3 images gives 7.
     */
    private void chooseFromGallery() {
        final SelectionCreator builder = Matisse.from(((Activity) getContext()))
                .choose(MimeType.ofImage())
                .countable(true)
                .showSingleMediaType(true)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showPreview(true);

        if(!canMix) {
            if(selectedType != Type.image) {
                builder.maxSelectable(imageLimit);
            } else {
                builder.maxSelectable(imageLimit-attachments.size());
            }
        } else {
            if(selectedType != Type.document) {
                builder.maxSelectable(imageLimit);
            } else {
                builder.maxSelectable(documentLimit-attachments.size());
            }
        }

        builder.forResult(Constants.kGALLERY_MULTIPLE);
    }

    /**
     * Names the photo IMG- plus the current time in milliseconds and stores its target URI in
     * fileUri. The camera writes the photo there through EXTRA_OUTPUT, and
     * addTakenPictureToAttachments later reads the same field.
     */
    public void takePhoto() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        filename = "IMG-" + new Date().getTime();
        fileUri = KRFileManageUtil.getFinalUriForName(
                getContext(),
                filename,
                "image/jpeg",
                "jpg",
                false
        );
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        ((Activity) getContext()).startActivityForResult(pictureIntent, Constants.kCAMERA);
    }

    /**
     * Offers crop, blur and edit for an image attachment. Each choice stores the file in editFile
     * before launching, so didEditPicture knows which entry to update.
     */
    public void showEditImageDialog(KRFile file) {

        final CharSequence[] items = {getContext().getString(R.string.str_label_crop),
                getContext().getString(R.string.str_label_blur),
                getContext().getString(R.string.str_label_edit),
                getContext().getString(R.string.str_label_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.str_guide_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(items[i] == getContext().getString(R.string.str_label_crop)) {
                    cropImage(file);
                }

                if (items[i] == getContext().getString(R.string.str_label_blur)) {
                    blurImage(file);
                }
                if (items[i] == getContext().getString(R.string.str_label_edit)) {
                    editImage(file);
                }

                if (items[i] == getContext().getString(R.string.str_label_cancel)) {
                    builder.setCancelable(true);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Starts the crop screen on the hosting Activity with guidelines shown, passing the attachment
     * as a file URI.
     */
    public void cropImage(KRFile file) {
        editFile = file;
        CropImage.activity(Uri.fromFile(file.toFile()))
                .setGuidelines(CropImageView.Guidelines.ON)
                .start((Activity) getContext());
    }

    /**
     * Passes the image path in the path extra under kIMAGE_BLUR.
     */
    public void blurImage(KRFile file) {
        Intent intent = new Intent(getContext(), BlurImageActivity.class);
        editFile = file;
        String path = file.toFile().getPath();
        intent.putExtra("path", path);
        ((Activity)getContext()).startActivityForResult(intent, Constants.kIMAGE_BLUR);
    }

    /**
     * Uses the same kIMAGE_BLUR request code as blurImage, so results from both editors arrive
     * under one code.
     */
    public void editImage(KRFile file) {
        Intent intent = new Intent(getContext(), EditImageActivity.class);
        editFile = file;
        String path = file.toFile().getPath();
        intent.putExtra("path", path);
        ((Activity)getContext()).startActivityForResult(intent, Constants.kIMAGE_BLUR);
    }

    /**
     * Works like the photo dialog but also needs RECORD_AUDIO. Index 0 picks from the gallery, 1
     * opens the system video picker and 2 records with the in-app camera. Missing permissions are
     * requested under kPERMISSION_VIDEO_STORAGE.
     */
    private void showTakeVideosDialog() {
        String perms[] = {
                Manifest.permission.CAMERA, 
                Manifest.permission.READ_EXTERNAL_STORAGE, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };

        if(EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] items = {getContext().getString(R.string.str_label_gallery),getContext().getString(R.string.str_label_import_drive), getContext().getString(R.string.str_label_camera), getContext().getString(R.string.str_label_cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_video));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(i==0) {
                        chooseVideoFromGallery();
                    }
                    if(i==1) {
                        chooseVideo();
                    }
                    if(i==2) {
                        takeVideo();
                    }
                    if(i==3) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_VIDEO_STORAGE, perms);
        }
    }

    /**
     * Runs before every picker. When attachments exist and the requested type differs from
     * selectedType, it shows a warning whose buttons call onChangeApproved or onChangeDeclined;
     * this happens whatever canMix is. Otherwise approval is immediate. Nothing is cleared here:
     * the did* method that gets the new media clears the lists, so declining or cancelling the
     * picker keeps them.
     */
    public void onNewAttachmentTypeAdding(Type type, OnChangeAttachmentClickListener listener) {
        if(!attachments.isEmpty() && ((!canMix && type != selectedType) || (canMix && type != selectedType))) {
            MessageDialog.showAlertMsg(
                    getContext(), getContext().getString(R.string.warning),
                    getContext().getString(R.string.attachment_change_warning_text),
                    (dialog, which) -> {
                        if(listener != null)
                            listener.onChangeApproved();
                    },
                    (dialog, which) -> {
                        if(listener != null)
                            listener.onChangeDeclined();
                    });
        } else {
            if(listener != null)
                listener.onChangeApproved();
        }
    }

    /**
     * Records through the in-app camera Activity under kCAMERA_VIDEO.
     */
    public void takeVideo() {
        Intent intent = new Intent(getContext(), KRCameraActivity.class);
        ((Activity) getContext()).startActivityForResult(intent, Constants.kCAMERA_VIDEO);
    }

    /**
     * Allows one video in chat, otherwise the room left under videoLimit. For example, videoLimit
     * 3 with one video allows 2.
     */
    private void chooseVideoFromGallery() {
        Matisse.from(((Activity) getContext()))
                .choose(MimeType.ofVideo())
                .countable(true)
                .maxSelectable(isChat ? 1 :videoLimit - videoCount)
                .showSingleMediaType(true)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showPreview(true)
                .forResult(Constants.kGALLERY_VIDEO);
    }

    /**
     * Requires storage and wake-lock permissions, then opens the document picker limited to Word,
     * PDF, PowerPoint, Excel and plain-text types. Missing permissions are requested under
     * kPERMISSION_STORAGE.
     */
    private void chooseDocuments() {
        String perms[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK};

        if(EasyPermissions.hasPermissions(getContext(), perms)) {
            String mimeTypes[] = new String[]{
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/msword",
                    "application/pdf",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "text/plain"
            };

            Intent intent = getCustomDocumentChooserIntent(mimeTypes);

            ((Activity) getContext()).startActivityForResult(intent, Constants.kFILE_PICK);
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_storage), Constants.kPERMISSION_STORAGE, perms);
        }
    }

    public  Intent getCustomDocumentChooserIntent(String... documentMimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, documentMimeTypes);
        return intent;
    }


    /**
     * Offers picking an audio file or recording one. It needs record, storage and wake-lock
     * permissions; missing ones are requested under kPERMISSION_AUDIO, and onPermissionsGranted
     * then reopens this dialog.
     */
    private void showAudioDialog() {
        String perms[] = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK};

        if(EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] items = {getContext().getString(R.string.str_label_gallery_audio), getContext().getString(R.string.str_label_recore_audio), getContext().getString(R.string.str_label_cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_audio));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(items[i] == getContext().getString(R.string.str_label_gallery_audio))
                        chooseAudio();
                    if(items[i] == getContext().getString(R.string.str_label_recore_audio))
                        recordAudio();
                    if(items[i] == getContext().getString(R.string.str_label_cancel))
                        builder.setCancelable(true);
                }
            });
            builder.create().show();
        }
        else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_storage), Constants.kPERMISSION_AUDIO, perms);
        }
    }

    /**
     * System content picker for any image under kIMAGE_PICK. The video and audio variants below
     * differ only in type and request code.
     */
    private void chooseImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) getContext()).startActivityForResult(intent, Constants.kIMAGE_PICK);
    }

    private void chooseVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) getContext()).startActivityForResult(intent, Constants.kVIDEO_PICK);
    }

    private void chooseAudio() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) getContext()).startActivityForResult(intent, Constants.kAUDIO_PICK);
    }
    
    /**
     * Creates a target named AUDIO- plus a timestamp with a wav extension and gives the recorder
     * that file's real path. The recorder screen runs under kAUDIO_RECORD: microphone, stereo, 48
     * kHz, manual start, screen kept on. fileUri stays set for addAudioToAttachments.
     */
    public void recordAudio() {
        filename = "AUDIO-" + new Date().getTime();
        fileUri = KRFileManageUtil.getFinalUriForName(
                getContext(),
                filename,
                "audio/MPEG",
                "wav",
                true
        );
        int color = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        AndroidAudioRecorder.with((Activity) getContext())
                .setFilePath(KRFileManageUtil.getRealPath(getContext(), fileUri))
                .setColor(color)
                .setRequestCode(Constants.kAUDIO_RECORD)
                .setSource(AudioSource.MIC)
                .setChannel(AudioChannel.STEREO)
                .setSampleRate(AudioSampleRate.HZ_48000)
                .setAutoStart(false)
                .setKeepDisplayOn(true)

                // Start recording
                .record();
    }

    /**
     * Without mixing, a switch from another kind clears both lists and reports each removed item
     * to the listener only in chat mode. With mixing, anything not already of document type is
     * cleared without notice. selectedType is set before the photo is added.
     */
    public void didFinishTakingPicture() {
        if (!canMix) {
            if (selectedType != Type.image) {
                // sendClearedAttachments walks the current list, so it must run before the clear.
                sendClearedAttachments(isChat);
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.image;
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }

        addTakenPictureToAttachments();
    }

    /**
     * Reports each current attachment through onRemoveAttachments when the flag is true and a
     * listener exists. Callers pass isChat.
     */
    private void sendClearedAttachments(boolean sendToListener) {
        if (sendToListener && listener != null) {
            for (Object object : attachments) {
                listener.onRemoveAttachments(object);
            }
        }
    }

    /**
     * Runs in the background. It resolves fileUri to the final image file, scales it with Glide
     * and compresses it to JPEG at quality 80. The KRFile keeps the file path and the compressed
     * bytes, and the scaled Bitmap becomes its thumbnail. A null or missing file, or a load error,
     * adds nothing.
     */
    private void addTakenPictureToAttachments() {
        Context context = getContext();
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                File file = AppUtil.getFile(context, fileUri);
                File imgFile = KRFileManageUtil.getFinalFileFromUri(
                        getContext(),
                        fileUri,
                        "Klassly",
                        file,
                        KRUtils.getFlagForKey("keeplocal", true),
                        KRAttachmentType.image);

                if(imgFile == null)
                    return null;

                if (imgFile.exists()) {
                    try {
                        // fitCenter keeps the aspect ratio inside a 1280 square, so a 4000 by 3000
                        // photo becomes 1280 by 960.
                        int targetSize = 1280;
                        Bitmap cachedBitmap = Glide
                                .with(context)
                                .asBitmap()
                                .load(imgFile)
                                .fitCenter()
                                .into(targetSize, targetSize) // this method will tell glide to store Target Bitmap in the passed Size
                                .get(); // this will get the Bitmap from FutureTarget<Bitmap>

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        cachedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] byteArray = stream.toByteArray();
                        KRFile kf = new KRFile();
                        kf.setPath(imgFile.getPath());
                        kf.setCacheDir(Constants.getCacheDir(context));
                        kf.setFileName(imgFile.getName());
                        kf.setData(byteArray);
                        kf.setMimeType("image");

                        // The capture name is no longer needed once the bytes exist.
                        filename = null;

                        // The lists are only changed on the UI thread, where the adapter reads them.
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                attachments.add(kf);
                                thumbAttachments.add(cachedBitmap);
                                ProgressDlg.closeprocess(context);
                                reloadAttachment();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
        // Runs before the background task finishes, so it only redraws the current lists. The UI
        // runnable reloads again after the photo is added.
        reloadAttachment();
    }

    /**
     * Takes the editor's output file and reads it through ImageUtil.rotateBitmap. It recompresses
     * the image to JPEG at quality 80, writes the bytes and path into editFile, and replaces the
     * thumbnail at editFile's index. The output file is deleted afterwards. Without an editFile,
     * it only reloads.
     */
    public void didEditPicture(String fileURL) {
        if(editFile != null) {
            File file = new File(fileURL);
            Bitmap cachedBitmap = ImageUtil.rotateBitmap(file);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            cachedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byteArray = stream.toByteArray();
            int index = attachments.indexOf(editFile);
            editFile.setData(byteArray);
            editFile.setPath(fileURL);
            thumbAttachments.set(index, cachedBitmap);
            if(file.exists())
                file.delete();
        }
        reloadAttachment();
    }

    /**
     * Applies the same clearing rule as didFinishTakingPicture before the picked paths are
     * compressed and added.
     */
    public void didSelectImagesFromGallery(List<String> fileURLs) {

        if (!canMix) {
            if (selectedType != Type.image) {
                sendClearedAttachments(isChat);
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.image;
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }
        addSelectedFromGallaryPictureToAttachments(fileURLs);
    }

    /**
     * Compresses each gallery path on its own AsyncTask. The KRFile and its thumbnail (the path
     * string) are added together on the UI thread once the worker is done, so both lists stay
     * aligned.
     */
    private void addSelectedFromGallaryPictureToAttachments(List<String> fileURLs) {
        // A one-element array gives the lambda a counter it can change, because captured locals
        // must be effectively final. Three picked paths therefore need three finishOne calls.
        int[] remaining = {fileURLs.size()};
        Context progressContext = getContext();
        // Runs on the UI thread once per picked image, whether it was added or failed. The last
        // one closes the progress dialog and reloads.
        Runnable finishOne = () -> {
            remaining[0]--;
            if (remaining[0] == 0) {
                ProgressDlg.closeprocess(progressContext);
                reloadAttachment();
            }
        };

        ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_compressing_image));
        for (String imagePath : fileURLs) {
            try {
                Context context = getContext();
                // execute() queues on AsyncTask's serial executor, so these tasks run one at a
                // time in submission order and each result is appended on the UI thread in that
                // order.
                new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected Void doInBackground(Integer... integers) {
                        File file = new File(imagePath);

                        try {
                            int targetSize = 1280;
                            Bitmap cachedBitmap = Glide
                                    .with(context)
                                    .asBitmap()
                                    .load(file)
                                    .fitCenter()
                                    .into(targetSize, targetSize) // this method will tell glide to store Target Bitmap in the passed Size
                                    .get(); // this will get the Bitmap from FutureTarget<Bitmap>

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            cachedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                            byte[] byteArray = stream.toByteArray();

                            // Get width and height of the already cached image
                            int width = cachedBitmap.getWidth();
                            int height = cachedBitmap.getHeight();
                            // The bitmap is recycled because only its JPEG bytes are kept. The
                            // thumbnail for this entry is the path string added with it on the
                            // UI thread.
                            cachedBitmap.recycle();
                            KRFile kf = new KRFile();
                            kf.setFileName(file.getName());
                            kf.setData(byteArray);
                            kf.setMimeType("image");
                            kf.setPath(imagePath);
                            kf.setCacheDir(Constants.getCacheDir(context));

                            // The attachment and its thumbnail are added together on the UI
                            // thread. The last image to finish closes the progress dialog and
                            // reloads, and a task that throws only counts as finished.
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    attachments.add(kf);
                                    thumbAttachments.add(imagePath);
                                    finishOne.run();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            ((Activity) context).runOnUiThread(finishOne);
                        }
                        return null;
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Redraws at once with the current lists. The final finishOne reloads again after every
        // task has reported.
        reloadAttachment();
    }

    /**
     * Applies the same clearing rule as the other image results, for a single URI from the system
     * picker.
     */
    public void didSelectImage(Uri fileURL) {
        if (!canMix) {
            if (selectedType != Type.image) {
                sendClearedAttachments(isChat);
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.image;
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }
        addSelectedPictureToAttachments(fileURL);
    }

    /**
     * A content URI must report an image MIME type; its display name is read from the provider,
     * and the image is scaled and compressed in the background. Any other URI must resolve to a
     * file whose lowercased extension contains png, jpg or jpeg. Anything else gets the
     * cannot-import alert.
     */
    private void addSelectedPictureToAttachments(Uri fileURL) {
        if ("content".equalsIgnoreCase(fileURL.getScheme())) {
            String mimeType = getContext().getContentResolver().getType(fileURL);

            if(mimeType.contains("image")) {
                Cursor returnCursor = getContext().getContentResolver().query(fileURL, null, null, null, null);
                /*
                 * Get the column indexes of the data in the Cursor,
                 * move to the first row in the Cursor, get the data,
                 * and display it.
                 */
                returnCursor.moveToFirst();
                // A content URI has no file name of its own, so the provider's display name
                // becomes the KRFile name.
                String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();

                try {
                    Context context = getContext();
                    ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_compressing_image));

                    // Glide loads the content URI directly, with the same 1280 box and JPEG
                    // quality 80 as the other image routes. The KRFile gets data but no path.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                int targetSize = 1280;
                                Bitmap cachedBitmap = Glide
                                        .with(context)
                                        .asBitmap()
                                        .load(fileURL)
                                        .fitCenter()
                                        .into(targetSize, targetSize) // this method will tell glide to store Target Bitmap in the passed Size
                                        .get(); // this will get the Bitmap from FutureTarget<Bitmap>

                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                cachedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                byte[] byteArray = stream.toByteArray();

                                // Get width and height of the already cached image
                                int width = cachedBitmap.getWidth();
                                int height = cachedBitmap.getHeight();
                                KRFile kf = new KRFile();
                                kf.setFileName(fileName);
                                kf.setData(byteArray);
                                kf.setCacheDir(Constants.getCacheDir(context));
                                kf.setMimeType("image");

                                // The attachment and its thumbnail are added together on the
                                // UI thread, so the two lists keep the same length.
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDlg.closeprocess(context);
                                        attachments.add(kf);
                                        thumbAttachments.add(cachedBitmap);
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
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        }

        else {
            // Non-content URIs, such as file URIs, are resolved to a local File first.
            File imgFile = AppUtil.getFile(getContext(), fileURL);
            if(imgFile.exists())
            {
                boolean exist = false;
                String[] imageExtenstions = {"png", "jpg", "jpeg"};
                for (String extension: imageExtenstions){
                    // Substring match on the lowercased extension. photo.JPG matches jpg, and a
                    // jpeg extension matches only the jpeg entry.
                    if ((FilenameUtils.getExtension(imgFile.getPath())).toLowerCase().contains(extension)){
                        exist = true;
                        break;
                    }
                }

                if(exist) {
                    Context context = getContext();
                    ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_compressing_image));

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                int targetSize = 1280;
                                Bitmap cachedBitmap = Glide
                                        .with(context)
                                        .asBitmap()
                                        .load(fileURL)
                                        .fitCenter()
                                        .into(targetSize, targetSize) // this method will tell glide to store Target Bitmap in the passed Size
                                        .get(); // this will get the Bitmap from FutureTarget<Bitmap>

                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                cachedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                byte[] byteArray = stream.toByteArray();

                                // Get width and height of the already cached image
                                int width = cachedBitmap.getWidth();
                                int height = cachedBitmap.getHeight();
                                KRFile kf = new KRFile();
                                kf.setFileName(imgFile.getName());
                                kf.setData(byteArray);
                                kf.setMimeType("image");

                                attachments.add(kf);

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDlg.closeprocess(context);
                                        thumbAttachments.add(cachedBitmap);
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
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            }
        }
    }

    /**
     * On SDK levels up to Q, the recorded file first goes through AppUtil.moveMovieToDir. The
     * resulting file, if it exists, goes on to the trimmer.
     */
    public void didFinishTakingVideo(Uri fileURL) {
        File videoFile = AppUtil.getFile(getContext(), fileURL);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            videoFile = AppUtil.moveMovieToDir(
                getContext(), 
                "Klassly", 
                videoFile, 
                KRUtils.getFlagForKey("keeplocal", true));
        }

        if (videoFile.exists()) {
            startTrimActivity(FileUtils.getUri(videoFile));
        }
    }

    /**
     * Tries to turn the URI into a real file path, using the drive helper when isGoogleDriveUri
     * accepts the URI. Any failure is swallowed and leaves selectedFile null, including new
     * File(null) throwing NullPointerException. The fallback then copies the stream into a cache
     * KRFile named after the provider's display name.
     */
    public void didSelectVideo(Uri fileURL) {
        File selectedFile = null;
        try {
            // in case file is google drive
            if(KRFileManageUtil.isGoogleDriveUri(fileURL)) {
                selectedFile = new File(KRFileManageUtil.getDriveFilePath(fileURL, getContext()));
            } else {
                selectedFile = new File(KRFileManageUtil.getRealPathFromURI_API19(getContext(), fileURL));
            }
        } catch(Exception exc) {
        }

        if(selectedFile==null) {
            Cursor returnCursor =
                    getContext().getContentResolver().query(fileURL, null, null, null, null);
                    /*
                     * Get the column indexes of the data in the Cursor,
                     * move to the first row in the Cursor, get the data,
                     * and display it.
                     */
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            returnCursor.close();

            // try-with-resources closes the stream. A read failure shows the cannot-import alert
            // and leaves selectedFile null.
            try (InputStream in = getContext().getContentResolver().openInputStream(fileURL)) {
                byte[] data = IOUtils.toByteArray(in);
                KRFile kf = new KRFile();
                kf.setCacheDir(Constants.getCacheDir(getContext()));
                kf.setFileName(fileName);
                kf.setMimeType("video");
                kf.setData(data);
                // toFile gives the File that the trimmer is started with.
                selectedFile = kf.toFile();
            } catch (Exception e) {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        }

        // If every route failed, nothing more happens here. A failed fallback read has already
        // shown a message.
        if (selectedFile != null && selectedFile.exists()) {
            startTrimActivity(FileUtils.getUri(selectedFile));
        }
    }

    /**
     * Handles the trimmer's output URI. Files over 80,000,000 bytes, about 76 MiB, ask whether to
     * compress, and smaller ones skip compression. In every case the source stays, since toDelete
     * is false.
     */
    public void didEditVideo(Intent data) {
        Uri uri = data.getData();
        File videoFile = AppUtil.getFile(getContext(), uri);
        if(!videoFile.exists())
            return;
        if(videoFile.length() > 80000000) {
            MessageDialog.showAlertMsg(getContext(),
                    getContext().getString(R.string.app_name),
                    getContext().getString(R.string.str_dialog_compress_video),
                    R.string.str_btn_compress_video,
                    R.string.str_btn_nocompress_video,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new VideoCompressAsyncTask(getContext(), false, true).execute(videoFile.toURI().toString());
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new VideoCompressAsyncTask(getContext(), false, false).execute(videoFile.toURI().toString());
                        }
                    }
            );
        }
        else {
            new VideoCompressAsyncTask(getContext(), false, false).execute(videoFile.toURI().toString());
        }
    }
    
    /**
     * Starts the trimmer only when the URI resolves to an existing file, with the path in
     * video_path.
     */
    private void startTrimActivity(Uri uri) {
        Intent intent = new Intent(getContext(), TrimmerActivity.class);
        File videoFile = AppUtil.getFile(getContext(), uri);
        if (videoFile.exists()) {
            intent.putExtra("video_path", FileUtils.getPath(getContext(), uri));
            // The trimmer reads "duration" in seconds. Default passed when no class or no rules
            // are set: 180 s. With rules, the max_video_duration rule, in minutes, is multiplied
            // by 60, so a rule value of 3 gives 180.
            int duration = 180;
            if(klass!=null && klass.getRules()!=null)
                duration = klass.getRules().getInt(KRRuleParameter.max_video_duration)*60;
            intent.putExtra("duration", duration);

            ((Activity) getContext()).startActivityForResult(intent, Constants.kVIDEO_TRIM);
        }
    }

    /**
     * Background step after trimming. It compresses the video if asked, then on the UI thread
     * builds or reuses the KRFile, applies the clearing rule and adds the file with a micro
     * thumbnail. Its own toDelete field shadows the view's field and decides whether onPostExecute
     * removes the source file.
     */
    class VideoCompressAsyncTask extends AsyncTask<String, String, String> {
        String sourceUriString;
        Context mContext;
        boolean toDelete = true;
        boolean toCompress = true;

        public VideoCompressAsyncTask(Context context, boolean toDelete, boolean toCompress) {
            mContext = context;
            this.toDelete = toDelete;
            this.toCompress = toCompress;
        }

        /**
         * Shows the compress progress dialog only when compressing. The end of onPostExecute
         * closes it after the attachment is added.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(toCompress)
                        ProgressDlg.showProcess(mContext, mContext.getString(R.string.str_guide_compressing_video));

                }
            });
        }

        /**
         * Parses the URI string, keeps it for onPostExecute and resolves the file. It reads
         * height, width and rotation metadata and releases the retriever in finally. Without
         * compression, the input path is returned as it is. Any exception yields null, which
         * onPostExecute reports as a compression error.
         */
        @Override
        protected String doInBackground(String... paths) {
            String outPath = null;
            try {
                Uri videoUri = Uri.parse(paths[0]);
                sourceUriString = videoUri.toString();

                File videoFile = AppUtil.getFile(mContext, videoUri);
                // Read the dimensions and rotation of the video
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoFile.getAbsolutePath());
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                } finally {
                    retriever.release();
                }

                if(toCompress) {
                    String outputDir = "";
                    // Above Android 10 the compressed output goes to the app cache directory;
                    // otherwise it goes to Constants.CACHE_DIR.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        outputDir = getContext().getCacheDir().getPath();
                    } else {
                        outputDir = Constants.CACHE_DIR;
                    }
                    outPath = SiliCompressor.with(getContext()).compressVideo(videoFile.getAbsolutePath(), outputDir);
                }
                else {
                    outPath = videoFile.getAbsolutePath();
                }
                return outPath;
            }
            catch (Exception exc) {
                exc.printStackTrace();
                outPath =  null;
            }
            return outPath;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread with the path returned by doInBackground.
         */
        @Override
        protected void onPostExecute(String videoPath) {
            super.onPostExecute(videoPath);
            // Deletion resolves the original URI to a file and falls back to the raw URI string as
            // a path.
            if(toDelete) {
                Uri videoUri = Uri.parse(sourceUriString);
                File videoFile = FileUtils.getFile(getContext(), videoUri);
                if (videoFile == null) // if did not copy to my app's directory from drive
                    videoFile = new File(videoUri.toString());

                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }

            // Null means doInBackground failed. Only an error dialog is shown, and nothing is
            // added.
            if(videoPath == null) {
                MessageDialog.showErrorAlert(getContext(), new KRException(getContext().getString(R.string.str_comress_error)));
                return;
            }

            File compressedFile = new File(videoPath);

            System.out.println(compressedFile.length());
            // MICRO_KIND gives a small frame for the list cell. ThumbnailUtils returns null when
            // no frame can be read.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(compressedFile.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);

            // An edited video keeps its KRFile, so its place in attachments stays the same and
            // only the temp file changes.
            KRFile kf = editFile;
            if(editFile == null) {
                kf = new KRFile();
                kf.setFileName(compressedFile.getName());
                kf.setMimeType("video");
                kf.setPath(compressedFile.getPath());
                kf.setCacheDir(Constants.getCacheDir(getContext()));
            }
            kf.setTmpFile(compressedFile);

            // Same clearing rule as the image results. With mixing, non-document items are cleared
            // without notice; without mixing, only an existing video list is kept.
            if(canMix) {
                if(selectedType != Type.document) {
                    attachments.clear();
                    thumbAttachments.clear();
                }
                selectedType = Type.document;
            }
            else {
                if(selectedType != Type.video) {
                    sendClearedAttachments(isChat);
                    attachments.clear();
                    thumbAttachments.clear();
                }
                selectedType = Type.video;
            }

            // A re-edited video already in the list only gets its thumbnail replaced.
            int editIndex = editFile != null ? attachments.indexOf(editFile) : -1;
            if (editIndex >= 0) {
                thumbAttachments.set(editIndex, thumb);
            } else {
                // The count rises only for new entries, so trimming a video again does not use up
                // videoLimit.
                videoCount += 1;

                attachments.add(kf);
                thumbAttachments.add(thumb);
            }
            // Both fields are reset so a later video result is not taken for an edit.
            editFile = null;
            filename = null;

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadAttachment();
                    ProgressDlg.closeprocess(mContext);
                }
            });
        }
    }

    /**
     * The size check runs before the URI kind is examined. Content URIs need an application MIME
     * type and are read fully into memory; other URIs need an existing file with a known document
     * extension. In both cases a non-document selection is cleared first, and the generic
     * attach-file icon becomes the thumbnail.
     */
    public void didSelectFile(Uri fileURL) {
        if(!isFileSizeAcceptable(fileURL, documentSizeLimit)) {
            MessageDialog.showAlertMsg(getContext(),getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_size_file_limit, documentSizeLimit));
            return;
        }
        if ("content".equalsIgnoreCase(fileURL.getScheme())) {
            String mimeType = getContext().getContentResolver().getType(fileURL);

            // Substring match, so any application type passes this check.
            if(mimeType.contains("application")) {
                Cursor returnCursor =
                        getContext().getContentResolver().query(fileURL, null, null, null, null);
                /*
                 * Get the column indexes of the data in the Cursor,
                 * move to the first row in the Cursor, get the data,
                 * and display it.
                 */
                returnCursor.moveToFirst();
                String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();

                try (InputStream in = getContext().getContentResolver().openInputStream(fileURL)) {
                    byte[] data = IOUtils.toByteArray(in);
                    KRFile kf = new KRFile();
                    kf.setCacheDir(Constants.getCacheDir(getContext()));
                    kf.setFileName(fileName);
                    kf.setMimeType("document");
                    kf.setData(data);

                    if(selectedType != Type.document) {
                        sendClearedAttachments(isChat);
                        attachments.clear();
                        thumbAttachments.clear();
                        selectedType = Type.document;
                    }

                    attachments.add(kf);
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_file));

                    reloadAttachment();

                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
            } else {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        }
        else {
            File docFile = AppUtil.getFile(getContext(), fileURL);

            if(docFile.exists())
            {
                boolean exist = false;
                // Substring match on the lowercased extension, so report.DOCX matches docx, and
                // docx also contains doc.
                String[] documentExtensions = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "page", "number", "key", "psd"};
                for (String extension: documentExtensions){
                    if ((FilenameUtils.getExtension(docFile.getPath())).toLowerCase().contains(extension)){
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
                }
                else {
                    KRFile kf = new KRFile();
                    kf.setFileName(docFile.getName());
                    kf.setMimeType("document");
                    kf.setData(docFile);
                    kf.setCacheDir(Constants.getCacheDir(getContext()));

                    if(selectedType != Type.document) {
                        sendClearedAttachments(isChat);
                        attachments.clear();
                        thumbAttachments.clear();
                        selectedType = Type.document;
                    }

                    attachments.add(kf);
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_file));
                    reloadAttachment();

                }
            }
        }
    }


    /**
     * Measures the file by its real path, else by the final file from KRFileManageUtil, else by
     * the provider's SIZE column. The byte count is divided by 1024 twice with integer division,
     * and the file fails when the limit is at most that result. Example, limit 20: 20,971,519
     * bytes gives 19 and passes; 20,971,520 gives 20 and fails. Any exception is logged to
     * Crashlytics and the file passes.
     */
    private boolean isFileSizeAcceptable(Uri fileURI, int sizeLimitMB) {
        boolean isAcceptable = true;

        try {
            File docFile;

            String filePath = KRFileManageUtil.getRealPathFromURI_API19(getContext(), fileURI);
            if (filePath != null) {
                docFile = new File(filePath);
            }  else {
                docFile = KRFileManageUtil.getFinalFileFromUri(
                        getContext(),
                        fileURI
                );
            }

            // lengthMB holds bytes until the two divisions below.
            Long lengthMB;
            if (docFile == null) {
                Cursor returnCursor =
                        getContext().getContentResolver().query(fileURI, null, null, null, null);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                lengthMB = returnCursor.getLong(sizeIndex);
                returnCursor.close();
            } else {
                lengthMB = docFile.length();
            }

            lengthMB /= 1024;
            lengthMB /= 1024;

            if (sizeLimitMB <= lengthMB) {
                isAcceptable = false;
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("document_load_file_check_size", fileURI.toString());
            FirebaseCrashlytics.getInstance().log("document_load_file_check_size" + fileURI.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return isAcceptable;
    }

    /**
     * Same clearing rule as the picture result, for the recording that recordAudio started.
     * addAudioToAttachments then reads fileUri.
     */
    public void didFinishRecordAudio() {

        if (!canMix) {
            if (selectedType != Type.audio) {
                sendClearedAttachments(isChat);
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.audio;
        } else {
            if (selectedType != Type.document) {
                attachments.clear();
                thumbAttachments.clear();
            }
            selectedType = Type.document;
        }
        addAudioToAttachments();


    }

    /**
     * Resolves fileUri to the final audio file and keeps it as the KRFile's temp file instead of
     * reading its bytes. The audio icon becomes the thumbnail. Both capture fields are cleared
     * afterwards, so a second call needs a new recording first.
     */
    private void addAudioToAttachments() {
        File audio = AppUtil.getFile(getContext(), fileUri);
        File audioFile = KRFileManageUtil.getFinalFileFromUri(
                getContext(),
                fileUri,
                "Klassly",
                audio,
                KRUtils.getFlagForKey("keeplocal", true),
                KRAttachmentType.audio
        );


        // Add audio to att
        KRFile kf = new KRFile();
        kf.setFileName(audioFile.getName());
        kf.setTmpFile(audioFile);
        kf.setMimeType("audio");
        kf.setCacheDir(Constants.getCacheDir(getContext()));

        attachments.add(kf);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_audio));
        filename = null;
        fileUri = null;

        reloadAttachment();
    }

    /**
     * Accepts mp3, aac, wav and m4a. Accepted content URIs are read fully into memory, while other
     * URIs keep the file as a temp file. The clearing rule runs only after a file is accepted, so
     * a rejected file leaves the current list untouched.
     */
    public void didSelectAudio(Uri fileURL) {
        String[] musicExtentions = {"mp3","aac", "wav", "m4a"};

        boolean isValid = false;

        if ("content".equalsIgnoreCase(fileURL.getScheme())) {
            String mimeType = getContext().getContentResolver().getType(fileURL);

            if(mimeType.contains("audio")) {
                Cursor returnCursor =
                        getContext().getContentResolver().query(fileURL, null, null, null, null);
                returnCursor.moveToFirst();
                String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                returnCursor.close();
                // Content URIs whose path contains raw: skip the extension check and count as
                // valid.
                if(fileURL.getPath() == null || !fileURL.getPath().contains("raw:")) {
                    String extension = FilenameUtils.getExtension(fileName);
                    // Example: display name voice with a real path ending in voice.m4a gives
                    // extension m4a and name voice.m4a. With no extension anywhere, the empty
                    // string counts as contained in any name, so nothing is appended, and no entry
                    // matches, so the file is rejected.
                    if (extension.isEmpty() && fileURL.getPath() != null) {
                        File file = new File(KRFileManageUtil.getRealPath(getContext(), fileURL));
                        extension = FilenameUtils.getExtension(file.getPath());
                    }
                    if (!fileName.contains(extension))
                        fileName += "." + extension;
                    for (String extenstion: musicExtentions){
                        if (extension.toLowerCase().contains(extenstion))
                            isValid = true;
                    }
                } else {
                    isValid = true;
                }

                if(isValid) {
                    try (InputStream in = getContext().getContentResolver().openInputStream(fileURL)) {
                        byte[] data = IOUtils.toByteArray(in);
                        KRFile kf = new KRFile();
                        kf.setFileName(fileName);
                        kf.setMimeType("audio");
                        kf.setData(data);
                        kf.setCacheDir(Constants.getCacheDir(getContext()));

                        if (!canMix) {
                            if (selectedType != Type.audio) {
                                sendClearedAttachments(isChat);
                                attachments.clear();
                                thumbAttachments.clear();
                            }
                            selectedType = Type.audio;
                        } else {
                            if (selectedType != Type.document) {
                                attachments.clear();
                                thumbAttachments.clear();
                            }
                            selectedType = Type.document;
                        }

                        attachments.add(kf);
                        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_audio));

                        reloadAttachment();
                    } catch (Exception e) {
                        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
                    }
                }
                else
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));

            } else {
                MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        }
        else {
            File audioFile = AppUtil.getFile(getContext(), fileURL);

            if(audioFile.exists())
            {
                boolean exist = false;

                for (String extenstion: musicExtentions){
                    if ((FilenameUtils.getExtension(audioFile.getPath())).toLowerCase().contains(extenstion))
                        exist = true;
                }

                if(exist){
                    KRFile kf = new KRFile();
                    kf.setFileName(audioFile.getName());
                    kf.setMimeType("audio");
                    kf.setTmpFile(audioFile);
                    kf.setCacheDir(Constants.getCacheDir(getContext()));

                    if (!canMix) {
                        if (selectedType != Type.audio) {
                            sendClearedAttachments(isChat);
                            attachments.clear();
                            thumbAttachments.clear();
                        }
                        selectedType = Type.audio;
                    } else {
                        if (selectedType != Type.document) {
                            attachments.clear();
                            thumbAttachments.clear();
                        }
                        selectedType = Type.document;
                    }

                    attachments.add(kf);
                    thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attach_audio));
                    reloadAttachment();
                }
                else
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_dialog_content_cantimportfile));
            }
        }
    }

    /**
     * Event, list and poll each replace every attachment and set their own type without
     * onRemoveAttachments calls. Each leaves exactly one item in the lists.
     */
    public void didSelectEvent(KRPostEvent event) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.event;

        attachments.add(event);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attached_event));
        reloadAttachment();
    }

    public void didSelectList(KRPostChecklist list) {
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.list;

        attachments.add(list);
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

    /**
     * Unlike event, list and poll, the location reports removals in chat mode before replacing the
     * list. The first address supplies the country name as name and its first line as address;
     * without addresses only the coordinates are set.
     */
    public void didSelectLocation(AddressData location) {
        sendClearedAttachments(isChat);
        attachments.clear();
        thumbAttachments.clear();
        selectedType = Type.location;
        KRPostLocation postLocation = new KRPostLocation();
        postLocation.setLatitude(location.getLatitude());
        postLocation.setLongitude(location.getLongitude());
        if(location.getAddressList()!=null && !location.getAddressList().isEmpty()) {
            postLocation.setName(location.getAddressList().get(0).getCountryName());
            postLocation.setAddress(location.getAddressList().get(0).getAddressLine(0));
        }
        attachments.add(postLocation);
        thumbAttachments.add(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_attached_location));
        reloadAttachment();
    }
    /**
     * Reopens whichever flow had its permission request granted: the photo, video or audio dialog,
     * or addLocation. Other request codes, such as kPERMISSION_STORAGE, do nothing here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode==Constants.kPERMISSION_CAMERA_STORAGE) {
            showTakePhotosDialog();
        }
        if(requestCode==Constants.kPERMISSION_VIDEO_STORAGE) {
            showTakeVideosDialog();
        }
        if(requestCode==Constants.kPERMISSION_AUDIO) {
            showAudioDialog();
        }
        if(requestCode==Constants.kPERMISSION_LOCATION) {
            addLocation();
        }
    }

    /**
     * A denial needs no action, and the flow simply does not continue.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }


    /**
     * Adapter callback. Images open the crop, blur or edit choice. Videos set editFile and go back
     * to the trimmer, so the compressed result replaces the entry's thumbnail instead of adding a
     * video. Events, lists and polls reopen their forms in edit mode with the object serialized,
     * and the poll form also needs klass to be set.
     */
    @Override
    public void editAttachment(Object attachment) {
        if (attachment instanceof KRFile) {
            KRFile kFile = (KRFile) attachment;
            if (kFile.getMimeType().equalsIgnoreCase("image")) {
                showEditImageDialog(kFile);
            }
            if (kFile.getMimeType().equalsIgnoreCase("video")) {
                editFile = kFile;
                startTrimActivity(FileUtils.getUri(kFile.toFile()));
            }
        }
        if (attachment instanceof KRPostEvent) {
            KRPostEvent kEvent = (KRPostEvent) attachment;
            Intent intent = new Intent(getContext(), KREventFormActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("navigation_root", "event");
            intent.putExtra("event", AppUtil.serializeObject(kEvent));
            ((Activity) getContext()).startActivityForResult(intent, Constants.kEVENT_PICK);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        if (attachment instanceof KRPostChecklist) {
            KRPostChecklist kList = (KRPostChecklist) attachment;
            Intent intent = new Intent(getContext(), KRPostListActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("list", AppUtil.serializeObject(kList));
            ((Activity) getContext()).startActivityForResult(intent, Constants.kLIST_PICK);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }

        if (attachment instanceof KRPostPoll) {
            KRPostPoll kPoll = (KRPostPoll) attachment;
            Intent intent = new Intent(getContext(), KRPostPollActivity.class);
            intent.putExtra("editMode", true);
            intent.putExtra("poll", AppUtil.serializeObject(kPoll));
            intent.putExtra("klassID", klass.getId());
            ((Activity) getContext()).startActivityForResult(intent, Constants.kPOLL_PICK);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    /**
     * Plays only video files; other kinds are ignored. Above Android 10 the real path of the file
     * URI is passed, otherwise the path of FileUtils.getUri.
     */
    @Override
    public void playAttachment(Object attachment) {
        if (attachment instanceof KRFile) {
            KRFile kFile = (KRFile) attachment;
            if (kFile.getMimeType().equalsIgnoreCase("video")) {
                Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    File videoFile = kFile.toFile();
                    intent.putExtra("videoPath", KRFileManageUtil.getRealPath(getContext(), Uri.fromFile(videoFile)));
                } else {
                    intent.putExtra("videoPath", FileUtils.getUri(kFile.toFile()).getPath());
                }
                ((Activity) getContext()).startActivityForResult(intent, Constants.kVIDEO_PLAY);
            }
        }
    }

    /**
     * Finds the index first so the thumbnail at the same index can go with the attachment. A
     * removed video lowers videoCount, never below zero. The listener hears about the removal, and
     * the view reloads even when the item was not found.
     */
    @Override
    public void removeAttachment(Object attachment) {
        int index = attachments.indexOf(attachment);
        if(index >= 0) {
            if (attachment instanceof KRFile) {
                KRFile kFile = (KRFile) attachment;
                if (kFile.getMimeType().equalsIgnoreCase("video")) {
                    if (videoCount > 0)
                        videoCount -= 1;
                    else
                        videoCount = 0;
                }
            }

            // Taking the index before either removal keeps the lists aligned: the object and then
            // the thumbnail at that index are removed.
            attachments.remove(attachment);
            thumbAttachments.remove(index);

            if(listener!=null) {
                listener.onRemoveAttachments(attachment);
            }
        }
        reloadAttachment();
    }

    /**
     * Deletes the file behind the played URI, using the raw URI string as a path when the URI
     * cannot be resolved.
     */
    public void didPlayVideo(Uri uri) {
        File file = FileUtils.getFile(getContext(), uri);
        if (file == null) // if did not copy to my app's directory from drive
            file = new File(uri.toString());

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Collects the KRAttachment entries keyed by id. When an id repeats, the later entry wins.
     */
    public HashMap<String, KRAttachment> getAttachments() {
        HashMap<String, KRAttachment> m = new HashMap<>();
        for (Object object : attachments) {
            if (object instanceof KRAttachment) {
                KRAttachment krAttachment = (KRAttachment) object;
                m.put(krAttachment.getId(), krAttachment);
            }
        }
        return m;
    }

    /**
     * Returns the KRFile entries and gives each one the thumbnail at its index. The counter
     * advances for every attachment, not only files, to keep that index right.
     */
    public ArrayList<KRFile> getFiles() {
        ArrayList<KRFile> files = new ArrayList<>();
        int i = 0;
        for(Object obj:attachments) {
            if(obj instanceof KRFile) {
                KRFile file = (KRFile) obj;
                files.add(file);
                file.setThumb(thumbAttachments.get(i));
            }
            i++;
        }
        return files;
    }

    /**
     * Returns the first event in attachments, or null; the getters below do the same for their
     * types.
     */
    public KRPostEvent getEvent() {
        for (Object obj : attachments) {
            if (obj instanceof KRPostEvent) {
                return (KRPostEvent) obj;
            }
        }
        return null;
    }

    public KRPostLocation getLocation() {
        for (Object obj : attachments) {
            if (obj instanceof KRPostLocation) {
                return (KRPostLocation) obj;
            }
        }
        return null;
    }

    public KRPostChecklist getList() {
        for (Object obj : attachments) {
            if (obj instanceof KRPostChecklist) {
                return (KRPostChecklist) obj;
            }
        }
        return null;
    }

    public KRPostPoll getPoll() {
        for (Object obj : attachments) {
            if (obj instanceof KRPostPoll) {
                return (KRPostPoll) obj;
            }
        }
        return null;
    }

    public KRPostKlassbook getKlassbook() {
        for (Object obj : attachments) {
            if (obj instanceof KRPostKlassbook) {
                return (KRPostKlassbook) obj;
            }
        }
        return null;
    }

    public interface OnSelectListener {
        void onShowOptions();
        void onHideOptions();
    }

    /**
     * Outcome of onNewAttachmentTypeAdding: approval continues to the picker, and declining leaves
     * everything as it is.
     */
    public interface OnChangeAttachmentClickListener {
        void onChangeApproved();
        void onChangeDeclined();
    }
}
