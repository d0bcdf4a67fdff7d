/*
 * Lists one klass's homework in "upcoming" and "past" tabs backed by KRHomeworkListAdapter. The
 * klass comes from the client's cache or from a reload of all klasses, and the screen closes if it
 * is still not found. The views are then bound, a new adapter is created, tab changes are sent to
 * adapter.updateItems(index) and tab 0 is selected. The adapter's onLoad callback stores the
 * first-load flag and the day count, which initViews uses to switch between the list and the
 * empty-state panel. onResume and post events for this klass rebuild the list.
 */
package co.velvovex.klassroom.activity.filterhomework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.posthomework.KRPostHomeworkActivity;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRListHomeworkActivity extends BaseActivity implements KREventListener {

    private KRKlass klass;

    private co.velvovex.klassroom.views.tab.KRTopTabView tabView;
    private FrameLayout viewNoResult;
    private RecyclerView listView;
    private KRHomeworkListAdapter adapter;
    private TextView txtNoTitle;
    private TextView subTitle;
    ImageButton btnAdd;

    /**
     * Both hold the adapter's last onLoad values and are read only by initViews.
     */
    boolean isFirstTime = true;
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_list);
        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unlike the details screen, this one finishes when the klass is still missing after the
     * reload.
     */
    public void initVariable() {
        String klassID = getIntent().getStringExtra("klassID");
        this.klass = KRClient.getInstance().getKlasses().get(klassID);

        //Verify if the klass object exist, if not request to get it
        if(klass == null){
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(klassID);
                    if(klass == null){
                        finish();
                        return;
                    }
                    _initAfter();
                }
            });
        }else{
            _initAfter();
        }
    }
    /**
     * Views must be bound before updateUI uses them, and the adapter must exist before a tab is
     * selected. updateItems(int) ignores an index equal to the adapter's starting 0, so the first
     * page is asked for when the loader row is bound.
     */
    public void _initAfter(){
        initUI();
        updateUI();
        tabView.setSelectedIndex(0);
    }
    public void initUI() {

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        tabView = findViewById(R.id.viewTab);
        viewNoResult = findViewById(R.id.viewNoResult);
        listView = findViewById(R.id.listView);
        txtNoTitle = findViewById(R.id.txtNoTitle);
        subTitle = findViewById(R.id.subTitle);
        btnAdd = findViewById(R.id.btnAdd);;


    }

    /**
     * Each call creates a fresh adapter, so an event-driven call drops the loaded pages and paging
     * starts again from now.
     */
    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_menupost_homeworks);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRListHomeworkActivity.this.finish();
                KRListHomeworkActivity.this.overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });;

        listView.setNestedScrollingEnabled(false);
        listView.setLayoutManager(new VerticalMenuLayoutManager(this));

        adapter = new KRHomeworkListAdapter(this, klass);
        listView.setAdapter(adapter);

        adapter.setOnAdapterListener(new KRHomeworkListAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean firstLoad, int numberOfRecord) {
                isFirstTime = firstLoad;
                count = numberOfRecord;
                initViews();
            }
        });


        // The option order must match the adapter's indexes: 0 is upcoming and 1 is past.
        tabView.setOptions(new String[]{getString(R.string.upcoming), getString(R.string.past)},
                new int[]{R.color.krPrimary, R.color.krRed});

        tabView.setListener(new co.velvovex.klassroom.views.tab.KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                adapter.updateItems(index);
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(KRListHomeworkActivity.this, KRPostHomeworkActivity.class);
                i.putExtra("klassID", klass.getId());
                startActivity(i);
                overridePendingTransition(R.anim.slide_up_enter,R.anim.noanim);
            }
        });

        // Made visible only for users who can post; otherwise the button keeps its layout
        // visibility.
        if(klass.canPost()) {
            btnAdd.setVisibility(View.VISIBLE);
        }
    }

    public void initViews(){
        subTitle.setVisibility(View.GONE);
        // The empty panel appears only once a page has answered with no day sections. Switching to
        // past gives isFirstTime true and count 0, so the list, with its spinner, stays shown. An
        // empty answer then gives false and 0, and no_past_homework is shown.
        if(count == 0 && !isFirstTime) {
            listView.setVisibility(View.INVISIBLE);
            viewNoResult.setVisibility(View.VISIBLE);
            if(tabView.getSelectedIndex() == 0){
                txtNoTitle.setText(R.string.no_upcoming_homework);
            }else if(tabView.getSelectedIndex() == 1){
                txtNoTitle.setText(R.string.no_past_homework);
            }
        }else{
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null until the klass is resolved. Rebuilding here re-filters against the
        // current time, so items update after returning from the editor.
        if(adapter != null) {
            adapter.updateItems();
            initViews();
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);

        if(event == KREvent.app_connect && adapter != null){
            updateUI();
            adapter.updateItems();
        }
        else if(event == KREvent.post ){
            KRPost post = (KRPost)data.get("post");
            // Reacts only to posts of this klass, compared case-insensitively.
            if(post != null && post.getKlassID().equalsIgnoreCase(klass.getId())) {
                updateUI();
                adapter.updateItems();
            }
        } else if(event == KREvent.post_deleted ){
            // A deletion is handled exactly like a new or changed post: the UI is rebuilt and the
            // items recomputed.
            KRPost post = (KRPost)data.get("post");
            if(post != null && post.getKlassID().equalsIgnoreCase(klass.getId())) {
                updateUI();
                adapter.updateItems();
            }
        }
    }
}
