/*
 * Lets a user write a message post for one klass, or edit an existing post when a "postID" extra
 * is given, and sends it through the SDK. The klass is found from the "klassID" extra, and the
 * klass list is refetched if needed. initUI then wires the rich-text toolbar, the attachment view
 * and the album, list and advanced-settings screens. Their results come back through
 * onActivityResult or onActivityResultSuccess and update the shared fields albumID, listIDs,
 * scheduleDate, withReply and withSignature. Sending copies those fields and the attachment view's
 * contents onto a KRPost, asks for confirmation when the post is scheduled or being edited, then
 * uploads it. A new post's draft text is cached per klass while typing and cleared after a
 * successful send.
 */
package co.velvovex.klassroom.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.albums.KRKlassAlbumsActivity;
import co.velvovex.klassroom.activity.klassgroups.KRKlassGroupsActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostChecklist;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRRichTextToolbar;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.sucho.placepicker.AddressData;
import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import richeditor.RichEditor;

/**
 * Extends BaseActivity, which supplies navigationHeaderView, activityLaout, navigationName and
 * activityResultLauncher, since none of them is declared here.
 */
public class KRCreatePostActivity extends BaseActivity {

    /**
     * Intent extra key under which the post type is passed to the advanced-settings screen; here
     * it is always KRPostType.message.
     */
    public static final String POST_TYPE = "post_type";

