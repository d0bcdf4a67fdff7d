/*
 * Shows who voted for each option of a poll post: a horizontal strip of options above a list of
 * the members who picked the selected option. Loading is chained in this order: the klass comes
 * from the client cache or from a getKlasses refresh, then the post comes from the klass cache or
 * loadPost, then the adapter and views are built, then getVotes fills the per-option voter lists
 * and updateUI shows them. Choosing an option stores its 0-based index and rebuilds the member
 * list. Tapping a voter opens MemberDetailActivity only if that ID is still a member of the klass.
 */
package co.velvovex.klassroom.activity.postpoll;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.MemberDetailActivity;
import co.velvovex.klassroom.adapter.ReactionUserAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.listener.ReactionMenuListener;
import co.velvovex.klassroom.listener.UserClickListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRPollResultsActivity extends BaseActivity {

    private KRPost mPost;
    private RecyclerView hlstReaction, lstUsers;
    private KRPollResultsAdapter adpReaction;
    private ImageButton btnBack;
    /**
     * The same list object is passed to KRPollResultsAdapter. getReactionList fills it with
     * 1-based option numbers.
     */
    private ArrayList<Integer> arrKeys;
    /**
     * Index i holds the voter IDs for option i + 1, with one entry per poll option once votes have
     * loaded.
     */
    private ArrayList<ArrayList<String>> arrVoterIDs;
    private int nSelectedOption = 0;
    private String strKlassID, strPostID;
    KRKlass klass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reaction_list);
        initVariable();

    }

    public void initVariable() {
        arrKeys = new ArrayList<>();
        arrVoterIDs = new ArrayList<>();
        strKlassID = getIntent().getStringExtra("klass_id");
        KRClient client = KRClient.getInstance();
        klass = client.getKlasses().get(strKlassID);

        // If the klass is not cached, the klass list is refreshed and the lookup is retried in the
        // callback, so _initAfter always runs with klass set from one path or the other.
        if (klass == null) {
            client.getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = client.getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // The post falls back the same way: cache first, then loadPost. Everything after this
        // needs mPost, because the adapter reads the poll from it.
        mPost = klass.getPosts().get(getIntent().getStringExtra("post_id"));
        if (mPost == null) {
            klass.loadPost(getIntent().getStringExtra("post_id"), new KRApiHandler<KRPost>() {
                @Override
                public void onSuccess(KRPost param) {
                    mPost = param;
                    // The adapter starts with active index 0, which matches the default
                    // nSelectedOption.
                    adpReaction = new KRPollResultsAdapter(KRPollResultsActivity.this, arrKeys, 0, mPost);
                    adpReaction.setReactionMenuListener(new ReactionMenuListener() {
                        @Override
                        public void onChange(int nPosition) {

                            nSelectedOption = nPosition;
                            adpReaction.notifyDataSetChanged();
                            updateList(nPosition);
                        }
                    });
                    // initUI must run before getReactionList, because updateUI and updateList use
                    // lstUsers, and that view is only found in initUI.
                    initUI();
                    getReactionList();
                }
            });
        } else {
            adpReaction = new KRPollResultsAdapter(KRPollResultsActivity.this, arrKeys, 0, mPost);
            adpReaction.setReactionMenuListener(new ReactionMenuListener() {
                @Override
                public void onChange(int nPosition) {

                    nSelectedOption = nPosition;
                    adpReaction.notifyDataSetChanged();
                    updateList(nPosition);
                }
            });
            initUI();
            getReactionList();
        }
    }

    public void initUI() {

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        hlstReaction = (RecyclerView) findViewById(R.id.hlst_reactionlist_reaction);
        lstUsers = (RecyclerView) findViewById(R.id.lst_reactionlist_user);
        lstUsers.setNestedScrollingEnabled(false);
        VerticalMenuLayoutManager layoutManager = new VerticalMenuLayoutManager(this);
        lstUsers.setLayoutManager(layoutManager);
        // Only the option strip gets its adapter here. The member list gets a fresh adapter on
        // each updateList call.
        hlstReaction.setAdapter(adpReaction);

        navigationHeaderView.lblTitle.setText(R.string.str_title_votes);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });
    }

    /**
     * Refreshes the member list for the currently selected option, which starts at index 0 like
     * the adapter's active index.
     */
    public void updateUI() {
        adpReaction.notifyDataSetChanged();
        updateList(nSelectedOption);
    }

    /**
     * nPosition is a 0-based option index into arrVoterIDs. Before votes arrive, arrVoterIDs is
     * shorter and an empty list is shown. A new adapter is built on every call.
     */
    public void updateList(final int nPosition) {
        final ArrayList<String> arrMembers = new ArrayList<>();
        if (arrVoterIDs.size() > nPosition) {
            for (int i = 0; i < arrVoterIDs.get(nPosition).size(); i++) {
                arrMembers.add(arrVoterIDs.get(nPosition).get(i));
            }
        }
        // Members are looked up in the klass named by the post itself, and that map gates which
        // voter taps open a detail screen.
        final KRKlass k = KRClient.getInstance().getKlasses().get(mPost.getKlassID());
        ReactionUserAdapter adpUserGrid = new ReactionUserAdapter(KRPollResultsActivity.this, arrMembers, k);
        adpUserGrid.setUserClickListener(new UserClickListener() {
            @Override
            public void onChange(int position) {
                // The tap opens MemberDetailActivity only for a valid row whose ID is still in the
                // klass's members, so voters who have left the klass are ignored.
                if (position >= 0 && position < arrMembers.size() && k.getMembers().containsKey(arrMembers.get(position))) {
                    Intent intent = new Intent(KRPollResultsActivity.this, MemberDetailActivity.class);
                    intent.putExtra("klass_id", strKlassID);
                    intent.putExtra("member_id", arrMembers.get(position));
                    startActivity(intent);
                }
            }
        });
        lstUsers.setAdapter(adpUserGrid);
    }

    /**
     * Adds one entry per option, in option order, so arrVoterIDs index i matches option i. Options
     * without votes get an empty list. Example: 3 options and votes {1:[a], 3:[b,c]} give arrKeys
     * [1,2,3] and arrVoterIDs [[a],[],[b,c]].
     */
    public void getReactionList() {
        mPost.getVotes(new KRApiHandler<HashMap<Integer, ArrayList<String>>>() {
            @Override
            public void onSuccess(HashMap param) {
                // Votes are keyed by 1-based option number
                for (int i = 0; i < mPost.getPoll().getOptions().size(); i++) {
                    // Option numbers are 1-based, so for three options the keys added are 1, 2 and
                    // 3.
                    arrKeys.add(i + 1);
                    if (param.containsKey(i + 1)) {
                        arrVoterIDs.add((ArrayList<String>) param.get(i + 1));

                    } else {
                        arrVoterIDs.add(new ArrayList<String>());
                    }
                }
                // The lists are filled by the time this runs, so the member list for the current
                // selection appears.
                updateUI();
            }
        });
    }
}
