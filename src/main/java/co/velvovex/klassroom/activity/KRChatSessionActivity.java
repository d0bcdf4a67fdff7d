/*
 * Shows one chat's messages with a compose bar for text and attachments. onCreate registers the
 * activity as a client event listener, which onDestroy removes. It then calls initVariable, which
 * binds views and finds the chat in the client cache by the "chatID" extra, fetching chats from
 * the server on a miss. _initAfter fills the avatar thumbnails, and initUI wires the listeners,
 * builds the message list and marks messages as read. sendMessage first creates the chat on the
 * server when it is new, then _sendMessage uploads the text and files. onKREvent refreshes the
 * list, title and compose visibility for events about this chat, and onActivityResult routes
 * picker results to the attachment view.
 */
package co.velvovex.klassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRNewChatMessageAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalReverseLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.listener.KREventListener;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRChatMember;
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.sdk.model.KRFile;
import co.velvovex.klassroom.sdk.model.KRPostEvent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.KRNavigationHeaderView;
import co.velvovex.klassroom.views.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.MessageDialog;
import co.velvovex.klassroom.views.ProgressDlg;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import pub.devrel.easypermissions.EasyPermissions;

public class KRChatSessionActivity extends BaseActivity implements KREventListener {
    /**
     * Null until the cache lookup or server fetch finds it, which is why onKREvent checks for null
     * first. sendMessage replaces it with the server-created chat when the chat is new.
     */
    private KRChat chat;

