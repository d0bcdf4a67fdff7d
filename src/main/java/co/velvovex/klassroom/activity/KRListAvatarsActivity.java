/*
 * Lets the user pick an avatar for the calling screen. Avatar groups are fetched with
 * KRUser.getAvatars and shown in two lists: a horizontal menu of groups driven by
 * KRAvatarMenuAdapter, and a three-column grid of the selected group's avatars. initVariable sets
 * up the views and header and then calls load. load's success callback stores the groups and
 * builds the menu adapter before it calls initUI, so initUI and updateList may only run after that
 * callback. Tapping an avatar returns it to the caller with RESULT_OK, and closing the screen
 * returns RESULT_CANCELED.
 */
package co.velvovex.klassroom.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.AvatarAdapter;
import co.velvovex.klassroom.layoutmanager.GridMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvatarList;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;

public class KRListAvatarsActivity extends BaseActivity {

    /**
     * Avatar groups from the server; a position in this list is the index that updateList takes.
     */
    private ArrayList<KRAvatarList> avatars;
    private RecyclerView lstTableView;
    private RecyclerView hlstReaction;
    private AvatarAdapter avatarAdapter;
    /**
     * Created in load's callback; initUI and updateList both use it, so they must not run before
     * that callback.
     */
    private KRAvatarMenuAdapter adpReaction;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reaction_list);
        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Init the views and the header of this Activity, then load the avatars.
     */
    public void initVariable() {
        // Init header view
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        hlstReaction = findViewById(R.id.hlst_reactionlist_reaction);
        lstTableView = findViewById(R.id.lst_reactionlist_user);
        // Avatars are laid out three per row.
        lstTableView.setLayoutManager(new GridMenuLayoutManager(this, 3));
        navigationHeaderView.lblTitle.setText(R.string.str_label_nav_list_avatars);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(() -> {
            // Hands the launching intent back unchanged, so the caller sees RESULT_CANCELED with
            // no avatar extra.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
        });
        load();
    }

    public void load() {
        KRUser.getAvatars(new KRApiHandler<ArrayList<KRAvatarList>>() {
            @Override
            public void onSuccess(ArrayList<KRAvatarList> data) {
                avatars = data;
                adpReaction = new KRAvatarMenuAdapter(KRListAvatarsActivity.this, data, 0);
                // Picking a group in the menu rebuilds the grid for that group's index.
                adpReaction.setReactionMenuListener(index -> {
                    adpReaction.notifyDataSetChanged();
                    updateList(index);
                });
                initUI();
            }
        });
    }

    public void initUI() {
        // Adds 10 px on every side of each cell, so two neighbouring cells end up 20 px apart.
        lstTableView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.left = 10;
                outRect.right = 10;
                outRect.bottom = 10;
                outRect.top = 10;
            }
        });
        hlstReaction.setAdapter(adpReaction);
        // Shows the first group at start, which assumes the server returned at least one group.
        updateList(0);
    }

    public void updateList(int index) {
        // Builds a fresh adapter for each selection, and it replaces the previous one in the grid.
        avatarAdapter = new AvatarAdapter(this, avatars.get(index).getList());
        avatarAdapter.setOnClickListener(avatar -> {
            // The chosen avatar is added under "avatar" to the same intent that started this
            // activity, and the caller reads it from there.
            getIntent().putExtra("avatar", avatar);
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
        });
        lstTableView.setAdapter(avatarAdapter);
        avatarAdapter.notifyDataSetChanged();
        adpReaction.notifyDataSetChanged();
    }
}
