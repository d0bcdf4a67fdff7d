/*
 * Hosts a rich-text editor for a klasswork assignment and hands the edited text back to the screen
 * that opened it. onCreate reads the "klassID", "formattedText" and "plainText" extras, then finds
 * the klass in KRClient's cache or fetches the klasses first. Only then does initUI wire up the
 * header, the toolbar, the attachment view and the initial content, and store a snapshot of the
 * delta. Back compares the live delta with that snapshot to decide whether to ask before
 * discarding. Done puts the JSON delta and the plain text into an OK result and dismisses through
 * NavigationContoller. Picker and permission results are passed on to the attachment view.
 */
package co.velvovex.klassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRRichToolbarButtonAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.KRRichToolbarButtonModel;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostChecklist;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRRichTextToolbar;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.sucho.placepicker.AddressData;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import richeditor.RichEditor;

/**
 * The editor's content is read from editorToolbar's delta and text each time it is needed, rather
 * than kept in sync as the user types.
 */
public class KRRichTextActivity extends BaseActivity {
    /**
     * On phones this is the toolbar embedded in postMessageAttachmentView; on other screens it is
     * a separate toolbar from the activity layout, chosen in initUI.
     */
    KRRichTextToolbar editorToolbar;
    /**
     * Found by the "klassID" extra, first in KRClient's cache and otherwise after a fetch; initUI
     * reads its id and its rules, so it must be set before initUI runs.
     */
    KRKlass klass;
    KRPostMessageAttachmentView postMessageAttachmentView;

    RichEditor txtMessage;

    /**
     * Replaced by the list passed to onUpdateAttachments; checkValid only looks at its size.
     */
    ArrayList<Object> attachments = new ArrayList<>();
    HashMap<String, KRAttachment> attachments2 = new HashMap<>();

    ArrayList<Object> thumbAttachments = new ArrayList<>();

