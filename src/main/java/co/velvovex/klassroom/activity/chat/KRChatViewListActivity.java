/*
 * Shows which recipients have or have not viewed one chat message, grouped either by member or by
 * student. initVariable reads the message and chat ids from the intent and finds the chat in the
 * client's cache, or fetches the chats first. initAfter then picks the message and either builds
 * the UI or shows a deleted-message alert. loadItems asks the message for its views and hands them
 * to the adapter. The flags isView and isByMember are shared state: each tap sets one, then
 * updateSegment restyles the tabs and updateItems refilters the list.
 */
package co.velvovex.klassroom.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.ViewsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KRChatViewListActivity extends BaseActivity {
    private TextView btnViewed;
    private TextView btnUnViewed;
    private TextView btnByMember;
    private TextView btnByStudent;
    private FrameLayout lineByMember;
    private FrameLayout lineByStudent;
    private RecyclerView lstMember;
    private String strMessageID;

    /**
     * Both flags start true, so the screen opens on the viewed list grouped by member.
     */
    private boolean isByMember = true;
    private boolean isView = true;
    private TextView btnRemind;


    private ViewsAdapter viewsAdapter;

    private KRChat chat;
    private KRChatMessage krChatMessage;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_list);
        initVariable();

    }

    /**
     * initialize the variable
     */
    public void initVariable() {
        // The message id is kept in a field because initAfter may run later, from the fetch
        // callback.
        strMessageID = getIntent().getStringExtra("messageID");
        // The chat id is read from the "chatID" extra.
        final String strChatID = getIntent().getStringExtra("chatID");
        // Returns null when the chat is not in the cached map yet, which sends control to the
        // fetch below.
        chat = KRClient.getInstance().getChats().get(strChatID);
        if (chat != null) {
            initAfter();
        } else {
            KRClient.getInstance().getChats(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // The cache is read again after the fetch; if the chat is still absent, chat
                    // stays null and initAfter shows the alert.
                    chat = KRClient.getInstance().getChats().get(strChatID);
                    initAfter();
                }
            });
        }

    }

    private void initAfter() {
        // The null check on chat means a missing chat and a missing message both end in the same
        // deleted-message alert.
        krChatMessage = chat != null ? chat.getMessages().get(strMessageID) : null;
        if (krChatMessage != null) {
            initUI();
        } else {
            // initUI is not called on this path, so the list and segment views are never bound.
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_err_message_deleted));
        }

    }


    /**
     * initialize UI
     */
    public void initUI() {
        // Assigns the header field used below; it is not declared in this class.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);


        btnViewed = findViewById(R.id.memberList_btnViewed);
        btnUnViewed = findViewById(R.id.memberList_btnNotViewed);
        btnByMember = findViewById(R.id.memberList_btnByMember);
        btnByStudent = findViewById(R.id.memberList_btnByStudent);
        lineByMember = findViewById(R.id.memberList_lineByMember);
        lineByStudent = findViewById(R.id.memberList_lineByStudent);
        lstMember = findViewById(R.id.lst_memberlist_list);
        lstMember.setLayoutManager(new VerticalMenuLayoutManager(this));
        btnRemind = findViewById(R.id.viewList_btnRemind);

        navigationHeaderView.lblTitle.setText(null);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Closing the screen slides it downward, with no enter animation for the screen
                // underneath.
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });
        // The adapter starts with an empty views map as a placeholder until loadItems replaces it.
        viewsAdapter = new ViewsAdapter(this, krChatMessage, new HashMap<String, Date>(), isView, isByMember);
        lstMember.setAdapter(viewsAdapter);
        btnViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four segment handlers follow the same order: set one flag, restyle the
                // segment, then refilter the adapter with both flags.
                isView = true;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);

            }
        });

        btnUnViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isView = false;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);

            }
        });

        btnByMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isByMember = true;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);
            }
        });

        // The remind button is hidden on every path through this screen.
        btnRemind.setVisibility(View.GONE);

        btnByStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isByMember = false;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);

            }
        });


        // updateSegment runs before loadItems so the tabs show their initial state and counts from
        // the placeholder data.
        updateSegment();
        loadItems();

    }

    /**
     * update all segments
     */
    public void updateSegment() {

        // INVISIBLE rather than GONE keeps the underline's space in the layout, so the tabs do not
        // shift when the grouping changes.
        lineByMember.setVisibility(isByMember ? View.VISIBLE : View.INVISIBLE);
        lineByStudent.setVisibility(isByMember ? View.INVISIBLE : View.VISIBLE);


        btnByMember.setTextColor(ContextCompat.getColor(this, isByMember ? R.color.colorPrimary : R.color.colorDarkGray));
        btnByStudent.setTextColor(ContextCompat.getColor(this, isByMember ? R.color.colorDarkGray : R.color.colorPrimary));


        // The checked half of the segment gets primary-coloured text and the unchecked half gets
        // white text.
        btnViewed.setBackgroundResource(isView ? R.drawable.background_segment_left_checked : R.drawable.background_segment_left_unchecked);
        btnUnViewed.setBackgroundResource(isView ? R.drawable.background_segment_right_unchecked : R.drawable.background_segment_right_checked);

        btnViewed.setTextColor(ContextCompat.getColor(this, isView ? R.color.colorPrimary : R.color.white));
        btnUnViewed.setTextColor(ContextCompat.getColor(this, isView ? R.color.white : R.color.colorPrimary));
        // Both labels always show counts for the current grouping, whichever half is selected. For
        // example, 3 viewed and 5 unviewed members gives format arguments 3 and 5.
        if (isByMember) {
            btnViewed.setText(getString(R.string.str_label_viewed, viewsAdapter.dataByMemberOn.size()));
            btnUnViewed.setText(getString(R.string.str_label_unviewed, viewsAdapter.dataByMemberOff.size()));
        } else {
            btnViewed.setText(getString(R.string.str_label_viewed, viewsAdapter.dataByStudentOn.size()));
            btnUnViewed.setText(getString(R.string.str_label_unviewed, viewsAdapter.dataByStudentOff.size()));
        }
    }


    /**
     * load items
     */
    public void loadItems() {
        if (krChatMessage != null) {
            krChatMessage.getViews(new KRApiHandler<ArrayList<Object>>() {
                @Override
                public void onSuccess(ArrayList<Object> resultData) {
                    // The cast checks only that the first result is a HashMap; the key and value
                    // types are not checked.
                    HashMap<String, Date> views = (HashMap<String, Date>) resultData.get(0);
                    viewsAdapter.views = views;
                    // Replies are reset to an empty map along with the new views before the lists
                    // are rebuilt.
                    viewsAdapter.replies = new HashMap<>();
                    viewsAdapter.updateItems(isView, isByMember);
                    // updateSegment must follow updateItems so the label counts reflect the
                    // rebuilt lists.
                    updateSegment();

                }
            });

        }


    }

}
