/*
 * Lists who reacted to a post, grouped by reaction type: a row of reaction tabs on top and the
 * users for the selected tab below. initVariable creates the tab adapter and resolves the klass
 * from the "klass_id" extra, fetching it from the server when it is not cached. _initAfter then
 * resolves the post from the "post_id" extra in the same way. After that, initUI binds the views
 * and getReactionList loads the reactions. Choosing a tab rebuilds the user list, and tapping a
 * user who is a klass member opens MemberDetailActivity.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.ReactionAdapter;
import co.velvovex.klassroom.adapter.ReactionUserAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.listener.ReactionMenuListener;
import co.velvovex.klassroom.listener.UserClickListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReactionListActivity extends BaseActivity {


    private RecyclerView hlstReaction;
    private ReactionAdapter adpReaction;
    /**
     * arrKeys.get(i) is the reaction shown on tab i, and arrString.get(i) holds the user IDs for
     * it; getReactionList grows the two lists together.
     */
    private ArrayList<KRReaction> arrKeys;
    private ArrayList<ArrayList<String>> arrString;

    private RecyclerView lstUsers;

    private ImageButton btnBack;
    private String strKlassID;
    private String strPostID;
    private KRPost mPost;

    KRKlass klass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reaction_list);
        initVariable();
    }

    public void initVariable() {
        arrKeys = new ArrayList<>();
        arrString = new ArrayList<>();
        adpReaction = new ReactionAdapter(this, arrKeys, 0);
        adpReaction.setReactionMenuListener(new ReactionMenuListener() {
            @Override
            public void onChange(int position) {
                // The tab row is redrawn for the new selection, then the user list is rebuilt for
                // that tab's index.
                adpReaction.notifyDataSetChanged();
                updateList(position);
            }
        });

        final String strKlassID = getIntent().getStringExtra("klass_id");
        this.strKlassID = strKlassID;
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if(klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);

                    _initAfter();
                }
            });
        }
        else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // Runs only once klass is set. The post comes from the klass cache or, when missing, from
        // loadPost, and both branches continue with initUI and getReactionList.
        mPost = klass.getPosts().get(getIntent().getStringExtra("post_id"));
        if(mPost == null) {
            klass.loadPost(getIntent().getStringExtra("post_id"), new KRApiHandler<KRPost>() {
                @Override
                public void onSuccess(KRPost krPost) {
                    mPost = krPost;

                    initUI();
                    getReactionList();
                }
            });
        }
        else {
            initUI();
            getReactionList();
        }
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        hlstReaction = findViewById(R.id.hlst_reactionlist_reaction);
        lstUsers = findViewById(R.id.lst_reactionlist_user);
        lstUsers.setNestedScrollingEnabled(false);
        lstUsers.setLayoutManager(new VerticalMenuLayoutManager(this));

        hlstReaction.setAdapter(adpReaction);

        navigationHeaderView.lblTitle.setText(R.string.str_title_reactions);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });
    }

    public void updateUI() {
        adpReaction.notifyDataSetChanged();
        // The first tab is shown by default. The guard matters because updateList(0) would index
        // into an empty arrString when the post has no reactions.
        if (!arrString.isEmpty()) {
            updateList(0);
        }
    }

    public void updateList(int position) {

        // Copies the chosen tab's user IDs into a new list that the new adapter and the click
        // handler below both read.
        ArrayList<String> arrMembers = new ArrayList<>();
        for (int i = 0; i < arrString.get(position).size(); i++) {
            String strParam = arrString.get(position).get(i);
            arrMembers.add(strParam);
        }

        final KRKlass currentKlass = KRClient.getInstance().getKlasses().get(mPost.getKlassID());
        ReactionUserAdapter mAdapter = new ReactionUserAdapter(this, arrMembers, currentKlass);
        mAdapter.setUserClickListener(new UserClickListener() {
            @Override
            public void onChange(int position) {
                // Opens the profile only for IDs found among the klass's current members; any
                // other tapped ID is ignored.
                if (currentKlass.getMembers().containsKey(arrMembers.get(position))) {
                    Intent intent = new Intent(ReactionListActivity.this, MemberDetailActivity.class);
                    intent.putExtra("klass_id", strKlassID);
                    intent.putExtra("member_id", arrMembers.get(position));

                    startActivity(intent);
                }
            }
        });

        lstUsers.setAdapter(mAdapter);
    }

    public void getReactionList() {
        mPost.getReactionsList(new KRApiHandler<HashMap<KRReaction, ArrayList<String>>>() {
            @Override
            public void onSuccess(HashMap reactionsListHasMap) {
                // Pairs each reaction key with the user list at the same index, relying on keySet
                // and values walking the map in the same order. updateUI then refreshes the tabs
                // and shows tab 0.
                for (int i = 0; i < reactionsListHasMap.size(); i++) {
                    arrKeys.add((KRReaction) reactionsListHasMap.keySet().toArray()[i]);
                    arrString.add((ArrayList<String>)reactionsListHasMap.values().toArray()[i]);
                }
                updateUI();
            }
        });
    }
}
