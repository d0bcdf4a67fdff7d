/*
 * Shows a klass's photos or videos in a three-column grid, with a two-tab switch between them.
 * initVariable finds the views and resolves the klass from the client cache, or by fetching
 * klasses, and then calls initUI. initUI sets up the header, the KRMediaAdapter and the tabs, and
 * starts the first load. The adapter reports each load through onLoad with an is-first-time flag
 * and an item count. initViews uses those two values to switch between the grid and an empty-state
 * message that matches the selected tab.
 */
package co.velvovex.klassroom.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRMediaAdapter;
import co.velvovex.klassroom.layoutmanager.GridMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.HashMap;

public class KRMediaGalleryActivity extends BaseActivity implements KREventListener {
    private KRKlass klass;
    /**
     * True for the photos tab (index 0) and false for videos; the adapter is told which kind to
     * show.
     */
    private boolean isByPhoto = true;
    private RecyclerView lstMedia;
    private TextView txtNoTitle;
    private FrameLayout viewNoResult;
    private KRTopTabView viewTab;
    /**
     * This flag and count hold the values from the adapter's last onLoad; initViews reads them.
     */
    boolean isFirstTime = true;
    int count = 0;
    private TextView subTitle;
    private KRMediaAdapter mediaAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);
        initVariable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Init the views of this Activity and load the klass if it is not known yet.
     */
    public void initVariable() {
        // Init header view
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        viewTab = (KRTopTabView) findViewById(R.id.viewTab);
        lstMedia = findViewById(R.id.lst_mediaList_list);
        lstMedia.setLayoutManager(new GridMenuLayoutManager(this, 3));
        viewNoResult = findViewById(R.id.viewNoResult);
        txtNoTitle = findViewById(R.id.txtNoTitle);
        subTitle = findViewById(R.id.subTitle);

        // Looks up the cache first; on a miss, all klasses are fetched and initUI runs inside the
        // callback instead of directly.
        final String strKlassID = getIntent().getStringExtra("klassID");
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (this.klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRMediaGalleryActivity.this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    initUI();
                }
            });
        } else {
            initUI();
        }
    }

    /**
     * Shows the empty state only when the adapter reported zero items and isFirstTime is false.
     * For example, onLoad(false, 0) on tab 1 shows no_videos, while onLoad(true, 0) leaves the
     * grid visible.
     */
    public void initViews() {
        subTitle.setVisibility(View.GONE);
        if(count == 0 && isFirstTime == false){
            // INVISIBLE rather than GONE, so the list keeps its layout space while the message is
            // shown.
            lstMedia.setVisibility(View.INVISIBLE);
            viewNoResult.setVisibility(View.VISIBLE);
            // Only indexes 0 and 1 exist, matching the two options given to setOptions.
            switch (viewTab.getSelectedIndex()){
                case 0:
                    txtNoTitle.setText(R.string.no_photos);
                    break;
                case 1:
                    txtNoTitle.setText(R.string.no_videos);
            }

        }
        else{
            lstMedia.setVisibility(View.VISIBLE);
            viewNoResult.setVisibility(View.GONE);
        }
    }
    public void initUI() {
        // Init header view
        navigationHeaderView.lblTitle.setText(R.string.str_label_media_gallery);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });
        // The adapter is given the RecyclerView as well as the klass and the current media kind.
        mediaAdapter = new KRMediaAdapter(this, klass, isByPhoto, lstMedia);
        lstMedia.setAdapter(mediaAdapter);
        mediaAdapter.setOnAdapterListener(new KRMediaAdapter.OnAdapterListener() {
            @Override
            public void onLoad(boolean isFirstTime, int count) {
                KRMediaGalleryActivity.this.isFirstTime = isFirstTime;
                KRMediaGalleryActivity.this.count = count;
                initViews();
            }
        });
        lstMedia.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.left = 10;
                outRect.right = 10;
                outRect.bottom = 10;
                outRect.top = 10;
            }
        });

        // Titles and colours are paired by position: photos with krPrimary, videos with krPurple.
        viewTab.setOptions(new String[]{getString(R.string.st_tab_photos), getString(R.string.str_menupost_videos)},
                new int[]{R.color.krPrimary, R.color.krPurple});
        viewTab.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                // For example, index 1 gives false, and updateItems switches the adapter to
                // videos.
                isByPhoto = index == 0;
                mediaAdapter.updateItems(isByPhoto);
            }
        });
        viewTab.setSelectedIndex(0);
        // Starts the first fetch; its result comes back through onLoad.
        mediaAdapter.loadMore();
    }
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
    }
}
