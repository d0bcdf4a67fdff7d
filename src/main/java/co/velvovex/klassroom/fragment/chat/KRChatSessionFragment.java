/*
 * Shows one chat's messages and composer, sends new messages and edits, and keeps the screen in
 * step with client and app events. newInstance packs the chat ID, message ID and navigation name
 * into arguments. onCreateView registers with KlassroomManager and calls initVariable, which
 * resolves the chat from the KRClient cache or fetches the chat list first; then initUI binds
 * views and updateUI wires the adapter, the composer and, on tablets, the header. The composer
 * text is kept as a draft under "post" plus the chat id and restored on each updateUI. Sending to
 * a chat flagged new first creates it on the server, swaps in a fresh adapter, then sends. While a
 * message is being edited, the unfinished draft is stashed per chat in KlassroomManager's saved
 * messages and restored when editing ends.
 */
package co.velvovex.klassroom.fragment.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRUpdateChatActivity;
import co.velvovex.klassroom.adapter.chat.KRChatMessageAdapter;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.item_decorator.RecyclerReverseSectionItemDecoration;
import co.velvovex.klassroom.layoutmanager.VerticalReverseLayoutManager;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.chat.KRSavedChatMessage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.avatar.KRChatMembersView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRChatEditText;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.time.DateUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives two event streams: onKREvent for server-side chat and connection changes, and
 * onAppEvent for app-level events such as chat options state, scroll requests and comment edits.
 */
public class KRChatSessionFragment extends BaseFragment implements KREventListener, KRAppEventListener {

  // context menu item for copied text
  private final int PASTE_TEXT = 1;

  // context menu item for copied message
  private final int PASTE_MESSAGE = 2;

  // context menu item for removing copied message
  private final int CLEAR_PASTE_MESSAGE = 3;

  // messages container
  private RecyclerView listContainer;

  // adapter for displaying messages
  private KRChatMessageAdapter chatMessageAdapter;

  // will be true when chat options are opened (only for tablet)
  private boolean isChatOptionsOpened = false;

  // chat session information
  private KRChat chat;

  // chatSessionHeader elements
  private KRTextView txtMemberNameSide, txtMemberDesSide;
  private KRChatMembersView cmvSideAvatar;
  private KRColorImageView imgAddMember;
  private FrameLayout flOptions;
  private ConstraintLayout clSessionHeader;
  private KRChatEditText edtChatMessage;

  /**
   * Target message to scroll to once it is loaded; scrollToElement sets it back to null when it
   * finds the message or gives up, so later onLoad callbacks stop scrolling.
   */
  private String messageID = null;
  private AtomicInteger verticalScrollOffset = new AtomicInteger(0);
  private boolean isOpenFirstTime = true;
  /**
   * @var CHAT_ID key to pass chat ID to the Bundle
   */
  private static final String CHAT_ID = "chat_id";