    private ImageButton btnPost;
    private LinearLayout viewNewMessage;
    private EditText txtMessage;
    private RecyclerView listContainer;
    private LinearLayout viewIcon;
    /**
     * Holds the picked files and location; _sendMessage reads both from it when posting.
     */
    KRPostMessageAttachmentView postMessageAttachmentView;
    private KRNewChatMessageAdapter chatMessageAdapter;
    /**
     * The overlay and count show how many members are not covered by the three thumbnails image1
     * to image3.
     */
    FrameLayout overlay;
    TextView count;
    ImageView image1, image2, image3;
    LinearLayout layout2;
    FrameLayout layout3;
    /**
     * Replaced by the lists passed to onUpdateAttachments; sendMessage uses its size to allow a
     * post that has no text.
     */
    ArrayList<Object> attachments = new ArrayList<>();
    ArrayList<Object> thumbAttachments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_session);

        // Paired with removeEventListener in onDestroy, so the registration lasts only as long as
        // this activity.
        KlassroomClient.getInstance().addEventListener(this);

        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KlassroomClient.getInstance().removeEventListener(this);
    }

    public KRChat getChat() {
        return chat;
    }

    public void initVariable() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        btnPost = (ImageButton) findViewById(R.id.btnPost);
        viewNewMessage = (LinearLayout) findViewById(R.id.chatSession_viewNewMessage);
        txtMessage = (EditText) findViewById(R.id.chatSession_txtMessage);
        listContainer = (RecyclerView) findViewById(R.id.chatSession_listMessages);
        viewIcon = (LinearLayout) findViewById(R.id.lay_rowpost_attach_images);
        postMessageAttachmentView = (KRPostMessageAttachmentView) findViewById(R.id.chatSession_postMessageAttachmentView);
        overlay = (FrameLayout) findViewById(R.id.frm_attachimage_overlay);
        count = (TextView) findViewById(R.id.txt_attachimage_count);
        image1 = (ImageView) findViewById(R.id.img_attachimage_1);
        image2 = (ImageView) findViewById(R.id.img_attachimage_2);
        image3 = (ImageView) findViewById(R.id.img_attachimage_3);
        layout2 = (LinearLayout) findViewById(R.id.lay_attachimage_2);
        layout3 = (FrameLayout) findViewById(R.id.frm_attachimage_3);

        // Only the first avatar slot starts visible; _initAfter reveals the second slot, the third
        // slot and the "+N" overlay as the member count allows.
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        count.setVisibility(View.GONE);

        // Read under the "chatID" key, the same key the member list intent below is given.
        final String klassID = getIntent().getStringExtra("chatID");
        // Get chat from cache
        chat = KlassroomClient.getInstance().getChats().get(klassID);
        // On a cache miss the chat list is fetched and the lookup repeated. If the chat is still
        // missing the activity finishes, so _initAfter only ever runs with a non-null chat.
        if (chat == null) {
            KlassroomClient.getInstance().getChats(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    chat = KlassroomClient.getInstance().getChats().get(klassID);
                    if (chat == null) {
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

    private void _initAfter() {
        // Group chats show thumbnails of the first three members in the map's value order. For
        // example, 5 members fill image1 to image3 and show the overlay with "+2".
        if (this.chat.isGroupChat()) {
            if (chat.getMembers().size() > 0) {
                Picasso.with(this).load(
                        ((KRChatMember) chat.getMembers().values().toArray()[0]).getUser().getThumbImageUrl())
                        .fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit().centerCrop()
                        .error(R.drawable.img_profile)
                        .fit().centerCrop()
                        .into(image1);
            }
            if (chat.getMembers().size() > 1) {
                layout2.setVisibility(View.VISIBLE);
                Picasso.with(this).load(
                        ((KRChatMember) chat.getMembers().values().toArray()[1]).getUser().getThumbImageUrl())
                        .fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit().centerCrop()
                        .error(R.drawable.img_profile)
                        .fit().centerCrop()
                        .into(image2);
            }
            if (chat.getMembers().size() > 2) {
                layout3.setVisibility(View.VISIBLE);
                Picasso.with(this).load(
                        ((KRChatMember) chat.getMembers().values().toArray()[2]).getUser().getThumbImageUrl())
                        .fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit().centerCrop()
                        .error(R.drawable.img_profile)
                        .fit().centerCrop()
                        .into(image3);
            }
            if (chat.getMembers().size() > 3) {
                overlay.setVisibility(View.VISIBLE);
                count.setVisibility(View.VISIBLE);
                // The count covers the members beyond the three thumbnails: 4 members give "+1".
                count.setText("+" + (chat.getMembers().size() - 3));
            }
        } else {
            // In a one-to-one chat only the other user's thumbnail is shown, in image1.
            Picasso.with(this).load(
                    chat.getUser().getThumbImageUrl())
                    .fit().centerCrop()
                    .placeholder(R.drawable.img_profile)
                    .fit().centerCrop()
                    .error(R.drawable.img_profile)
                    .fit().centerCrop()
                    .into(image1);
        }

        // Runs after the avatars because initUI and everything it wires assume chat is already
        // set.
        initUI();
    }

    private void initUI() {
        navigationHeaderView.lblTitle.setText(chat.getName());
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRChatSessionActivity.this.onBack();
            }
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        postMessageAttachmentView.listener = new KRPostMessageAttachmentViewListener() {
            @Override
            public void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
                KRChatSessionActivity.this.attachments = attachments;
                KRChatSessionActivity.this.thumbAttachments = thumbAttachments;
                KRChatSessionActivity.this.checkValid();
            }

            @Override
            public void onRemoveAttachments(Object data) {
            }
        };
        // The extra-options button of the attachment view is not offered in chat.
        postMessageAttachmentView.btnMore.setVisibility(View.GONE);

        // Initialize Chat message list
        listContainer.setNestedScrollingEnabled(false);
        // _sendMessage scrolls to position 0 after a successful post, so the order set by this
        // layout manager decides which message is shown then.
        listContainer.setLayoutManager(new VerticalReverseLayoutManager(this));
        // Dragging the list while the text field has focus clears focus and hides the soft
        // keyboard. Returning false lets the RecyclerView still handle the touch and scroll.
        listContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (txtMessage.hasFocus()) {
                        txtMessage.clearFocus();

                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        chatMessageAdapter = new KRNewChatMessageAdapter(this, chat);

        listContainer.setAdapter(chatMessageAdapter);
        chatMessageAdapter.updateItems();

        // mark all unread messages
        chat.mark(null);
        // The local unread count is zeroed after marking, and onKREvent zeroes it again for each
        // new message while the screen is open.
        chat.setUnreadMessages(0);
        this.chat.resetMessages();

        // refDate is set to now before each loadMore call: here, after app_connect, and after a
        // new chat is created.
        chatMessageAdapter.refDate = new Date();
        chatMessageAdapter.loadMore();

        viewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member list gets the chat id under the same "chatID" key this activity
                // reads.
                Intent intent = new Intent(KRChatSessionActivity.this, KRChatMemberListActivity.class);
                intent.putExtra("chatID", chat.getId());
                startActivity(intent);

                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        updateUI();
    }

    public void updateUI() {
        // The compose bar and attachments are hidden only when the chat is closed and the current
        // user is not its creator. Open chats, and closed chats seen by their creator, keep them
        // visible.
        if (chat.isClosed() && !chat.isCreator()) {
            postMessageAttachmentView.setVisibility(View.GONE);
            viewNewMessage.setVisibility(View.GONE);
        } else {
            postMessageAttachmentView.setVisibility(View.VISIBLE);
            viewNewMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> userInfo) {
        // Events can arrive while the chat fetch in initVariable is still pending; they are
        // ignored until chat is set.
        if (this.chat == null) {
            return;
        }

        // Message events refresh the list only when the message belongs to this chat, with ids
        // compared ignoring case. The unread count is reset because the user is viewing the chat.
        if (event == KREvent.chat_message
                || event == KREvent.chat_message_viewed
                || event == KREvent.chat_message_deleted) {
            KRChatMessage message = (KRChatMessage) userInfo.get("message");
            if (message != null && message.getChatID().equalsIgnoreCase(chat.getId())) {
                chat.setUnreadMessages(0);
                chatMessageAdapter.updateItems();

                updateUI();
            }
        }

        if (event == KREvent.chat_open
                || event == KREvent.chat_closed) {
            // This local shadows the field; the incoming chat is compared against this.chat by id.
            KRChat chat = (KRChat) userInfo.get("chat");
            if (chat != null && chat.getId().equalsIgnoreCase(this.chat.getId())) {
                updateUI();
            }
        }

        // Messages are marked again on each connect or disconnect.
        if (event == KREvent.app_connect
                || event == KREvent.app_disconnect) {
            chat.mark(null);
        }

        if (event == KREvent.chat_edited) {
            KRChat chat = (KRChat) userInfo.get("chat");
            if (chat != null && chat.getId().equalsIgnoreCase(this.chat.getId())) {
                navigationHeaderView.lblTitle.setText(chat.getName());
            }
        }

        // app_connect also reaches the marking block above, so a reconnect both marks messages and
        // reloads from the current time.
        if (event == KREvent.app_connect) {
            chatMessageAdapter.refDate = new Date();
            chatMessageAdapter.loadMore();
        }
    }

    @Override
    protected void onStart() {
        // The AppUtil cache is cleared each time the activity starts, and again after every
        // successful send.
        super.onStart();

        // clear cache
        AppUtil.clearCache();
    }

    private void onBack() {
        // Runs finish() before overridePendingTransition so the slide animation applies to leaving
        // this screen.
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    /**
     * A post needs non-empty text or at least one attachment. Text is trimmed before this check,
     * as it is in _sendMessage.
     */
    private void sendMessage() {
        if (!txtMessage.getText().toString().trim().isEmpty()
                || attachments.size() > 0) {

            // A new chat first has to exist on the server. Its single member is looked up among
            // the klass's active members by withUser. btnPost stays disabled during creation, and
            // onError turns it back on and shows the message.
            if (chat.isNew()) {
                // If chat is new, should start chat
                HashSet aUsers = new HashSet<>();
                aUsers.add(chat.getKlass().getActiveMembers().get(chat.getWithUser()));

                btnPost.setEnabled(false);
                KRChat.create(chat.getKlassID(),
                        aUsers,
                        null,
                        new KRApiHandler<KRChat>() {
                            @Override
                            public void onSuccess(KRChat newChat) {
                                // The adapter is rebuilt and reloaded because the old one was
                                // bound to the unsaved chat object. Only then is the pending text
                                // sent.
                                chat = newChat;
                                chatMessageAdapter = new KRNewChatMessageAdapter(KRChatSessionActivity.this, chat);
                                listContainer.setAdapter(chatMessageAdapter);

                                chatMessageAdapter.refDate = new Date();
                                chatMessageAdapter.loadMore();

                                _sendMessage();
                            }

                            @Override
                            public void onError(KRException e) {
                                btnPost.setEnabled(true);
                                MessageDialog.showAlertMsg(KRChatSessionActivity.this, getString(R.string.str_title_error), e.getMessage());
                            }
                        });
            } else {
                _sendMessage();
            }
        }
    }

    private void _sendMessage() {
        KRChatMessage chatMessage = new KRChatMessage();
        chatMessage.setChatID(chat.getId());
        // The text is trimmed and may be empty when the post carries only attachments.
        chatMessage.setText(txtMessage.getText().toString().trim());
        // Set attached files

        ArrayList<KRFile> files = postMessageAttachmentView.getFiles();

        chatMessage.setLocation(postMessageAttachmentView.getLocation());

        // Stays disabled until onSuccess or onError turns it back on, which blocks double posts.
        btnPost.setEnabled(false);

        // Show progress message
        if (files.size() > 0) {
            // The progress dialog is shown only when there are files. Its maximum of 100 matches
            // the percentage computed in onProgress.
            ProgressDlg.showProgressProcess(this, getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        }
        chatMessage.send(files, new KRApiHandler() {
            @Override
            public void onSuccess() {
                // Close is called whether or not a dialog was shown, since text-only posts never
                // open one.
                ProgressDlg.closeprocess(KRChatSessionActivity.this);

                // After a successful post the text, the list and the attachment view are reset,
                // which leaves the compose bar empty for the next message.
                txtMessage.setText(null);
                chatMessageAdapter.updateItems();
                postMessageAttachmentView.resetAttachments();

                // Posting the scroll delays it until queued UI work runs, so it applies after the
                // list has been updated.
                listContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        listContainer.scrollToPosition(0);
                    }
                });

                btnPost.setEnabled(true);

                AppUtil.clearCache();
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRChatSessionActivity.this);
                btnPost.setEnabled(true);
                MessageDialog.showErrorAlert(KRChatSessionActivity.this, e);
            }

            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {
                // Progress updates the dialog on the UI thread through runOnUiThread.
                KRChatSessionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressDlg.pd != null) {
                            // Percentage of bytes sent: 250000 of 1000000 bytes gives 0.25 × 100 =
                            // 25.
                            int progress = (int) ((double) bytesWritten * 1.0 / totalSize * 100);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(progress);
                        }
                    }
                });
            }
        });
    }

    private void checkValid() {
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped before any request code is checked.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Each request code sends the returned data to the matching handler on the attachment
        // view. The take-picture and record-audio codes do not read data at all.
        switch (requestCode) {
            // Response to take picture
            case 1112: {
                postMessageAttachmentView.didFinishTakingPicture();
            }
            break;

            // Response to choose image
            case 1116: {
                // Gallery picks arrive as a parcelable list under the "images" extra.
                ArrayList images = data.getParcelableArrayListExtra("images");
                postMessageAttachmentView.didSelectImagesFromGallery(images);
            }
            break;

            // Response to choose location
            case 1118: {
                // The Place is read from the result intent with PlacePicker.getPlace.
                Place place = PlacePicker.getPlace(data, this);
                postMessageAttachmentView.didSelectLocation(place);
            }
            break;

            // Response to edit picture
            case 1119: {
                String editedPath = data.getExtras().getString("image_path");
                postMessageAttachmentView.didEditPicture(editedPath);
            }
            break;

            // Response to take video
            case 1113: {
                postMessageAttachmentView.didFinishTakingVideo(data.getData());
            }
            break;

            // Response to choose video
            case 1114: {
                postMessageAttachmentView.didSelectVideo(data.getData());
            }
            break;

            // Response to choose audio
            case 1122: {
                postMessageAttachmentView.didSelectAudio(data.getData());
            }
            break;

            // Response to record audio
            case 1123: {
                postMessageAttachmentView.didFinishRecordAudio();
            }
            break;

            // Response to choose other file
            case 1115: {
                postMessageAttachmentView.didSelectFile(data.getData());
            }
            break;

            // Response to choose event
            case 1117: {
                KRPostEvent postEvent = data.getParcelableExtra("event");
                postMessageAttachmentView.didSelectEvent(postEvent);
            }
            break;

            // Response to play video
            case 1121: {
                postMessageAttachmentView.didPlayVideo(data.getData());
            }
            break;

            // Edit video
            case 1120: {
                postMessageAttachmentView.didEditVideo(data.getData());
            }
            break;

            // A cropped image goes through didEditPicture with the file path of the result URI,
            // the same handler as the edit-picture code.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded to EasyPermissions with the attachment view as the
        // callback receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, postMessageAttachmentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