    /**
     * Starts as the "formattedText" extra (possibly null) and is then overwritten with the delta,
     * serialized through JSONObject.
     */
    private String formattedJson = "";
    private String plainText = "";
    private ArrayList<String> toRemove = new ArrayList<>();
    /**
     * Snapshot of the delta once the initial content has loaded; onBack compares the current delta
     * against it to detect edits.
     */
    private String oldFormattedJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rich_text);
        // Must follow setContentView, because initVariables looks up views that the layout
        // provides.
        initVariables();

    }

    //////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// INIT FUNCTIONS //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    private void initVariables() {
        txtMessage = findViewById(R.id.createPost_txtMessage);
        postMessageAttachmentView = findViewById(R.id.createPost_postMessageAttachmentView);
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        // A missing extra yields a null id, so the cache lookup misses and the fetch branch below
        // runs.
        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        // Either extra may be null; initUI checks for null before using them.
        formattedJson = getIntent().getStringExtra("formattedText");
        plainText = getIntent().getStringExtra("plainText");

        if (klass == null) {
            // Fetches the klass list, looks up the same id again, and only then builds the UI, so
            // no listener reads a null klass before the fetch succeeds.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * The shared continuation for both the cached path and the fetch path; it runs the UI setup
     * once klass is available.
     */
    public void _initAfter() {
        initUI();
    }

    private void initUI() {

        // Default title; it switches to the edit title below when existing content is passed in.
        navigationHeaderView.lblTitle.setText(R.string.lbl_klasswork_assigment);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRRichTextActivity.this.onBack();
            }
        });
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                sendPost();
            }
        });
        navigationHeaderView.setActionText(R.string.str_btn_done);


        // Screens other than phones use a standalone toolbar from the activity layout that does
        // not expand; phones reuse the toolbar inside the attachment view.
        if (!ScreenConfig.isPhone(this)) {
            editorToolbar = activityLaout.findViewById(R.id.editorToolbar);
            editorToolbar.setIsExpandable(false);
        } else {
            editorToolbar = postMessageAttachmentView.editorToolbar;
        }
        editorToolbar.setTextArea(txtMessage);
        editorToolbar.setEditTextHint(R.string.str_hint_type);
        // Every text change re-evaluates whether Done is enabled.
        editorToolbar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();

            }
        });
        // The flag passed is the negation of the klass's richtext_editor rule; the listener opens
        // the upgrade alert, tagged "richEditText" with this screen's navigationName.
        editorToolbar.setPermissionAllowed(!klass.getRules().getBool(KRRuleParameter.richtext_editor), new KRRichToolbarButtonAdapter.KRRichButtonClickListener() {
            @Override
            public void onClick(KRRichToolbarButtonModel button) {
                AppUtil.showUpgradeAlert(klass, KRRichTextActivity.this, "richEditText", navigationName);
            }
        });

        // Limits the attachment view to its rich-text controls; off phones the whole view is
        // hidden, since the standalone toolbar takes over.
        postMessageAttachmentView.setOnlyRichTextVisible();
        if (!ScreenConfig.isPhone(this)) {
            postMessageAttachmentView.setVisibility(View.GONE);
        }
        postMessageAttachmentView.setCanMix(true);
        postMessageAttachmentView.setKlassID(klass.getId());
        postMessageAttachmentView.setKlass(klass);
        // Stores the lists the attachment view reports, then calls checkValid so that attachments
        // alone can enable Done even when the text is empty.
        postMessageAttachmentView.listener = new KRPostMessageAttachmentViewListener() {
            @Override
            public void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
                KRRichTextActivity.this.attachments = attachments;

                KRRichTextActivity.this.thumbAttachments = thumbAttachments;
                checkValid();
            }

            @Override
            public void onRemoveAttachments(Object object) {

            }

        };
        // Showing the options moves focus to the header, clears focus from the editor and hides
        // the keyboard, and on phones also hides the toolbar; hiding the options brings the
        // toolbar back on phones.
        postMessageAttachmentView.setOnSelectListener(new KRPostMessageAttachmentView.OnSelectListener() {
            @Override
            public void onShowOptions() {
                navigationHeaderView.requestFocus();

                txtMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
                if (ScreenConfig.isPhone(KRRichTextActivity.this)) {
                    editorToolbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onHideOptions() {
                navigationHeaderView.clearFocus();
                txtMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
                if (ScreenConfig.isPhone(KRRichTextActivity.this)) {
                    editorToolbar.setVisibility(View.VISIBLE);
                }
            }
        });


        // Content is only preloaded when the caller supplied "formattedText". The title changes to
        // the edit title only if both the formatted JSON and the plain text are non-empty.
        if (getIntent().hasExtra("formattedText") && formattedJson != null) {
            if (!formattedJson.isEmpty() && plainText != null && !plainText.isEmpty()) {
                navigationHeaderView.lblTitle.setText(R.string.lbl_klasswork_assigment_edit);
            }
            // The formatted delta is preferred; when it is an empty string, the plain text is
            // loaded instead.
            if (!formattedJson.isEmpty()) {
                editorToolbar.setDelta(formattedJson);
            } else {
                editorToolbar.setDelta(plainText);

            }
        }

        // Reads the delta back and serializes it through JSONObject, the same way onBack does, so
        // an unchanged document compares equal later. If parsing fails, setup stops here:
        // oldFormattedJson stays empty, the editor is not focused and Done is not evaluated.
        try {
            formattedJson = new JSONObject(editorToolbar.getDelta()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        oldFormattedJson = formattedJson;
        editorToolbar.focusEditor();
        checkValid();
    }

    /**
     * Closes with RESULT_CANCELED, asking first if there are edits. For example, if the screen
     * opened with "Hi" and the user typed "!", the re-serialized delta differs from
     * oldFormattedJson and the keep/discard dialog appears. If the delta is not valid JSON, the
     * method returns and the screen stays open.
     */
    private void onBack() {
        try {
            formattedJson = new JSONObject(editorToolbar.getDelta()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        plainText = editorToolbar.getText();
        if (!formattedJson.equals(oldFormattedJson)) {
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(getText(R.string.lbl_keep_editing), false, null));
            // Only the discard button closes the screen; keep editing has no action and just
            // dismisses the dialog.
            buttons.add(new DialogButton(getText(R.string.lbl_discard_changes), true, view -> {
                setResult(RESULT_CANCELED, new Intent());
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }));

            new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.lbl_klasswork_assigment_save_title)
                    .setDescription(R.string.lbl_klasswork_assigment_save_description)
                    .setButtonsVertical(buttons)
                    .setCancelable(true)
                    .show();
        } else {
            // No edits were made, so the screen closes at once with the same cancelled result and
            // slide-up animation as discard.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
        }
    }

    /**
     * Done is enabled when the trimmed text is non-empty or there is at least one attachment. For
     * example, "   " with no attachments disables it, while "   " with one image enables it.
     */
    private void checkValid() {
        if (editorToolbar.getText().trim().isEmpty() && attachments.size() == 0) {
            navigationHeaderView.setActionButtonEnabled(false);
        } else {
            navigationHeaderView.setActionButtonEnabled(true);
        }
    }

    private void sendPost() {

        KRKlasswork klasswork = new KRKlasswork();
        klasswork.setKlassID(klass.getId());
        // If the delta cannot be parsed, nothing is returned and the screen stays open.
        try {
            formattedJson = new JSONObject(editorToolbar.getDelta()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        plainText = editorToolbar.getText();
        // The result uses the same "formattedText" and "plainText" keys that initVariables reads,
        // so the caller can pass them back in to edit the text again; "requestCode" carries
        // Constants.kRICH_TEXT.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("formattedText", formattedJson);
        resultIntent.putExtra("plainText", plainText);
        resultIntent.putExtra("requestCode", Constants.kRICH_TEXT);
        // The result must be set before dismissing, so it is in place when the screen closes.
        setResult(RESULT_OK, resultIntent);


        NavigationContoller.getInstance().dismiss(navigationName, KRRichTextActivity.this);
    }

    /**
     * Sets the remind type to message when adding to klasswork and clears it otherwise, copies the
     * event, location, checklist and poll from the attachment view onto the post, and shows a
     * progress dialog.
     */
    private void __sendPost(KRPost post, boolean addToKlasswork) {
        if (addToKlasswork) {
            post.setRemindType(KRPostType.message);
        } else {
            post.setRemindType(null);
        }

        // attachments
        ArrayList<KRFile> files = postMessageAttachmentView.getFiles();
        post.setEvent(postMessageAttachmentView.getEvent());
        post.setLocation(postMessageAttachmentView.getLocation());
        post.setChecklist(postMessageAttachmentView.getList());
        post.setPoll(postMessageAttachmentView.getPoll());
        if (files.size() > 0) {
            ProgressDlg.showProgressProcess(KRRichTextActivity.this, getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        }

        // The branches are checked in order: any file shows the file-upload progress; with no
        // files, an event with a cover image shows the event-upload progress; otherwise only an
        // indeterminate process dialog is shown.
        if (files.size() > 0) {
            ProgressDlg.showProgressProcess(KRRichTextActivity.this, getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        } else if (post.getEvent() != null && post.getEvent().getCoverImage() != null) {
            ProgressDlg.showProgressProcess(KRRichTextActivity.this, getString(R.string.str_guide_upload_event));
            ProgressDlg.pd.setMax(100);
        } else {
            ProgressDlg.showProcess(KRRichTextActivity.this, "");
        }
    }


    /**
     * Only RESULT_OK (-1) results are dispatched; cancelled pickers change nothing and a crop
     * error is reported. Each request code routes its payload to the attachment view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.kCAMERA:
                    postMessageAttachmentView.didFinishTakingPicture();
                    break;
                case Constants.kGALLERY_MULTIPLE:
                    // Matisse returns file paths for multi-image gallery picks.
                    List<String> pathList = Matisse.obtainPathResult(data);
                    postMessageAttachmentView.didSelectImagesFromGallery(pathList);
                    break;
                case Constants.kEVENT_PICK:
                    // The event picker returns its result as a parcelable under "event"; the
                    // location picker below uses "ADDRESS_INTENT".
                    KRPostEvent event = data.getParcelableExtra("event");
                    postMessageAttachmentView.didSelectEvent(event);
                    break;
                case Constants.kLOCATION_PICK:
                    AddressData addressData = data.getParcelableExtra("ADDRESS_INTENT");
                    postMessageAttachmentView.didSelectLocation(addressData);
                    break;
                case Constants.kIMAGE_BLUR:
                    // The blur screen returns the edited image's path under "image_path".
                    String path = data.getExtras().getString("image_path");
                    postMessageAttachmentView.didEditPicture(path);
                    break;
                case Constants.kVIDEO_PLAY:
                    Uri mediaUri = data.getData();
                    postMessageAttachmentView.didPlayVideo(mediaUri);
                    break;
                case Constants.kCAMERA_VIDEO:
                    Uri videoURI = data.getData();
                    postMessageAttachmentView.didFinishTakingVideo(videoURI);
                    break;
                case Constants.kGALLERY_VIDEO:
                    List<Uri> selectedVideos = Matisse.obtainResult(data);
                    // Only the first selected video is passed on.
                    postMessageAttachmentView.didSelectVideo(selectedVideos.get(0));
                    break;
                case Constants.kVIDEO_PICK: {
                    Uri videoUri = data.getData();
                    postMessageAttachmentView.didSelectVideo(videoUri);
                }
                break;
                case Constants.kAUDIO_RECORD:
                    postMessageAttachmentView.didFinishRecordAudio();
                    break;
                case Constants.kAUDIO_PICK:
                    Uri audioUri = data.getData();
                    postMessageAttachmentView.didSelectAudio(audioUri);
                    break;
                case Constants.kFILE_PICK:
                    Uri fileUri = data.getData();
                    postMessageAttachmentView.didSelectFile(fileUri);
                    break;
                case Constants.kPOLL_PICK: {
                    // Polls and checklists come back as serialized strings under "poll" and "list"
                    // and are unserialized into model objects.
                    KRPostPoll poll = AppUtil.unserializeObject(data.getStringExtra("poll"), KRPostPoll.class);
                    postMessageAttachmentView.didSelectPoll(poll);
                }
                break;
                case Constants.kLIST_PICK: {
                    KRPostChecklist list = AppUtil.unserializeObject(data.getStringExtra("list"), KRPostChecklist.class);
                    postMessageAttachmentView.didSelectList(list);
                }
                break;
                case Constants.kVIDEO_TRIM: {
                    postMessageAttachmentView.didEditVideo(data);
                }
                break;
                case Constants.kIMAGE_PICK: {
                    Uri uri = data.getData();
                    postMessageAttachmentView.didSelectImage(uri);
                }
                break;
                // The crop result's Uri path is handed on as the edited picture.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == RESULT_OK) {
                        Uri resultUri = result.getUri();
                        postMessageAttachmentView.didEditPicture(resultUri.getPath());
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        Exception error = result.getError();
                    }
                    break;
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_img_import_error)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions passes grant and denial callbacks to the attachment view, which asked
        // for the permissions.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, postMessageAttachmentView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// OverRide Methods /////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Routes each request code to the attachment view in the same way as the OK branch of
     * onActivityResult, but does not check resultCode itself except in the crop case.
     */
    @Override
    public void onActivityResultSuccess(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.kCAMERA:
                postMessageAttachmentView.didFinishTakingPicture();
                break;
            case Constants.kGALLERY_MULTIPLE:
                List<String> pathList = Matisse.obtainPathResult(data);
                postMessageAttachmentView.didSelectImagesFromGallery(pathList);
                break;
            case Constants.kEVENT_PICK:
                KRPostEvent event = data.getParcelableExtra("event");
                postMessageAttachmentView.didSelectEvent(event);
                break;
            case Constants.kLOCATION_PICK:
                AddressData addressData = data.getParcelableExtra("ADDRESS_INTENT");
                postMessageAttachmentView.didSelectLocation(addressData);
                break;
            case Constants.kIMAGE_BLUR: {
                String path = data.getExtras().getString("image_path");
                postMessageAttachmentView.didEditPicture(path);
            }
            break;
            case Constants.kVIDEO_PLAY:
                Uri mediaUri = data.getData();
                postMessageAttachmentView.didPlayVideo(mediaUri);
                break;
            case Constants.kCAMERA_VIDEO:
                Uri videoURI = data.getData();
                postMessageAttachmentView.didFinishTakingVideo(videoURI);
                break;
            case Constants.kGALLERY_VIDEO:
                List<Uri> selectedVideos = Matisse.obtainResult(data);
                // As in onActivityResult, only the first video from the Matisse selection is used.
                postMessageAttachmentView.didSelectVideo(selectedVideos.get(0));
                break;
            case Constants.kVIDEO_PICK: {
                Uri videoUri = data.getData();
                postMessageAttachmentView.didSelectVideo(videoUri);
            }
            break;
            case Constants.kAUDIO_RECORD:
                postMessageAttachmentView.didFinishRecordAudio();
                break;
            case Constants.kAUDIO_PICK:
                Uri audioUri = data.getData();
                postMessageAttachmentView.didSelectAudio(audioUri);
                break;
            case Constants.kFILE_PICK:
                Uri fileUri = data.getData();
                postMessageAttachmentView.didSelectFile(fileUri);
                break;
            case Constants.kPOLL_PICK: {
                KRPostPoll poll = AppUtil.unserializeObject(data.getStringExtra("poll"), KRPostPoll.class);
                postMessageAttachmentView.didSelectPoll(poll);
            }
            break;
            case Constants.kLIST_PICK: {
                KRPostChecklist list = AppUtil.unserializeObject(data.getStringExtra("list"), KRPostChecklist.class);
                postMessageAttachmentView.didSelectList(list);
            }
            break;
            case Constants.kVIDEO_TRIM: {
                postMessageAttachmentView.didEditVideo(data);
            }
            break;
            case Constants.kIMAGE_PICK: {
                Uri uri = data.getData();
                postMessageAttachmentView.didSelectImage(uri);
            }
            break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    postMessageAttachmentView.didEditPicture(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
                break;
        }
    }

}