    /**
     * Set from the "klassID" extra before initUI runs; every method reached from _initAfter reads
     * it without a null check.
     */
    KRKlass klass;
    /**
     * Holds the attachments actually sent: __sendPost reads files, event, location, checklist and
     * poll from it at send time, not from this activity's lists.
     */
    KRPostMessageAttachmentView postMessageAttachmentView;
    RichEditor txtMessage;
    TextView txtAddToAlbums, txtAddToList;
    CircleImageView imgUser;
    LinearLayout viewAdvancedSettings;
    KRColorImageView imgReply, imgSignature, imgSchedule;
    TextView btnSend;
    KRPost editPost;
    ConstraintLayout addToAlbums, addToList;
    KRRichTextToolbar editorToolbar;
    /**
     * Two lists kept index-aligned: the thumbnail at position i in thumbAttachments belongs to the
     * attachment at position i in attachments. For a new post they are replaced as a whole by
     * onUpdateAttachments. For an edit they are filled once from the saved post and copied into
     * the attachment view. checkValid only looks at the size of attachments.
     */
    ArrayList<Object> attachments = new ArrayList<>();
    ArrayList<Object> thumbAttachments = new ArrayList<>();
    /**
     * Only set when editing a post that already has a schedule; it is then moved to that scheduled
     * time.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * ID of the chosen album, or null for none; setAlbumName only sets it after checking that the
     * klass has an album with that key.
     */
    String albumID;
    /**
     * Chosen list IDs; setStudentListName sets this to null rather than leaving it empty, and null
     * means the post goes to everyone (an empty lists map in __sendPost).
     */
    private ArrayList<String> listIDs = new ArrayList<String>();
    /**
     * Null means the post is sent immediately; sendPost works out the post's scheduled flag only
     * from whether this is null.
     */
    Date scheduleDate;
    /**
     * Copied onto the post in sendPost, passed to the advanced-settings screen, and overwritten
     * from its result.
     */
    boolean withReply, withSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        initVariables();
    }


    /**
     * Binds the views first, then resolves the klass. initUI runs only once the klass is known:
     * straight away if it is cached, or after a refetch that finishes the screen when the ID is
     * still unknown.
     */
    private void initVariables() {
        txtMessage = findViewById(R.id.createPost_txtMessage);
        postMessageAttachmentView = findViewById(R.id.createPost_postMessageAttachmentView);

        addToAlbums = findViewById(R.id.addToAlbums);
        addToList = findViewById(R.id.addToList);
        txtAddToAlbums = findViewById(R.id.txtAddToAlbums);
        txtAddToList = findViewById(R.id.txtAddToList);
        imgUser = findViewById(R.id.imgUser);
        imgReply = findViewById(R.id.imgReply);
        imgSignature = findViewById(R.id.imgSignature);
        imgSchedule = findViewById(R.id.imgSchedule);
        viewAdvancedSettings = findViewById(R.id.viewAdvancedSettings);
        btnSend = findViewById(R.id.btnSave);
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            // Refetches all klasses and looks the ID up again. If it is still missing, the screen
            // closes.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        finish();
                        return;
                    }
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * Shared entry point for both klass-lookup paths, so the UI is built exactly once per path,
     * after klass is non-null.
     */
    public void _initAfter() {
        initUI();
    }

    /**
     * Sets up the header, the toolbar, the attachment view and the click handlers, then fills the
     * form from the post being edited or from the cached draft, and finally runs the first
     * checkValid.
     */
    private void initUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_title_create_post);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRCreatePostActivity.this.onBack();
            }
        });
        navigationHeaderView.enableCloseButton();

        if (KRClient.getInstance().getUser() != null) {
            // Loads the current user's thumbnail into the round avatar; the profile drawable shows
            // while loading and on error. No user means the view keeps its layout default.
            Picasso.with(KRCreatePostActivity.this).load(
                    KRClient.getInstance().getUser().getThumbImageUrl()).
                    fit().centerCrop().
                    placeholder(R.drawable.img_profile).
                    fit().centerCrop().
                    error(R.drawable.img_profile).
                    centerCrop().
                    fit().into(imgUser);
        }

        // On tablets the toolbar is its own view in the activity layout and is never collapsed; on
        // phones it is the toolbar inside the attachment view. Either way it is bound to
        // txtMessage, and every text read (getText, getDelta) and setDelta goes through it.
        if (!ScreenConfig.isPhone(this)) {
            editorToolbar = activityLaout.findViewById(R.id.editorToolbar);
            editorToolbar.setIsExpandable(false);
        } else
            editorToolbar = postMessageAttachmentView.editorToolbar;
        editorToolbar.setTextArea(txtMessage);
        editorToolbar.setEditTextHint(R.string.str_hint_type);

        editorToolbar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks whether Send may be enabled. Only a new post is written to
                // the draft cache, so editing an existing post never overwrites the klass's
                // pending draft.
                checkValid();
                if (editPost == null)
                    saveCachePost();
            }
        });

        // The first argument is the negated richtext_editor rule of the klass; the lambda opens
        // the upgrade alert, labelled "richEditText", with this screen's navigationName.
        editorToolbar.setPermissionAllowed(!klass.getRules().getBool(KRRuleParameter.richtext_editor),
                model -> AppUtil.showUpgradeAlert(klass, KRCreatePostActivity.this, "richEditText", navigationName));

        // All three indicators start grey; the edit branch below and the advanced-settings result
        // recolour them.
        setImagesChecked(imgSignature, false);
        setImagesChecked(imgReply, false);
        setImagesChecked(imgSchedule, false);
        // Phones show the rich-text area inside the attachment view, while tablets expand its
        // panel instead.
        if (ScreenConfig.isPhone(this))
            postMessageAttachmentView.setRichTextVisible(true);
        else
            postMessageAttachmentView.postMessageExpandable.setExpanded(true);
        postMessageAttachmentView.setCanMix(true);
        postMessageAttachmentView.setKlassID(klass.getId());
        postMessageAttachmentView.setKlass(klass);
        // For a new post, every change in the attachment view replaces both lists here and
        // re-checks Send. The edit branch later replaces this listener with one that ignores
        // updates.
        postMessageAttachmentView.listener = new KRPostMessageAttachmentViewListener() {
            @Override
            public void onUpdateAttachments(ArrayList<Object> _attachments, ArrayList<Object> _thumbAttachments) {
                attachments = _attachments;
                thumbAttachments = _thumbAttachments;
                checkValid();
            }

            @Override
            public void onRemoveAttachments(Object attachment) {

            }
        };

        addToAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks the row for one second so a double tap cannot open the album picker
                // twice.
                ExtensionsKt.disableForTime(v, 1000L);
                Intent intent = new Intent(KRCreatePostActivity.this, KRKlassAlbumsActivity.class);
                intent.putExtra("klassID", klass.getId());
                // The current albumID is passed along; the picker's answer returns under
                // kCHOOSE_ALBUM and goes through setAlbumName.
                intent.putExtra("albumID", albumID);
                intent.putExtra("navigation_root", "albums");
                startActivityForResult(intent, Constants.kCHOOSE_ALBUM);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

            }
        });

        addToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000L);
                // Lists need the klass_list rule; without it the tap only shows the upgrade alert
                // with the text that groups are not in the free version.
                if (!klass.getRules().getBool(KRRuleParameter.klass_list)) {

                    AppUtil.showUpgradeAlert(klass, KRCreatePostActivity.this, "richEditText", navigationName, R.string.group_not_included_in_free_version);
                } else {
                    Intent intent = new Intent(KRCreatePostActivity.this, KRKlassGroupsActivity.class);
                    intent.putExtra("klassID", klass.getId());
                    // listIDs may be null here, which is how setStudentListName marks "send to
                    // all".
                    intent.putExtra("listID", listIDs);
                    intent.putExtra("navigation_root", "list");

                    Intent wrapperIntent = new Intent(intent);
                    // Launched through the inherited activityResultLauncher rather than
                    // startActivityForResult, unlike the album and settings screens.
                    activityResultLauncher.launch(wrapperIntent);
                    overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }
        });

        viewAdvancedSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000L);
                Intent intent = new Intent(KRCreatePostActivity.this, KRKlassAdvancedSettingsActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("withReply", withReply);
                intent.putExtra("withSignature", withSignature);
                intent.putExtra(POST_TYPE, KRPostType.message);
                // The schedule travels as epoch milliseconds and is left out when unset; the
                // result uses 0 for "no schedule".
                if (scheduleDate != null)
                    intent.putExtra("scheduleDate", scheduleDate.getTime());
                // The result comes back under kAdvancedSettings with differently named extras
                // (withReplyValue, withSignatureValue).
                startActivityForResult(intent, Constants.kAdvancedSettings);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

        postMessageAttachmentView.setOnSelectListener(new KRPostMessageAttachmentView.OnSelectListener() {
            @Override
            public void onShowOptions() {
                // Opening the attachment options moves focus to the header and hides the keyboard;
                // on phones the toolbar is also hidden while the options show and restored when
                // they close.
                navigationHeaderView.requestFocus();
                txtMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
                if (ScreenConfig.isPhone(KRCreatePostActivity.this))
                    editorToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onHideOptions() {
                navigationHeaderView.clearFocus();
                txtMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
                if (ScreenConfig.isPhone(KRCreatePostActivity.this))
                    editorToolbar.setVisibility(View.VISIBLE);
            }
        });

        // Edit mode looks the post up in the klass's cached posts. If the ID is not found,
        // editPost stays null and none of the edit setup runs, but the draft is not restored
        // either.
        if (getIntent().hasExtra("postID")) {
            editPost = klass.getPosts().get(getIntent().getStringExtra("postID"));
            if (editPost != null) {
                setImagesChecked(imgSignature, editPost.isRequireSignature());
                setImagesChecked(imgReply, editPost.isRequireReply());
                navigationHeaderView.lblTitle.setText(R.string.str_title_edit_post);
                withReply = editPost.isRequireReply();
                withSignature = editPost.isRequireSignature();
                // Copied even when null, so an unscheduled post stays unscheduled when it is sent
                // again unchanged.
                scheduleDate = editPost.getScheduledAt();
                setAlbumName(editPost.getAlbumID());
                // List IDs come from the keys of the post's own list map, so setStudentListName
                // can prefer the names saved on the post.
                setStudentListName(new ArrayList<>(editPost.getLists().keySet()));
                if (editPost.getScheduledAt() != null) {
                    setImagesChecked(imgSchedule, true);
                    scheduleDate = editPost.getScheduledAt();
                    myCalendar.setTime(scheduleDate);
                }

                // The stored rich-text delta is preferred; plain text is the fallback for posts
                // saved without formatting.
                if (editPost.getFormattedText() != null)
                    editorToolbar.setDelta(editPost.getFormattedText().toString());
                else
                    editorToolbar.setDelta(editPost.getText());
                postMessageAttachmentView.showButtons();
                // In edit mode, updates from the view are ignored. Removing a saved attachment
                // adds its ID to the post's toRemove set, which travels with the post when sent,
                // and the add buttons return once the view holds no attachments.
                postMessageAttachmentView.listener = new KRPostMessageAttachmentViewListener() {
                    @Override
                    public void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
                    }

                    @Override
                    public void onRemoveAttachments(Object attachment) {
                        if (attachment instanceof KRAttachment) {
                            editPost.getToRemove().add(((KRAttachment) attachment).getId());
                            if (postMessageAttachmentView.attachments.isEmpty())
                                postMessageAttachmentView.showButtons();
                        }
                    }
                };


                // Rebuilds the paired lists from the saved post. A thumb is loaded in the
                // background behind the file icon (see addThumb), so both lists stay the same
                // length.
                for (KRAttachment krAttachment : editPost.getAttachments().values()) {

                    if (krAttachment.getThumbUrl() != null) {
                        addThumb(krAttachment.getThumbUrl());
                    } else if (krAttachment.getType() == KRAttachmentType.audio) {
                        thumbAttachments.add(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.icon_attach_audio));
                    } else {
                        thumbAttachments.add(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.icon_attach_file));
                    }

                    if (krAttachment.getType() == KRAttachmentType.video) {
                        postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.document;
                    } else {
                        postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.document;
                    }
                    attachments.add(krAttachment);
                }
                // Event, location, poll, checklist and klassbook each add one entry to both lists.
                // Each overwrites selectedType, so the last kind present wins; for example, a post
                // with a file and a poll ends with selectedType poll.
                if (editPost.getEvent() != null) {
                    thumbAttachments.add(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.icon_attached_event));
                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.event;
                    attachments.add(editPost.getEvent());
                }
                if (editPost.getLocation() != null) {
                    thumbAttachments.add(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.icon_attached_location));
                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.location;
                    attachments.add(editPost.getLocation());
                }
                if (editPost.getPoll() != null) {
                    thumbAttachments.add(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.icon_add_poll));
                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.poll;
                    attachments.add(editPost.getPoll());
                }
                if (editPost.getChecklist() != null) {
                    thumbAttachments.add(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.icon_add_list));
                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.list;
                    attachments.add(editPost.getChecklist());
                }

                // The klassbook cover goes through addThumb, so the file icon shows until the
                // cover loads.
                if (editPost.getKlassbook() != null) {
                    addThumb(editPost.getKlassbook().getCoverUrl());
                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.klassbook;
                    attachments.add(editPost.getKlassbook());
                }

                // Both lists are handed to the view only after they are complete; a thumbnail that
                // loads later replaces the placeholder object in both the activity's list and the
                // view's.
                postMessageAttachmentView.attachments.addAll(attachments);
                postMessageAttachmentView.thumbAttachments.addAll(thumbAttachments);
                postMessageAttachmentView.reloadAttachment();

            }
        } else {

            // Restores the draft saved under "post" + klass ID, and labels the list row as send to
            // everyone.
            if (getCachePost() != null)
                editorToolbar.setDelta(getCachePost());
            setStudentListName(null);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });


        // Sets the first button state: disabled for an empty new post, enabled for an edit that
        // has text or attachments.
        checkValid();
    }

    /**
     * Adds the file icon to thumbAttachments in the place of the picture at url. The picture,
     * bounded to 320x320 with fitCenter, is loaded off the UI thread and then takes that place in
     * this list and in the attachment view's; a failed load keeps the icon.
     */
    private void addThumb(String url) {
        // Each call decodes its own placeholder, and the callback swaps only entries equal to that
        // object, so each load is meant to fill only its own slot.
        Bitmap placeholder = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_attach_file);
        thumbAttachments.add(placeholder);
        Glide.with(this).asBitmap().load(url).fitCenter().into(new CustomTarget<Bitmap>(320, 320) {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                Collections.replaceAll(thumbAttachments, placeholder, bitmap);
                // The view is reloaded only when its list actually changed. If the image arrives
                // before the lists are copied into the view, the activity's list already holds the
                // bitmap and the copy carries it.
                if (Collections.replaceAll(postMessageAttachmentView.thumbAttachments, placeholder, bitmap))
                    postMessageAttachmentView.reloadAttachment();
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
            }
        });
    }

    /**
     * Checked indicators use krPrimary and unchecked ones krDisabled; only the colour changes, not
     * any stored state.
     */
    private void setImagesChecked(KRColorImageView view, boolean isChecked) {
        if (isChecked)
            view.setImgColor(ContextCompat.getColor(this, R.color.krPrimary));
        else view.setImgColor(ContextCompat.getColor(this, R.color.krDisabled));
    }

    /**
     * Takes an album ID. A null, empty or unknown ID clears albumID and shows the plain "add to
     * albums" label. A known ID is stored and shown in the label with the album name coloured
     * blue.
     */
    private void setAlbumName(String albumName) {
        if (TextUtil.isNullOrEmpty(albumName) || !klass.getAlbums().containsKey(albumName)) {
            txtAddToAlbums.setText(getString(R.string.add_to_albums));
            albumID = null;
            return;
        }
        KRKlassAlbum krKlassAlbum = klass.getAlbums().get(albumName);
        if (krKlassAlbum == null)
            return;
        albumID = albumName;
        SpannableString string = new SpannableString(getString(R.string.add_to_album_with_name, krKlassAlbum.getName()));
        string = TextUtil.styleText(string, krKlassAlbum.getName(), 0, ContextCompat.getColor(this, R.color.krBlue), 0f);
        txtAddToAlbums.setText(string);
    }

    /**
     * Builds the "send to" label from the IDs that resolve to a name. If none resolve, it falls
     * back to "send to all" and sets listIDs to null. For example, IDs [a, b] where only a names
     * "Group A" build "Group A, ", the last ", " sits at index 7, and the label shows "Group A".
     */
    private void setStudentListName(ArrayList<String> listIDs) {
        if (listIDs == null || listIDs.size() == 0) {
            txtAddToList.setText(getString(R.string.send_to_all));
            this.listIDs = null;
            return;
        }
        this.listIDs = listIDs;
        StringBuilder listName = new StringBuilder();

        // When editing, names saved on the post come first, so a list that has since left the
        // klass still shows; the klass's current names fill in the rest.
        if (editPost != null) {
            for (String listID : this.listIDs) {
                if (editPost.getLists().containsKey(listID)) {
                    listName.append(editPost.getLists().get(listID));
                    listName.append(", ");
                } else if (klass.getLists().containsKey(listID)) {
                    listName.append(klass.getLists().get(listID).getName());
                    listName.append(", ");
                }
            }
        } else {
            for (String listID : this.listIDs) {
                if (klass.getLists().containsKey(listID)) {
                    listName.append(klass.getLists().get(listID).getName());
                    listName.append(", ");
                }
            }
        }
        // Cuts the text at the last separator to drop the trailing ", "; -1 means no ID matched a
        // name.
        int lastComma = listName.lastIndexOf(", ");
        if (lastComma == -1) {
            txtAddToList.setText(getString(R.string.send_to_all));
            this.listIDs = null;
            return;
        }
        SpannableString string = new SpannableString(getString(R.string.send_to_with_name,
                listName.substring(0, lastComma)));
        string = TextUtil.styleText(string, listName.substring(0, lastComma), 0, ContextCompat.getColor(this, R.color.krBlue), 0f);
        txtAddToList.setText(string);
    }

    /**
     * One draft per klass, keyed "post" + klass ID; it returns null when nothing is cached.
     */
    private String getCachePost() {
        return KRUtils.getObjectForKey("post" + klass.getId());
    }

    private void saveCachePost() {
        // Stores the toolbar's delta as a string, in the same form setDelta is given on restore.
        KRUtils.setObjectForKey("post" + klass.getId(), editorToolbar.getDelta().toString());
    }

    /**
     * Called only after a successful send, so a failed send keeps the draft.
     */
    private void resetCache() {
        KRUtils.removeObjectForKey("post" + klass.getId());
    }

    private void onBack() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    /**
     * Whitespace-only text does not count. Send is enabled when there is trimmed text or at least
     * one entry in this activity's attachments list.
     */
    private void checkValid() {
        if (editorToolbar.getText().trim().isEmpty() && attachments.size() == 0) {
            btnSend.setEnabled(false);
            btnSend.setTextColor(ContextCompat.getColor(this, R.color.krDisabled));
        } else {
            btnSend.setEnabled(true);
            btnSend.setTextColor(ContextCompat.getColor(this, R.color.white));
        }

    }

    /**
     * Fills in the post: a new post gets the klass ID, while an edit changes editPost in place.
     * The delta must parse as JSON, and a parse failure stops the send after only logging the
     * trace. The scheduled flag and time follow scheduleDate, and the reply and signature flags
     * are copied over.
     */
    private void sendPost() {
        KRPost newPost = new KRPost();
        newPost.setKlassID(klass.getId());
        final KRPost post = (editPost == null) ? newPost : editPost;
        try {
            post.setFormattedText(new JSONObject(editorToolbar.getDelta()));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        post.setText(editorToolbar.getText());
        if (scheduleDate != null) {
            post.setScheduled(true);
            post.setScheduledAt(scheduleDate);
        } else {
            post.setScheduled(false);
            post.setScheduledAt(null);
        }
        post.setRequireSignature(withSignature);
        post.setRequireReply(withReply);

        // A scheduled post needs confirmation showing the pretty-printed date; the negative button
        // does nothing, so the post is not sent and the screen stays open.
        if (post.isScheduled()) {
            MessageDialog.showAlertMsg(this, getString(R.string.app_name),
                    getString(R.string.str_dialog_content_post_schedule, DateUtil.convertDateToPrettyString(post.getScheduledAt())),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _sendPost(post);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            _sendPost(post);
        }
    }

    /**
     * An edited post first asks whether to send a reminder, and Yes or No picks the isRemind
     * value; a new post goes straight on without a reminder.
     */
    private void _sendPost(final KRPost post) {
        if (editPost != null) {
            MessageDialog.showAlertMsg(this, getString(R.string.app_name),
                    getString(R.string.remind_update_post),
                    R.string.str_label_yes, R.string.str_label_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            __sendPost(post, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            __sendPost(post, false);

                        }
                    });
        } else __sendPost(post, false);
    }


    /**
     * Reads the attachment view's event, location, checklist and poll onto the post, replacing
     * what it had. The lists map is rebuilt with current klass names, and IDs the klass no longer
     * knows are dropped. Null listIDs gives an empty map, meaning everyone.
     */
    private void __sendPost(final KRPost post, boolean isRemind) {

        if (isRemind)
            post.setRemindType(KRPostType.message);
        else post.setRemindType(null);

        ArrayList<KRFile> files = postMessageAttachmentView.getFiles();
        post.setEvent(postMessageAttachmentView.getEvent());
        post.setLocation(postMessageAttachmentView.getLocation());
        post.setChecklist(postMessageAttachmentView.getList());
        post.setPoll(postMessageAttachmentView.getPoll());
        post.setAlbumID(albumID);
        HashMap<String, String> lists = new HashMap<>();
        if (listIDs != null) {
            for (String listID : listIDs) {
                if (klass.getLists().get(listID) != null)
                    lists.put(listID, klass.getLists().get(listID).getName());
            }
            post.setLists(lists);
        } else post.setLists(new HashMap<String, String>());

        if (files.size() > 0) {
            ProgressDlg.showProgressProcess(this, getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);

        }

        // File uploads and event covers get a 0 to 100 progress dialog with their own message;
        // anything else gets the plain process dialog.
        if (files.size() > 0) {
            ProgressDlg.showProgressProcess(this, getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);

        } else if (post.getEvent() != null && post.getEvent().getCoverImage() != null) {
            ProgressDlg.showProgressProcess(this, getString(R.string.str_guide_upload_event));
            ProgressDlg.pd.setMax(100);

        } else ProgressDlg.showProcess(this, "");

        // Disabled while the request is in flight so the post cannot be sent twice; only onError
        // turns it back on.
        btnSend.setEnabled(false);

        post.send(files, new KRApiHandler() {
            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {
                // Progress updates are moved to the UI thread before touching the dialog, and they
                // are skipped once the dialog is gone.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressDlg.pd != null) {
                            // The 1.0 factor forces floating-point division, so partial progress
                            // is not cut to 0; for example, 512 of 2048 bytes gives 0.25 × 100 =
                            // 25.
                            int amount = (int) ((1.0 * bytesWritten / totalSize) * 100);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(amount);


                        }
                    }
                });
            }

            @Override
            public void onSuccess() {
                // On success the dialog closes, the app cache and this klass's draft are cleared,
                // and the screen finishes.
                ProgressDlg.closeprocess(KRCreatePostActivity.this);
                AppUtil.clearCache(KRCreatePostActivity.this);
                resetCache();
                KRCreatePostActivity.this.finish();
            }

            @Override
            public void onError(KRException exception) {
                // On failure the dialog closes, Send is re-enabled and the form is kept, so the
                // user can retry.
                ProgressDlg.closeprocess(KRCreatePostActivity.this);
                btnSend.setEnabled(true);
                MessageDialog.showErrorAlert(KRCreatePostActivity.this, exception);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored, apart from a crop error, which is reported, so
        // every case below can assume a result.
        if (resultCode != RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageDialog.showErrorAlert(KRCreatePostActivity.this, new KRException(getString(R.string.str_img_import_error)));
            }
            return;
        }

        // Each request code passes its result to the matching handler on the attachment view,
        // except the last three, which update this screen's own settings.
        switch (requestCode) {
            //Pick image from gallery
            case Constants.kIMAGE_PICK:
                postMessageAttachmentView.didSelectImage(intent.getData());

                break;
            //Pick video from gallery
            case Constants.kVIDEO_PICK:
                postMessageAttachmentView.didSelectVideo(intent.getData());
                break;
            case Constants.kCAMERA_VIDEO:
                postMessageAttachmentView.didFinishTakingVideo(intent.getData());
                break;
            case Constants.kCAMERA:
                postMessageAttachmentView.didFinishTakingPicture();
                break;
            case Constants.kVIDEO_PLAY:
                postMessageAttachmentView.didPlayVideo(intent.getData());
                break;
            case Constants.kVIDEO_TRIM:
                postMessageAttachmentView.didEditVideo(intent);
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The cropped image's file path, not its URI, goes to the attachment view as the
                // edited picture.
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);

                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    postMessageAttachmentView.didEditPicture(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
                break;
            case Constants.kIMAGE_BLUR:
                // The blur screen returns a file path under "image_path", handled the same way as
                // a cropped picture.
                String imagePath = intent.getExtras().getString("image_path");
                postMessageAttachmentView.didEditPicture(imagePath);
                break;
            case Constants.kAUDIO_RECORD:
                postMessageAttachmentView.didFinishRecordAudio();
                break;
            case Constants.kAUDIO_PICK:
                postMessageAttachmentView.didSelectAudio(intent.getData());
                break;
            case Constants.kFILE_PICK:
                postMessageAttachmentView.didSelectFile(intent.getData());
                break;
            case Constants.kPOLL_PICK:
                // Polls and checklists arrive as serialized strings in the extras and are turned
                // back into SDK models here.
                KRPostPoll poll = AppUtil.unserializeObject(intent.getStringExtra("poll"), KRPostPoll.class);
                postMessageAttachmentView.didSelectPoll(poll);
                break;
            case Constants.kLIST_PICK:
                KRPostChecklist list = AppUtil.unserializeObject(intent.getStringExtra("list"), KRPostChecklist.class);
                postMessageAttachmentView.didSelectList(list);
                break;
            case Constants.kGALLERY_MULTIPLE:
                // Multi-select gallery results come back as file paths; the video picker returns
                // URIs, and only the first one is used.
                List<String> selectedImages = Matisse.obtainPathResult(intent);
                postMessageAttachmentView.didSelectImagesFromGallery(selectedImages);
                break;
            case Constants.kGALLERY_VIDEO:
                List<Uri> selectedVideos = Matisse.obtainResult(intent);
                postMessageAttachmentView.didSelectVideo(selectedVideos.get(0));
                break;
            case Constants.kLOCATION_PICK:
                // The place picker returns its AddressData parcelable under the "ADDRESS_INTENT"
                // key.
                AddressData addressData = intent.getParcelableExtra("ADDRESS_INTENT");
                postMessageAttachmentView.didSelectLocation(addressData);
                break;
            case Constants.kEVENT_PICK:
                postMessageAttachmentView.didSelectEvent((KRPostEvent) intent.getParcelableExtra("event"));
                break;
            case Constants.kAdvancedSettings:
                // 0 means no schedule, and any other value is epoch milliseconds; missing reply or
                // signature extras count as false. All three indicators are recoloured from the
                // new values.
                long schedule = intent.getLongExtra("scheduleDate", 0);
                if (schedule == 0)
                    scheduleDate = null;
                else {
                    scheduleDate = new Date();
                    scheduleDate.setTime(schedule);
                }
                withReply = intent.getBooleanExtra("withReplyValue", false);
                withSignature = intent.getBooleanExtra("withSignatureValue", false);
                setImagesChecked(imgSchedule, scheduleDate != null);
                setImagesChecked(imgReply, withReply);
                setImagesChecked(imgSignature, withSignature);
                break;
            case Constants.kCHOOSE_ALBUM:
                // A null or unknown album ID clears the choice through setAlbumName.
                setAlbumName(intent.getStringExtra("albumID"));
                break;
            case Constants.kCHOOSE_LIST:
                // A null or empty result resets the label to send to all and sets listIDs to null.
                setStudentListName(intent.getStringArrayListExtra("listID"));
                break;
            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results to EasyPermissions with the attachment view as the receiver,
        // so its permission callbacks handle grants and denials.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, postMessageAttachmentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResultSuccess(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            //Pick image from gallery
            case Constants.kIMAGE_PICK:
                postMessageAttachmentView.didSelectImage(intent.getData());

                break;
            //Pick video from gallery
            case Constants.kVIDEO_PICK:
                postMessageAttachmentView.didSelectVideo(intent.getData());
                break;
            case Constants.kCAMERA_VIDEO:
                postMessageAttachmentView.didFinishTakingVideo(intent.getData());
                break;
            case Constants.kCAMERA:
                postMessageAttachmentView.didFinishTakingPicture();
                break;
            case Constants.kVIDEO_PLAY:
                postMessageAttachmentView.didPlayVideo(intent.getData());
                break;
            case Constants.kVIDEO_TRIM:
                postMessageAttachmentView.didEditVideo(intent);
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);

                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    postMessageAttachmentView.didEditPicture(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
                break;
            case Constants.kIMAGE_BLUR:
                String imagePath = intent.getExtras().getString("image_path");
                postMessageAttachmentView.didEditPicture(imagePath);
                break;
            case Constants.kAUDIO_RECORD:
                postMessageAttachmentView.didFinishRecordAudio();
                break;
            case Constants.kAUDIO_PICK:
                postMessageAttachmentView.didSelectAudio(intent.getData());
                break;
            case Constants.kFILE_PICK:
                postMessageAttachmentView.didSelectFile(intent.getData());
                break;
            case Constants.kPOLL_PICK:
                KRPostPoll poll = AppUtil.unserializeObject(intent.getStringExtra("poll"), KRPostPoll.class);
                postMessageAttachmentView.didSelectPoll(poll);
                break;
            case Constants.kLIST_PICK:
                KRPostChecklist list = AppUtil.unserializeObject(intent.getStringExtra("list"), KRPostChecklist.class);
                postMessageAttachmentView.didSelectList(list);
                break;
            case Constants.kGALLERY_MULTIPLE:
                List<String> selectedImages = Matisse.obtainPathResult(intent);
                postMessageAttachmentView.didSelectImagesFromGallery(selectedImages);
                break;
            case Constants.kGALLERY_VIDEO:
                List<Uri> selectedVideos = Matisse.obtainResult(intent);
                postMessageAttachmentView.didSelectVideo(selectedVideos.get(0));
                break;
            case Constants.kLOCATION_PICK:
                AddressData addressData = intent.getParcelableExtra("ADDRESS_INTENT");
                postMessageAttachmentView.didSelectLocation(addressData);
                break;
            case Constants.kEVENT_PICK:
                postMessageAttachmentView.didSelectEvent((KRPostEvent) intent.getParcelableExtra("event"));
                break;
            case Constants.kAdvancedSettings:
                // Same decoding as in onActivityResult: 0 clears the schedule, and the reply and
                // signature flags default to false.
                long schedule = intent.getLongExtra("scheduleDate", 0);
                if (schedule == 0)
                    scheduleDate = null;
                else {
                    scheduleDate = new Date();
                    scheduleDate.setTime(schedule);
                }
                withReply = intent.getBooleanExtra("withReplyValue", false);
                withSignature = intent.getBooleanExtra("withSignatureValue", false);
                setImagesChecked(imgSchedule, scheduleDate != null);
                setImagesChecked(imgReply, withReply);
                setImagesChecked(imgSignature, withSignature);
                break;
            case Constants.kCHOOSE_ALBUM:
                setAlbumName(intent.getStringExtra("albumID"));
                break;
            case Constants.kCHOOSE_LIST:
                // Null or empty IDs reset the list label to send to all.
                setStudentListName(intent.getStringArrayListExtra("listID"));
                break;
            default:
                break;
        }
    }
}