  /**
   * Bundle keys written by newInstance and read back in initVariable.
   */
  private static final String MESSAGE_ID = "messageID";
  private static final String NAVIGATION_NAME = "nav_name";
  /**
   * Passed on to KRChatOptionsFragment.newInstance when the options panel is created.
   */
  String navigationName;
  /**
   * @param chatID
   * @return Instance
   */
  public static KRChatSessionFragment newInstance(String chatID, String messageID, String navigationName) {
    // Any of the three values may be null; initVariable reads them back through getArguments.
    Bundle args = new Bundle();
    args.putString(CHAT_ID, chatID);
    args.putString(MESSAGE_ID, messageID);
    args.putString(NAVIGATION_NAME, navigationName);
    KRChatSessionFragment fragment = new KRChatSessionFragment();
    fragment.setArguments(args);
    return fragment;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.fragment_chat_session, null);
    // Registration here is paired with removal in onDestroy, not onDestroyView.
    KlassroomManager.getInstance().addEventListener(this);
    KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_session_opened);
    initVariable(contentView);
    return contentView;
  }

  @Override
  public void onDestroy() {
    // Unregisters from both the client and the app event source.
    KRClient.getInstance().removeEventListener(this);
    KlassroomManager.getInstance().removeEventListener(this);
    super.onDestroy();
  }

  /**
   * This method will return instance of chat for current session
   *
   * @return - instance of chat.
   */
  public KRChat getChat() {
    return chat;
  }

  /**
   * Initialize view
   */
  public void initVariable(View view) {

    // Requires the fragment to be created through newInstance; otherwise getArguments returns null
    // and this line throws.
    String strChatID = getArguments().getString(CHAT_ID);
    messageID = getArguments().getString(MESSAGE_ID);
    navigationName = getArguments().getString(NAVIGATION_NAME);

    // Cache lookup by id first; on a miss the whole chat list is fetched and the lookup is
    // repeated in the callback.
    this.chat = KRClient.getInstance().getChats().get(strChatID);

    if (this.chat == null) {
      KRClient.getInstance().getChats(new KRApiHandler() {
        @Override
        public void onSuccess() {
          chat = KRClient.getInstance().getChats().get(strChatID);
          // If the chat is still missing after the fetch, initialisation stops: views stay
          // unbound, chatMessageAdapter stays null, and onKREvent ignores events because chat is
          // null.
          if (chat == null) {
            return;
          }
          _initAfter(view);
        }
      });

    } else {

      _initAfter(view);

    }

  }

  /**
   * initUI must run before updateUI, which dereferences every field bound there.
   */
  private void _initAfter(View view) {
    initUI(view);
    updateUI();
  }

  /**
   * Initialize components
   */
  private void initUI(View view) {

      edtChatMessage = view.findViewById(R.id.edtChatMessage);
      listContainer = view.findViewById(R.id.chatSession_listMessages);
      // The context menu is registered on the inner edit text; onCreateContextMenu only adds items
      // when the view's id is R.id.edtComment.
      registerForContextMenu(edtChatMessage.getEditText());
      txtMemberNameSide = view.findViewById(R.id.txtMemberNameSide);
      txtMemberDesSide = view.findViewById(R.id.txtMemberDesSide);
      cmvSideAvatar = view.findViewById(R.id.cmvSideAvatar);
      imgAddMember = view.findViewById(R.id.imgAddMember);
      flOptions = view.findViewById(R.id.flOptions);
      clSessionHeader = view.findViewById(R.id.clSessionHeader);
  }

  /**
   * Update components
   */
  public void updateUI() {
   // The first call (adapter still null) does the one-time wiring of listeners, layout manager,
   // decoration and adapter. Later calls from setChat, chat_edited, chat_open/closed and
   // onHiddenChanged only reset the messages and reload, so listeners are never added twice.
   if (this.chatMessageAdapter == null) {
        edtChatMessage.onSendButtonClickListened(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            sendMessage();
          }
        });

        listContainer.setNestedScrollingEnabled(false);
        // With the reverse layout, position 0 is the newest message at the bottom; this is why the
        // send path scrolls to 0 and isSection looks at position + 1 for the older neighbour.
        listContainer.setLayoutManager(
            new VerticalReverseLayoutManager(getActivity()));
        RecyclerReverseSectionItemDecoration sectionItemDecoration =
            new RecyclerReverseSectionItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                true,
                -1,
                getSectionCallback());

        listContainer.addItemDecoration(sectionItemDecoration);
        edtChatMessage.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

          }

          @Override
          public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

          }

          @Override
          public void afterTextChanged(Editable editable) {
            checkValid();
            saveCachePost();
          }
        });

       chatMessageAdapter = new KRChatMessageAdapter(getActivity(), this.chat);
       chatMessageAdapter.setOnEditModeListener(onEditModeListener);
       listContainer.setAdapter(chatMessageAdapter);

        // The chat is marked, its unread count zeroed and its messages cleared before the first
        // loadMore, so the list starts empty and fills from refDate.
        chat.mark(null);
        chat.setUnreadMessages(0);
        chat.resetMessages();

        // Every fresh load in this class sets refDate to the current time immediately before
        // loadMore.
        chatMessageAdapter.refDate = new Date();
        chatMessageAdapter.loadMore();
        chatMessageAdapter.setOnAdapterListener(new KRChatMessageAdapter.OnAdapterListener() {
          @Override
          public void onLoad(boolean isFirst, int elementIndex) {
            if (messageID != null) {
              scrollToElement(chat.getId(), messageID);
            }
          }
        });

    } else {
       // setChat points the existing adapter at the possibly replaced chat instance before
       // reloading.
       chat.resetMessages();
       chatMessageAdapter.refDate = new Date();
       chatMessageAdapter.setChat(this.chat);
       chatMessageAdapter.loadMore();
    }


    edtChatMessage.initChatAttachment(chat);

    // Restores the saved draft for this chat id, if one exists.
    if (getCachePost() != null) {
      edtChatMessage.setEditTextText(getCachePost());
    }

    listContainer.postOnAnimation(new Runnable() {

          @Override
          public void run() {

          }
        });

    checkValid();

    // Commenting is disabled only when the chat is closed and the user is not its creator: closed
    // and not creator gives !(false || false) = true; closed and creator gives false.
    edtChatMessage.setCommentDisabled((!(chat.isClosed() == false || chat.isCreator() == true)));

    // On tablets the options panel is reopened if it was open before this refresh.
    if (ScreenConfig.isTablet(getActivity())) {

      if (isChatOptionsOpened) {
        openChatOptions();
      }
    }

    if (ScreenConfig.isTablet(getActivity())) {
      initChatSessionHeader();
    }

  }

  /**
   * Get section callback object
   * @return object of recyclerSectionItem callback object
   */
  private RecyclerReverseSectionItemDecoration.SectionCallback getSectionCallback() {
    return new RecyclerReverseSectionItemDecoration.SectionCallback() {
      @Override
      public boolean isSection(int position) {
        // A position starts a day section when it is the oldest item or when the next (older) item
        // falls on another day. At least two items are required, so a single message gets no
        // header. Example with [today 10:00, today 09:00, yesterday 18:00]: position 0 gives
        // false, 1 gives true, 2 (last) gives true.
        ArrayList<KRChatMessage> items = chatMessageAdapter.getItems();
        if (items.size() - 1 > 0 && position >= 0 && position < items.size()) {
          KRChatMessage chatMessage = items.get(position);
          if (position != items.size()-1 && DateUtils.isSameDay(items.get(position+1).getDate(), chatMessage.getDate())) {
            return false;
          } else {
            return true;
          }
        }
        return false;
      }

      @Override
      public Date getSectionHeader(int position) {
        // Returns the message date used as the header label, or null when the position is out of
        // range or the message has no date.
        ArrayList<KRChatMessage> items = chatMessageAdapter.getItems();
        if (items.size() > 0 && position >= 0 && position < items.size()) {
          KRChatMessage chatMessage = items.get(position);
          if (chatMessage != null && chatMessage.getDate() != null) {
            return chatMessage.getDate();
          }
        }
        return null;
      }
    };
  }

  /**
   * This method will call when users clicks on back button.
   */
  private void onBack() {

    // A draft for the chat whose id is "temp" (any case) is discarded before leaving.
    if (this.chat.getId() != null && this.chat.getId().equalsIgnoreCase("temp")) {
      resetCache();
    }

    getActivity().finish();
    getActivity().overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
  }

  /**
   * This method will checked valid message.
   */
  private void checkValid() {

    // Send is active when there is text or at least one attachment.
    if (edtChatMessage.getText().isEmpty() && edtChatMessage.getAttachments().size() <= 0) {
      edtChatMessage.setSendButtonActive(false);
    } else {
      edtChatMessage.setSendButtonActive(true);
    }
  }

  /**
   * This method will call when user taps on send button.
   */
  private void sendMessage() {

    // Repeats the emptiness check so an inactive button cannot still send an empty message.
    if (edtChatMessage.getText().isEmpty() && edtChatMessage.getAttachments().size() <= 0) {
      return;
    }

    if (this.chat.isNew() == true) {

      HashSet<KRMember> receivers = new HashSet<KRMember>();
      // The only receiver is the member found among the klass's active members under getWithUser.
      receivers.add(chat.getKlass().getActiveMembers().get(chat.getWithUser()));

      KRChat.create(chat.getKlassID(), receivers, null, new KRApiHandler<KRChat>() {
        @Override
        public void onSuccess(KRChat newChat) {
          // The field must be replaced first: _sendMessage builds the message with
          // this.chat.getId(). A fresh adapter is built because the old one is bound to the
          // previous chat object.
          chat = newChat;

          HashMap<String, Object> pushInfo = new HashMap<>();
          pushInfo.put("chat", chat);
          KRClient.getInstance().triggerEvent(KREvent.chat_recreated, pushInfo);

          chatMessageAdapter = new KRChatMessageAdapter(getActivity(), chat);
          chatMessageAdapter.setOnEditModeListener(onEditModeListener);
          listContainer.setAdapter(chatMessageAdapter);

          chatMessageAdapter.refDate = new Date();
          chatMessageAdapter.loadMore();

          initChatSessionHeader();
          _sendMessage();
        }

        @Override
        public void onError(KRException e) {
          // On failure only an alert is shown; the composer keeps its text and attachments.
          MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), e.getMessage());
        }
      });

    } else {
      _sendMessage();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful results are passed on to the attachment editor; a crop error is reported.
    if (resultCode != Activity.RESULT_OK) {
      if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
        MessageDialog.showErrorAlert(getActivity(), new KRException(getString(R.string.str_img_import_error)));
      }
      return;
    }
    edtChatMessage.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards permission results to EasyPermissions with the attachment view as the receiving
    // callback.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, edtChatMessage.getChatAttacmentView());
  }

  /**
   * This method will return content cache of post.
   */
  private String getCachePost() {
    // Each chat has its own draft key, e.g. chat id "abc" gives key "postabc".
    return KRUtils.getObjectForKey("post" + chat.getId());
  }

  /**
   * This method will set content cache of post.
   */
  private void saveCachePost() {
    // Stores the untrimmed text; trimming happens only when building the message.
    KRUtils.setObjectForKey("post" + chat.getId(), edtChatMessage.getText());
  }

  private void resetCache() {
    KRUtils.removeObjectForKey("post" + chat.getId());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // chat can be null here when the fetch in initVariable did not find it.
    if (this.chat != null && this.chat.getId() != null && this.chat.getId().equalsIgnoreCase("temp")) {
      resetCache();
    }
  }

  private void initChatSessionHeader() {
    // The header exists only on tablets; phones return immediately.
    if (ScreenConfig.isPhone(getContext())){
      return;
    }

    this.cmvSideAvatar.initWithChat(this.chat);
    this.cmvSideAvatar.setReadStatus(true);
    txtMemberNameSide.setText(this.chat.getName());
    if (this.chat.isGroupChat() && getContext() != null) {
      txtMemberDesSide.setVisibility(View.VISIBLE);
      // Picks the singular string only when the member count is exactly 1.
      if (this.chat.getMembers().size() == 1) {
        txtMemberDesSide.setText(getContext().getString(R.string.str_val_member, this.chat.getMembers().size()));
      } else {
        txtMemberDesSide.setText(getContext().getString(R.string.str_val_members, this.chat.getMembers().size()));
      }

    } else {
      // For one-to-one chats the description comes from the other member in the klass member map;
      // an empty description hides the line.
      if ((this.chat.getKlass() != null)
          && this.chat.getKlass().getMembers().get(this.chat.getWithUser()) != null) {
        txtMemberDesSide.setText(this.chat.getKlass().getMembers().get(this.chat.getWithUser()).getDescription());

        if (this.chat.getKlass().getMembers().get(this.chat.getWithUser()).getDescription().isEmpty()) {
          txtMemberDesSide.setVisibility(View.GONE);
        } else {
          txtMemberDesSide.setVisibility(View.VISIBLE);
        }

      }
    }

    clSessionHeader.setVisibility(View.VISIBLE);

    // Opening the update screen with the "chatID" extra is allowed only for chats already saved on
    // the server.
    imgAddMember.setOnClickListener(view -> {
      if(!chat.isNew()) {
        Intent intent = new Intent(getActivity(), KRUpdateChatActivity.class);
        intent.putExtra("chatID", chat.getId());
        if(getActivity() != null)
          getActivity().startActivity(intent);
      }
    });

    // When the panel is open this triggers chat_options_close, which onAppEvent turns into
    // isChatOptionsOpened = false; otherwise the panel is opened.
    flOptions.setOnClickListener(view -> {
      if (isChatOptionsOpened) {
        KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_options_close);
      } else {
        openChatOptions();
      }
    });

    // Options and add-member controls stay hidden until the chat exists on the server.
    if (chat.isNew()) {
      flOptions.setVisibility(View.GONE);
      imgAddMember.setVisibility(View.GONE);
    } else {
      flOptions.setVisibility(View.VISIBLE);
      imgAddMember.setVisibility(View.VISIBLE);
    }
  }

  private void openChatOptions() {
    if(!chat.isNew()) {

      // Requires the host to be a BaseActivity. An existing panel with tag "chatOptions" is reused
      // and given the current chat; otherwise a new one replaces the content of
      // R.id.optionsFragment.
      KRChatOptionsFragment fragment = (KRChatOptionsFragment) ((BaseActivity) getContext()).getSupportFragmentManager().findFragmentByTag("chatOptions");
      if (fragment != null) {
        fragment.setChat(chat);

      } else {
        fragment = KRChatOptionsFragment.newInstance(this.chat, navigationName);
        ((BaseActivity) getActivity())
            .getSupportFragmentManager().beginTransaction()
            .replace(R.id.optionsFragment, fragment, "chatOptions").commit();
      }

      // onAppEvent handles this event by setting isChatOptionsOpened to true and restyling the
      // button.
      KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_options_shown);
    }
  }

  private void updateChatOptionsButton() {

    // The button background reflects isChatOptionsOpened, on tablets only.
    if (ScreenConfig.isTablet(getActivity())) {
      if (flOptions != null) {
        if (isChatOptionsOpened) {
          flOptions.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_rounded_blue_transperent));
        } else {
          flOptions.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_white_round_corners));
        }
      }
    }

  }

  /**
   * Refreshes only after views are bound; before that, initVariable overwrites the field with the
   * chat looked up from the arguments.
   */
  public void setChat(KRChat chat) {

    this.chat = chat;
    if(listContainer != null) {
      updateUI();
    }
  }

  private void _sendMessage() {

    // The composer's copied message, if any, becomes the parent of the outgoing message.
    final KRSavedChatMessage savedMessage = getChatMessage(edtChatMessage.getCopiedMessage());

    // A progress dialog is shown only when files are uploaded; max 100 matches the percentages set
    // in onProgress.
    if (edtChatMessage.getFiles().size() > 0) {
      ProgressDlg.showProgressProcess(getActivity(),
          getString(R.string.str_guide_upload_files));
      ProgressDlg.pd.setMax(100);
    }

    savedMessage.getMessage().send(edtChatMessage.getFiles(), new KRApiHandler() {
      @Override
      public void onSuccess() {

        // On success the draft, copied message and attachments are cleared and the list refreshed;
        // the scroll to position 0 (newest) is posted so it runs after the adapter update.
        ProgressDlg.closeprocess(getActivity());
        resetCache();
        edtChatMessage.setTextSent(true);
        chatMessageAdapter.updateItems();
        edtChatMessage.resetAttachments();
        edtChatMessage.setCopiedMessage(null);
        listContainer.post(new Runnable() {
          @Override
          public void run() {
            listContainer.scrollToPosition(0);
          }
        });

        AppUtil.clearCache(getActivity());
      }

      @Override
      public void onError(KRException e) {

        // On failure the send button and text field are re-enabled and the content is kept, so the
        // user can retry.
        ProgressDlg.closeprocess(getActivity());
        edtChatMessage.setSendButtonActive(true);
        edtChatMessage.enableTextField(true);

        FirebaseCrashlytics.getInstance().recordException(e);
        MessageDialog.showErrorAlert(getActivity(), e);
      }

      @Override
      public void onProgress(long bytesWritten, long totalSize) {

        // Progress callbacks may arrive off the main thread, so dialog updates are moved to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (ProgressDlg.pd != null) {
              // Example: 512 of 2048 bytes gives 0.25 * 100 = 25. If totalSize is 0, the double
              // division yields NaN or infinity, which the int cast turns into 0 or
              // Integer.MAX_VALUE.
              int percentageValue = (int) (bytesWritten * 1.0 / totalSize * 100.0);
              ProgressDlg.pd.setProgress(0);
              ProgressDlg.pd.setProgress(percentageValue);
            }
          }
        });
      }
    });

  }

  /**
   * Builds the outgoing message from the current composer state. A copied message contributes its
   * id as parent and its toRemove list, and the new id stays null.
   */
  private KRSavedChatMessage getChatMessage(KRChatMessage copiedMessage) {

    KRChatMessage newMessage = new KRChatMessage();
    if (copiedMessage != null) {
      newMessage.setParentID(copiedMessage.getId());
      newMessage.setToRemove(copiedMessage.getToRemove());
      newMessage.setId(null);
    }
    newMessage.setChatID(this.chat.getId());
    newMessage.setText(edtChatMessage.getText().trim());
    newMessage.setLocation(edtChatMessage.getLocation());

    // New lists copy the composer's attachments, so a later resetAttachments does not empty the
    // lists held by the saved message.
    ArrayList attachments = new ArrayList<>(edtChatMessage.getAttachments());
    ArrayList thumbs = new ArrayList<>(edtChatMessage.getThumbAttachments());
    return new KRSavedChatMessage(newMessage, attachments, thumbs);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Paste items appear only when the app holds a copied message; the clear item appears only
    // when the composer already holds one.
    if (v.getId() == R.id.edtComment) {
      if (AppUtil.getCopiedMessage() != null) {
        menu.add(Menu.NONE, PASTE_TEXT, 0, R.string.str_paste_text);
        menu.add(Menu.NONE, PASTE_MESSAGE, 1, R.string.str_paste_message_wit_attachments);
      }
      if (edtChatMessage.getCopiedMessage() != null) {
        menu.add(Menu.NONE, CLEAR_PASTE_MESSAGE, 2, R.string.str_clear_pasted_message);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case PASTE_TEXT:
        // System clipboard text takes priority over the copied message's text.
        if (AppUtil.getCopiedText(getContext()) != null) {
          edtChatMessage.initWithText(AppUtil.getCopiedText(getContext()), true);
        } else if (AppUtil.getCopiedMessage() != null) {
          edtChatMessage.initWithText(AppUtil.getCopiedMessage().getText(), true);
        }
        break;
      case PASTE_MESSAGE:
        if (AppUtil.getCopiedMessage() != null) {
          // Pastes directly only into an empty composer with no copied message; otherwise asks
          // first, because the current content is replaced.
          if (edtChatMessage.getCopiedMessage() == null && edtChatMessage.isEmpty()) {
            pasteMessage();
          } else {
            pasteMessageWithConfirmation();
          }
        }
        break;
      // Clearing drops the copied message and attachments and marks the text as sent.
      case CLEAR_PASTE_MESSAGE:
        edtChatMessage.setCopiedMessage(null);
        edtChatMessage.resetAttachments();
        edtChatMessage.setTextSent(true);
        break;
    }
    return super.onContextItemSelected(item);
  }

  private void pasteMessage() {
    KRChatMessage message = AppUtil.getCopiedMessage();
    if (message != null) {
      // Empties the toRemove list of the object returned by getCopiedMessage before attaching it
      // to the composer.
      message.getToRemove().clear();
      edtChatMessage.setCopiedMessage(message);
    }
  }

  private void pasteMessageWithConfirmation() {

    ArrayList<DialogButton> buttons = new ArrayList<>();

    DialogButton ok = new DialogButton(getContext().getText(R.string.str_btn_ok), false, (v) -> {
      // Leaves edit mode first, so the paste lands in a normal composer.
      if(edtChatMessage.isEditing()) {
        chatMessageAdapter.updateEditMode(null);
      }
      pasteMessage();
    });
    buttons.add(ok);

    DialogButton cancel = new DialogButton(getContext().getText(R.string.cancel), true, null);
    buttons.add(cancel);

    new CustomAlertDialog.Builder(getContext())
        .setTitle(R.string.app_name)
        .setDescription(R.string.str_chat_current_will_removed)
        .setButtonsVertical(buttons)
        .setCancelable(true)
        .show();
  }

  /**
   * Used when the user picks another message while already editing. OK calls enterEditMode with
   * replaceMessage true, so the draft stashed for the first edit is not overwritten.
   */
  private void editWithConfirmation(KRSavedChatMessage savedMessage, KRChatMessage message, boolean isEdit){
    ArrayList<DialogButton> buttons = new ArrayList<>();

    DialogButton ok = new DialogButton(getContext().getText(R.string.str_btn_ok), false, (v) -> {
      enterEditMode(savedMessage, message, isEdit, true);
    });
    buttons.add(ok);

    DialogButton cancel = new DialogButton(getContext().getText(R.string.cancel), true, null);
    buttons.add(cancel);

    new CustomAlertDialog.Builder(getContext())
        .setTitle(R.string.app_name)
        .setDescription(R.string.str_chat_current_will_removed)
        .setButtonsVertical(buttons)
        .setCancelable(true)
        .show();

  }

  public void setMessageID(String messageID) {
    this.messageID = messageID;
  }

  /**
   * Acts only for this chat (ids compared case-insensitively). If the message is loaded, its
   * adapter index is found and scrolled to. If not, another page is loaded while reloadMore is
   * true and onLoad retries. Otherwise the target is cleared and an error is shown.
   */
  private void scrollToElement(String chatID, String messageID){
    if(chatID != null && messageID != null && chatID.equalsIgnoreCase(this.chat.getId())){
      if(chatMessageAdapter != null){
        if(chat.getMessages().get(messageID) != null){
          // indexOf returns -1 when the chat's message object is not in the adapter's list.
          int position = chatMessageAdapter.getMessages().indexOf(chat.getMessages().get(messageID));
          this.messageID = null;
          listContainer.getLayoutManager().scrollToPosition(position);
        }else if(chatMessageAdapter.reloadMore){
          chatMessageAdapter.loadMore();
        }else {
          this.messageID = null;
          MessageDialog.showErrorAlert(getActivity(), new KRException("Looks like audio was deleted"));
        }
      }
    }
  }
  /**
   * The adapter reports edit start and end here. The composer is captured before the mode changes,
   * because entering edit mode replaces its content.
   */
  KRChatMessageAdapter.OnEditModeListener onEditModeListener = new KRChatMessageAdapter.OnEditModeListener() {
    @Override
        public void onEditModeChanged(KRChatMessage message, boolean isEdit) {
      KRSavedChatMessage savedMessage = getChatMessage(edtChatMessage.getCopiedMessage());
        if (edtChatMessage.isEditing() && isEdit){
            editWithConfirmation(savedMessage, message, true);
        } else{
          enterEditMode(savedMessage, message, isEdit, false);
        }
      }
  };

 private void enterEditMode(KRSavedChatMessage savedMessage,KRChatMessage message, boolean isEdit, boolean replaceMessage){
   // The composer switches mode before the stash is read or written.
   edtChatMessage.setIsEditMode(message, isEdit);
   if (!isEdit) {

     // When editing ends, the stashed draft is restored. A draft with a parent id gets that id
     // back as its own id so it acts as a copied message again, because getChatMessage nulled it.
     // The stash is then removed so it is restored only once.
     KRSavedChatMessage oldSavedMessage = KlassroomManager.getInstance().getSavedMessages().get(chat.getId());
     if (oldSavedMessage != null) {
       if (oldSavedMessage.getMessage().getParentID() != null) {
         oldSavedMessage.getMessage().setId(oldSavedMessage.getMessage().getParentID());
         edtChatMessage.setCopiedMessage(oldSavedMessage.getMessage());
       } else {
         edtChatMessage.initWithMessage(oldSavedMessage.getMessage());
       }
       edtChatMessage.setAttachmentsThumbs(oldSavedMessage.getAttachmetns(), oldSavedMessage.getThumbAttachments());
       KlassroomManager.getInstance().getSavedMessages().remove(chat.getId());
     }
     chatMessageAdapter.setSelectedMessage(null);
   } else {
     // When an edit starts, the current draft is stashed per chat, unless a stash from an earlier
     // edit is being kept.
     if(!replaceMessage){
       KlassroomManager.getInstance().getSavedMessages().put(chat.getId(), savedMessage);
     }
     chatMessageAdapter.setSelectedMessage(message);
   }
  }
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // On tablets a shown fragment records itself as the last screen and refreshes.
    if(!hidden && ScreenConfig.isTablet(getContext())) {
      KRApplication.getInstance().lastActivityScreen = this;
      updateUI();
    }
  }



  @Override
  public void onAppEvent(KRAppEvent event, HashMap<String, Object> pushInfo) {

    // The three options events keep isChatOptionsOpened and the button style in step with the
    // panel.
    if (event == KRAppEvent.chat_options_shown) {
      isChatOptionsOpened = true;
      updateChatOptionsButton();
    }

    if (event == KRAppEvent.chat_options_hidden) {
      isChatOptionsOpened = false;
      updateChatOptionsButton();
    }

    if (event == KRAppEvent.chat_options_close) {
      isChatOptionsOpened = false;
      updateChatOptionsButton();
    }
    // messageID is stored before scrolling, so a page load started by scrollToElement can retry
    // through onLoad.
    if(event == KRAppEvent.chat_scroll_to_element){
      String chatID = (String) pushInfo.get("chatID") ;
      messageID = (String) pushInfo.get("messageID");
      scrollToElement(chatID, messageID);
    }
    // Cancelling an edit leaves edit mode and drops the cached draft.
    if (event == KRAppEvent.comment_cancel) {
      if(chatMessageAdapter != null) {
        chatMessageAdapter.updateEditMode(null);
        resetCache();
      }
    }
    if (event == KRAppEvent.comment_update){

      // The edited message arrives in pushInfo under "message" and is sent with the composer's
      // location and files; on success edit mode ends, the draft is cleared and the keyboard
      // hidden.
      final KRChatMessage message = (KRChatMessage) pushInfo.get("message");
      if (message != null) {

        message.setLocation(this.edtChatMessage.getLocation());

        if (this.edtChatMessage.getFiles().size() > 0) {
          ProgressDlg.showProgressProcess(getActivity(),
              getString(R.string.str_guide_upload_files));
          ProgressDlg.pd.setMax(100);
        }

        message.send(this.edtChatMessage.getFiles(), new KRApiHandler() {
          @Override
          public void onSuccess() {

            ProgressDlg.closeprocess(getActivity());
            edtChatMessage.setTextSent(true);

            if (chatMessageAdapter != null) {
              chatMessageAdapter.updateEditMode(null);
            }
            resetCache();
            KeyboardUtil.hideKeyboard(getActivity());

            AppUtil.clearCache(getActivity());
          }

          @Override
          public void onError(KRException e) {

            ProgressDlg.closeprocess(getActivity());
            edtChatMessage.setSendButtonActive(true);
            edtChatMessage.enableTextField(true);

            FirebaseCrashlytics.getInstance().recordException(e);
            MessageDialog.showErrorAlert(getActivity(), e);
          }

          @Override
          public void onProgress(long bytesWritten, long totalSize) {

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (ProgressDlg.pd != null) {
                  int percentageValue = (int) (bytesWritten * 1.0 / totalSize * 100.0);
                  ProgressDlg.pd.setProgress(0);
                  ProgressDlg.pd.setProgress(percentageValue);
                }
              }
            });

          }
        });

      }
    }
  }


  @Override
  public void onKREvent(KREvent event, HashMap<String, Object> pushInfo) {
    super.onKREvent(event, pushInfo);

    // Every event is ignored until the chat has been resolved.
    if (this.chat != null) {

      if (event == KREvent.chat_message || event == KREvent.chat_message_viewed || event == KREvent
          .chat_message_deleted) {

        final KRChatMessage message = (KRChatMessage) pushInfo.get("message");
        // Only messages of this chat are handled, and only while the fragment is visible: unread
        // resets to 0 and the list refreshes.
        if (message != null && message.getChatID().equalsIgnoreCase(this.chat.getId())) {
          if (!isHidden()) {
            chat.setUnreadMessages(0);
            chatMessageAdapter.updateItems();
          }
        }
      }

      if (event == KREvent.chat_edited) {
        // This local variable shadows the field; the comparison uses this.chat.
        KRChat chat = (KRChat) pushInfo.get("chat");
        if (chat != null && chat.getId().equalsIgnoreCase(this.chat.getId())) {
          updateUI();
        }
      }

      if (event == KREvent.chat_open || event == KREvent.chat_closed) {
        KRChat chat = (KRChat) pushInfo.get("chat");
        if (chat != null && chat.getId().equalsIgnoreCase(this.chat.getId())) {
          updateUI();
        }
      }

      // Both connect and disconnect mark the chat; a reconnect also reloads from the current time.
      if(event == KREvent.app_connect || event == KREvent.app_disconnect){
        chat.mark(null);
      }
      if(event == KREvent.app_connect){
        chatMessageAdapter.refDate = new Date();
        chatMessageAdapter.loadMore();
      }

      // On tablets the fragment removes itself when its chat, identified by "chatID" in pushInfo,
      // is left or deleted.
      if(getActivity() != null && ScreenConfig.isTablet(getActivity())) {
        if(event == KREvent.chat_left || event == KREvent.chat_deleted) {
          String chatID = (String) pushInfo.get("chatID");
          if (chatID != null && chatID.equalsIgnoreCase(this.chat.getId())) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
          }
        }
      }
    }
  }
}
