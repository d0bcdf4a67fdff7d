/*
 * Shows the user's classes in a list, with a two-tab switch between open and closed classes, a
 * join-request badge and a header button that opens the create-or-join screen. onCreateView resets
 * the fields, wires the views and then calls loadClass, which builds the KlassAdapter once and
 * reloads it with whether tab index 1 (closed) is selected. Class counts come from the KRClient
 * singleton's klass map, plus a demo class under a sandbox condition. updateUI uses these counts
 * to hide the tab bar or to title both tabs. Class, member, connection and count events re-pick
 * the tab, reload the list and refresh the badge and titles, except in sandbox mode.
 */
package co.velvovex.klassroom.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRCreateJoinKlassActivity;
import co.velvovex.klassroom.activity.createklass.KRCreateKlassInfoActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassInfoActivity;
import co.velvovex.klassroom.activity.joinrequest.KRListJoinRequestsActivity;
import co.velvovex.klassroom.adapter.KlassAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.DimensionUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.navigation.swipe_menu.SwipeMenu;
import co.velvovex.klassroom.views.navigation.swipe_menu.SwipeMenuCreator;
import co.velvovex.klassroom.views.navigation.swipe_menu.SwipeMenuItem;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.HashMap;

public class KlassFragment extends BaseFragment implements KREventListener {

    private final static String TAG = "klassroom";

    // private UI
    private RecyclerView lstClass = null;
    private LinearLayout btnRequests;
    private MaterialBadgeTextView lblNotiCount;
    private KRTopTabView roundViewTab;

    // Variables
    private VerticalMenuLayoutManager verticalMenuLayoutManager;

    // class
    private String strKeyword;
    private String tmpKlassID;
    private boolean isFirstTime = false;

