/*
 * Lists who has and has not viewed one chat message, grouped either by member or by student. The
 * activity looks up the message from the chat and message IDs in its intent, then attaches a
 * ViewsAdapter that starts with an empty views map. loadItems then fetches the real views
 * asynchronously and refreshes the list. Two flags, isView and isByMember, are shared by the four
 * segment buttons, updateSegment and the adapter. Each tap changes one flag, repaints the segments
 * and asks the adapter to rebuild for the new pair. initVariable must run before initUI, because
 * initUI uses the views and the message it sets up.
 */
package co.velvovex.klassroom.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.ViewsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.views.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KRChatViewListActivity extends BaseActivity {
    /**
     * Chooses the grouping: true lists the adapter's by-member data, false its by-student data. It
     * is passed to every updateItems call and drives the tab underline and colours.
     */
    private boolean isByMember = true;
    /**
     * True selects the viewed segment, false the not-viewed one.
     */
    private boolean isView = true;
    private ViewsAdapter viewsAdapter;

    private TextView btnViewed;
    private TextView btnUnViewed;
    private FrameLayout lineByMember;
    private TextView btnByMember;
    private FrameLayout lineByStudent;
    private TextView btnByStudent;
    private RecyclerView lstMember;
    private TextView btnRemind;

    /**
     * The message whose views are listed, resolved once in initVariable and handed to the adapter
     * and to loadItems.
     */
    private KRChatMessage post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_list);

        initVariable();
        initUI();
    }

    public void initVariable() {
        String messageID = getIntent().getStringExtra("messageID");
        String chatID = getIntent().getStringExtra("chatID");
        KRChat chat = KlassroomClient.getInstance().getChats().get(chatID);
        // The chat must already be in the client's chat cache under the intent's chatID, or chat
        // is null and this line throws before any view is bound.
        post = chat.getMessages().get(messageID);

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);

        btnViewed = (TextView) findViewById(R.id.memberList_btnViewed);
        btnUnViewed = (TextView) findViewById(R.id.memberList_btnNotViewed);
        btnByMember = (TextView) findViewById(R.id.memberList_btnByMember);
        btnByStudent = (TextView) findViewById(R.id.memberList_btnByStudent);
        lineByMember = (FrameLayout) findViewById(R.id.memberList_lineByMember);
        lineByStudent = (FrameLayout) findViewById(R.id.memberList_lineByStudent);
        lstMember = (RecyclerView) findViewById(R.id.lst_memberlist_list);
        // The layout manager is set here so the list is ready when initUI attaches the adapter.
        lstMember.setLayoutManager(new VerticalMenuLayoutManager(this));
        btnRemind = (TextView) findViewById(R.id.viewList_btnRemind);

    }

    public void initUI() {
        navigationHeaderView.lblTitle.setText(null);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Closes with the slide-up exit animation, matching the close button enabled
                // above.
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });


        // The empty map keeps the four lists empty until loadItems replaces the adapter's views
        // with the fetched map.
        viewsAdapter = new ViewsAdapter(this, post, new HashMap<String, Date>(), isView, isByMember);
        lstMember.setAdapter(viewsAdapter);

        // This and the three handlers below follow one pattern: set a single flag, repaint the
        // segments, then rebuild the adapter for the current pair of flags.
        btnViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        btnRemind.setVisibility(View.GONE);
        btnByStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isByMember = false;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);
            }
        });

        // This first paint has to come after the adapter is created, because updateSegment reads
        // the adapter's list sizes.
        updateSegment();

        loadItems();
    }

    /**
     * Repaints both segment controls from the two flags and labels the viewed and not-viewed
     * buttons with counts from the adapter lists for the current grouping. For example, isByMember
     * false and isView true makes lineByStudent visible and btnByStudent primary-coloured, gives
     * btnViewed its checked left background, and takes the counts from dataByStudentOn and
     * dataByStudentOff.
     */
    public void updateSegment() {
        lineByMember.setVisibility(isByMember == true ? View.VISIBLE : View.INVISIBLE);
        lineByStudent.setVisibility(isByMember == false ? View.VISIBLE : View.INVISIBLE);
        btnByMember.setTextColor(ContextCompat.getColor(this, isByMember == true ? R.color.colorPrimary : R.color.colorDarkGray));
        btnByStudent.setTextColor(ContextCompat.getColor(this, isByMember == false ? R.color.colorPrimary : R.color.colorDarkGray));

        btnViewed.setBackgroundResource(isView == true ? R.drawable.background_segment_left_checked : R.drawable.background_segment_left_unchecked);
        btnUnViewed.setBackgroundResource(isView == false ? R.drawable.background_segment_right_checked : R.drawable.background_segment_right_unchecked);
        btnViewed.setTextColor(ContextCompat.getColor(this, isView == true ? R.color.colorPrimary : R.color.white));
        btnUnViewed.setTextColor(ContextCompat.getColor(this, isView == false ? R.color.colorPrimary : R.color.white));
        if (isByMember) {
            btnViewed.setText(getString(R.string.str_label_viewed, viewsAdapter.dataByMemberOn.size()));
            btnUnViewed.setText(getString(R.string.str_label_unviewed, viewsAdapter.dataByMemberOff.size()));
        } else {
            btnViewed.setText(getString(R.string.str_label_viewed, viewsAdapter.dataByStudentOn.size()));
            btnUnViewed.setText(getString(R.string.str_label_unviewed, viewsAdapter.dataByStudentOff.size()));
        }
    }

    /**
     * Fetches the message's views asynchronously; only success is handled, so on failure the list
     * stays empty.
     */
    public void loadItems() {
        post.getViews(new KRApiHandler<ArrayList<Object>>() {
            @Override
            public void onSuccess(ArrayList<Object> objects) {
                // The first element of the result list is treated as the views map, with string
                // keys and date values.
                HashMap<String, Date> dic = (HashMap<String, Date>) objects.get(0);
                viewsAdapter.views = dic;
                viewsAdapter.replies = new HashMap<>();
                // updateItems runs before updateSegment here, so the segment counts are read after
                // the adapter has received the fetched views.
                viewsAdapter.updateItems(isView, isByMember);
                updateSegment();
            }
        });


    }
}
