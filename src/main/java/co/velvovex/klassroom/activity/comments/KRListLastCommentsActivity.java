/*
 * Screen that lists a class's recent comments in two tabs, valid ones and unprocessed ones, using
 * KRLastCommentsAdapter. It reads the class id and the starting tab from the launching intent. If
 * the class isn't cached it fetches the class list first, and it closes itself if the class still
 * can't be found. Once the class is known, it looks up its views, wires the header, list and tabs,
 * and selects the starting tab. Each tab choice makes the adapter rebuild, and the adapter's load
 * callback drives the tab title and the empty-result view.
 */
package co.velvovex.klassroom.activity.comments;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.tab.KRTopTabView;

public class KRListLastCommentsActivity extends BaseActivity implements KREventListener {
    public KRKlass klass;
    public KRLastCommentsAdapter adapter;
    /**
     * Shown after the second tab's title when it is not zero.
     */
    public int unprocessedCommentsCount;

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

    public void initVariable() {
        // Tab to select after setup; it defaults to the first tab.
        defaultIndex = getIntent().getIntExtra("index", 0);

        final String strKlassID = getIntent().getStringExtra("klassID");
        // The class is taken from the client's cache when present, which avoids a request.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    // If the class is still missing after the fetch, the id is unknown, so the
                    // screen closes rather than building around a null class.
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
     * initUI must run before updateUI, which uses the views it finds. The starting tab is selected
     * last, after the tab listener exists.
     */
    public void _initAfter() {
        initUI();
        updateUI();
        tabView.setSelectedIndex(defaultIndex);
    }

    public void initUI() {
       navigationHeaderView = findViewById(R.id.navigationHeaderView);
       tabView = findViewById(R.id.viewTab);
       viewNoResult = findViewById(R.id.viewNoResult);
       listView = findViewById(R.id.listView);
       txtNoTitle = findViewById(R.id.txtNoTitle);
       subTitle = findViewById(R.id.subTitle);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_label_comment_title);

        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                // Plays a slide-up exit animation in place of the default transition.
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        listView.setNestedScrollingEnabled(false);
        listView.setLayoutManager(new VerticalMenuLayoutManager(this));
        // Reusing an existing adapter lets a second call keep its loaded comments.
        if (adapter == null) {
            adapter = new KRLastCommentsAdapter(this, klass);
        }
        listView.setAdapter(adapter);
        adapter.setOnAdapterListener(new KRLastCommentsAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean isFirstTime, int count) {
                // Copies the adapter's report into the fields that initViews reads.
                KRListLastCommentsActivity.this.isFirstTime = isFirstTime;
                KRListLastCommentsActivity.this.count = count;
                initViews();
            }
        });

        tabView.setOptions(new String[]{getString(R.string.tab_comments_0), getString(R.string.tab_comments_1)},
                new int[]{R.color.krPrimary, R.color.krOrange});
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                adapter.updateItems(index);
            }
        });
        // Starts on the first tab; _initAfter then switches to the tab from the intent.
        tabView.setSelectedIndex(0);
    }

    boolean isFirstTime = true;
    int count = 0;
    int defaultIndex = 0;
    private KRTopTabView tabView;
    private FrameLayout viewNoResult;
    private RecyclerView listView;
    private TextView txtNoTitle;
    private TextView subTitle;

    /**
     * Refreshes the second tab's title and chooses between showing the list and the no-result
     * view.
     */
    public void initViews() {
        subTitle.setVisibility(View.INVISIBLE);

        String title = getString(R.string.tab_comments_1);
        // With 5 unprocessed comments the title gains " (5)"; with 0 it stays plain.
        title += (unprocessedCommentsCount == 0) ? "" : " ("+String.valueOf(unprocessedCommentsCount)+")";
        tabView.setTitle(title, 1);


        // An empty result shows the no-result view only when it isn't a first load, and the
        // message depends on the selected tab.
        if (count == 0 && !isFirstTime) {
            listView.setVisibility(View.INVISIBLE);
            viewNoResult.setVisibility(View.VISIBLE);

            switch (tabView.getSelectedIndex()) {
                case 0:
                    txtNoTitle.setText(R.string.tab_comments_0_no);
                    break;
                case 1:
                    txtNoTitle.setText(R.string.tab_comments_1_no);
                    break;
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }
}