    // adapter
    private KlassAdapter adpClass;
    /**
     * Set only when the user picks a tab; countOpenClasses reads it to decide whether the demo
     * class adds to the open count, so the shown open count can depend on the last tab chosen.
     */
    private boolean isClosedClassTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class, null);

        // Order matters: initUI finds lstClass and roundViewTab and creates the adapter through
        // loadClass, and updateUI reads both views.
        initVariable();
        initUI(view);
        updateUI();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // initVariable()
    public void initVariable() {
        strKeyword = "";
    }

    // initUI()
    private void initUI(View view) {
        navigationHeaderView = view.findViewById(R.id.navigationHeaderView);

        navigationHeaderView.lblTitle.setText(R.string.str_title_classes);
        navigationHeaderView.setActionButtonImage(R.drawable.icon_add);
        navigationHeaderView.setActionButtonEnabled(true);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                joincreateClass();
            }
        });

        lstClass = view.findViewById(R.id.lst_classlist_class);
        btnRequests = view.findViewById(R.id.viewRequests);
        lblNotiCount = view.findViewById(R.id.requestsBadge);
        roundViewTab = view.findViewById(R.id.viewTab);

        btnRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requests();
            }
        });

        // On first creation this runs before loadClass, so adpClass is still null and only the
        // badge number is set, with no list reload.
        updateBadge();

        // Each swipe menu built by this creator gets three 60 dp items, added in the order mute,
        // edit, delete, with orange, primary and red backgrounds.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "mute" item
                SwipeMenuItem muteItem = new SwipeMenuItem(
                        getActivity());
                muteItem.setBackground(R.color.colorOrange);
                // dp2px turns 60 dp into pixels for the current screen density, so the item width
                // looks the same across devices.
                muteItem.setWidth(DimensionUtil.dp2px(getActivity(), 60));
                muteItem.setIcon(R.drawable.icon_mute);
                SwipeMenuItem editItem = new SwipeMenuItem(
                        getActivity());
                editItem.setBackground(R.color.colorPrimary);
                editItem.setWidth(DimensionUtil.dp2px(getActivity(), 60));
                editItem.setIcon(R.drawable.icon_edit);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(R.color.colorRed);
                deleteItem.setWidth(DimensionUtil.dp2px(getActivity(), 60));
                deleteItem.setIcon(R.drawable.icon_remove);
                // add to menu
                menu.addMenuItem(muteItem);
                menu.addMenuItem(editItem);
                menu.addMenuItem(deleteItem);
            }
        };

        // Index 0 and index 1 each get a title and a colour; updateUI overwrites both titles with
        // counted labels whenever there is at least one closed class.
        roundViewTab.setOptions(
                new String[] { getString(R.string.st_tab_photos), getString(R.string.str_menupost_videos) },
                new int[] { R.color.krPrimary,  R.color.krRed });
        roundViewTab.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                if (adpClass != null) {
                    // Index 1 is the closed-classes tab. The flag is set before the reload so that
                    // later open counts leave out the demo class while that tab is selected.
                    isClosedClassTab = (index == 1);
                    adpClass.reload(roundViewTab.getSelectedIndex() == 1);
                }
            }
        });

        // recyclerview
        if (ScreenConfig.isPhone(getContext())) {
            verticalMenuLayoutManager = new VerticalMenuLayoutManager(getContext());
            lstClass.setLayoutManager(verticalMenuLayoutManager);
        } else {
            FlexboxLayoutManager layout = new FlexboxLayoutManager(getContext());
            layout.setFlexWrap(FlexWrap.WRAP);
            layout.setFlexDirection(FlexDirection.ROW);
            layout.setAlignItems(AlignItems.STRETCH);
            layout.setJustifyContent(JustifyContent.CENTER);
            lstClass.setLayoutManager(layout);
        }

        lstClass.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // getArguments() must return a bundle here, or this call throws a NullPointerException. A
        // missing key falls back to false.
        isFirstTime = getArguments().getBoolean("isFirstTime", false);
        loadClass();
    }

    // runLayoutAnimation()
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_from_bottom);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    // loadClass()
    private void loadClass() {
        // The adapter is built only once. Its reload listener calls updateUI, so the tab titles
        // follow each reload of the adapter's data.
        if (adpClass == null) {
            adpClass = new KlassAdapter(getActivity(), lstClass);
            lstClass.setAdapter(adpClass);

            adpClass.setOnReloadListener(new KlassAdapter.OnReloadListener() {
                @Override
                public void onReload() {
                    updateUI();
                }
            });
        }

        // Passing true loads closed classes and false loads open ones, following the selected tab.
        adpClass.reload(roundViewTab.getSelectedIndex() == 1);
    }

    // updateUI
    public void updateUI() {
        lstClass.setVisibility(View.VISIBLE);

        // For example, 3 open and 0 closed classes hide the tab bar. 3 open and 1 closed class
        // show the tabs titled with "(3)" and "(1)" after their labels.
        if (countClosedClasses() == 0) {
            roundViewTab.setVisibility(View.GONE);
        } else {
            roundViewTab.setVisibility(View.VISIBLE);

            roundViewTab.setTitle(getString(R.string.tab_class_0) + " (" + String.valueOf(countOpenClasses()) + ")", 0);
            roundViewTab.setTitle(getString(R.string.tab_class_1) + " (" + String.valueOf(countClosedClasses()) + ")", 1);
        }
    }

    private int countOpenClasses() {
        int count = 0;

        // Counts every class in the client's map whose isClosed() is false.
        for(KRKlass krKlass: KRClient.getInstance().getKlasses().values()) {
            if (!krKlass.isClosed()) {
                count++;
            }
        }

        // the demo class counts as open unless the user has hidden it
        if (!isClosedClassTab) {
            // The demo class adds one only when getSandbox() is true, isSandbox() is false and the
            // user's properties do not hold hideDemo as true; getUser() must be non-null here. For
            // example, 2 open classes with the demo shown and the open tab selected give 3.
            if (KRClient.getInstance().getSandbox() && !KRClient.getInstance().isSandbox() && !KRClient.getInstance().getUser().getProperties().optBoolean("hideDemo", false)) {
                count++;
            }
        }

        return count;
    }

    private int countAllKlasses() {
        // The total is the size of the class map, plus one for the demo under the same three
        // conditions as countOpenClasses, whichever tab is selected.
        int count = KRClient.getInstance().getKlasses().size();
        if (KRClient.getInstance().getSandbox() && !KRClient.getInstance().isSandbox() && !KRClient.getInstance().getUser().getProperties().optBoolean("hideDemo", false)) {
            count++;
        }

        return count;
    }

    /**
     * The demo class is never counted here, so a user with only the demo class has a closed count
     * of 0 and the tab bar stays hidden.
     */
    private int countClosedClasses() {
        int count = 0;
        for(KRKlass krKlass: KRClient.getInstance().getKlasses().values()) {
            if (krKlass.isClosed()) {
                count++;
            }
        }

        return count;
    }

    // createClass()
    public void createClass() {
        Intent intent = new Intent(getActivity(), KRCreateKlassInfoActivity.class);
        startActivity(intent);
        // Called right after startActivity, this sets the enter and exit animations for this
        // transition only.
        getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    // joincreateClass()
    public void joincreateClass() {
        Intent intent = new Intent(getActivity(), KRCreateJoinKlassActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.noanim);
    }

    // joinClass()
    public void joinClass() {
        Intent intent = new Intent(getActivity(), KRJoinKlassInfoActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    // requests()
    public void requests() {
        Intent intent = new Intent(getActivity(), KRListJoinRequestsActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (adpClass != null)
        {
            // Reloads the list for the selected tab so items lay out again for the new
            // configuration. The layout manager chosen in initUI is kept.
            adpClass.reload(roundViewTab.getSelectedIndex() == 1);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);

        // In sandbox mode no event refreshes the list, tabs or badge.
        if (KRClient.getInstance().isSandbox()) {
            return;
        }

        if (event == KREvent.klass_created ||
                event == KREvent.klass_edited ||
                event == KREvent.klass_joined ||
                event == KREvent.klass_leave ||
                event == KREvent.klass_left ||
                event == KREvent.klass_open ||
                event == KREvent.klass_closed ||
                event == KREvent.klass_deleted ||
                event == KREvent.member_removed ||
                event == KREvent.member_role_changed ||
                event == KREvent.app_connect ||
                event == KREvent.counts_updated
        ) {
            // A null adapter means the view has not been built yet, so the event is dropped and
            // nothing is refreshed.
            if (adpClass != null) {
                // For example, if the last closed class reopens, the closed count is 0 and tab 0
                // is forced. If every class is closed, the open count is 0 and tab 1 is forced.
                // Otherwise the user's choice stays.
                if (countClosedClasses() == 0) {
                    roundViewTab.setSelectedIndex(0);
                } else if (countOpenClasses() == 0) {
                    roundViewTab.setSelectedIndex(1);
                }

                adpClass.reload(roundViewTab.getSelectedIndex() == 1);

                // updateUI refreshes the tab titles and visibility from the new counts, and
                // updateBadge refreshes the request count.
                updateUI();
                updateBadge();
            }
        }
    }

    private void updateBadge() {
        // Shows the user's pending join-request count, or 0 when there is no user.
        lblNotiCount.setBadgeCount(KRClient.getInstance().getUser() != null ? KRClient.getInstance().getUser().getRequestCount() : 0);

        // This reload is skipped while the adapter does not yet exist, which is the case during
        // the first initUI call.
        if (adpClass != null) {
            adpClass.reload(roundViewTab.getSelectedIndex() == 1);
        }
    }
}
