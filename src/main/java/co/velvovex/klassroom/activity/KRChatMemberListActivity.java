/*
 * Lists a chat's members in a searchable RecyclerView with two tabs, by member and by student. The
 * chat id comes from the launching intent's "chatID" extra. The chat is looked up in KRClient's
 * cache and, if it is absent there, fetched first, so initUI and the adapter are only built after
 * that lookup. isByMember holds the selected tab: updateSegment redraws the underlines and text
 * colors from it, and the adapter's updateItems reloads with it. Member role changes and removals
 * that arrive through onKREvent refresh the adapter.
 */
package co.velvovex.klassroom.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.chat.KRChatMemberListAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;
import java.util.HashSet;

public class KRChatMemberListActivity extends BaseActivity implements KREventListener {

    public interface OnCreateChatListener {
        public void onCreateChat(KRChat chat);
    }

    private OnCreateChatListener onCreateChatListener;

    private TextView btnByMember;
    private TextView btnByStudent;
    private FrameLayout lineByMember;
    private FrameLayout lineByStudent;
    private  SearchView searchView;

    private boolean isByMember = true;
    private KRChatMemberListAdapter memberListAdapter;

    private RecyclerView lstMember;

    private KRChat chat;

    private HashSet<KRMember> members = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);

        initVariable();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void initVariable() {

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        btnByMember = (TextView) findViewById(R.id.memberList_btnByMember);
        btnByStudent = (TextView) findViewById(R.id.memberList_btnByStudent);
        lineByMember = (FrameLayout) findViewById(R.id.memberList_lineByMember);
        lineByStudent = (FrameLayout) findViewById(R.id.memberList_lineByStudent);
        searchView = (SearchView) findViewById(R.id.memberList_search);
        lstMember = (RecyclerView) findViewById(R.id.lst_memberlist_list);

        RecyclerView.LayoutManager layoutManager = new VerticalMenuLayoutManager(this);
        lstMember.setLayoutManager(layoutManager);

        final String chatID = getIntent().getStringExtra("chatID");
        chat = KRClient.getInstance().getChats().get(chatID);

        // Chat not cached yet: fetch the chat list first
        if ( chat == null )
            KRClient.getInstance().getChats(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // chat can still be null here if the refreshed list lacks the id; it is passed
                    // on to the adapter as it is.
                    chat = KRClient.getInstance().getChats().get(chatID);

                    _initAfter();
                }
            });
        else
            _initAfter();

    }

    private void _initAfter() {
        initUI();
    }

    public void initUI(){

        navigationHeaderView.lblTitle.setText(R.string.str_label_members);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {

                KRChatMemberListActivity.this.finish();
                // The close path uses no enter animation and slides this screen out downward.
                KRChatMemberListActivity.this.overridePendingTransition(R.anim.noanim,R.anim.slide_up_leave);

            }
        });

        memberListAdapter = new KRChatMemberListAdapter(this, chat, isByMember);
        lstMember.setAdapter(memberListAdapter);
        // The adapter also serves as the search listener, so typed queries go straight to it.
        searchView.setOnQueryTextListener(memberListAdapter);

        btnByMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before updateSegment and updateItems, because both read it.
                isByMember = true;
                updateSegment();
                memberListAdapter.updateItems(isByMember);
            }
        });

        btnByStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isByMember = false;
                updateSegment();
                memberListAdapter.updateItems(isByMember);

            }
        });

        updateSegment();
        // The first load uses the no-argument overload, after the segment has been drawn for the
        // default member tab.
        memberListAdapter.updateItems();
    }

    public void updateSegment(){
        lineByMember.setVisibility(isByMember? View.VISIBLE: View.INVISIBLE);
        lineByStudent.setVisibility(isByMember? View.INVISIBLE: View.VISIBLE);
        btnByMember.setTextColor(ContextCompat.getColor(this, isByMember?R.color.colorPrimary:R.color.colorDarkGray));
        btnByStudent.setTextColor(ContextCompat.getColor(this, isByMember?R.color.colorDarkGray:R.color.colorPrimary));

    }


    public void setOnCreateChatListener(OnCreateChatListener listener){
        onCreateChatListener = listener;
    }


    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> parameters) {
        super.onKREvent(event, parameters);

        // A role change and a removal are both handled by reloading the whole list.
        if ( event == KREvent.member_role_changed ) {
            memberListAdapter.updateItems();
        }
        if ( event == KREvent.member_removed ) {
            memberListAdapter.updateItems();
        }
    }
}
