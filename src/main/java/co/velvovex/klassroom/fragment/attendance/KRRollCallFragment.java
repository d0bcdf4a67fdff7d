/*
 * Shows one class's roll call for one day and saves it: a grid of students, each with an
 * attendance item, plus filter tabs with counts by status, a search box and a note editor. Setup
 * runs from onCreateView to initVariable, which reads the arguments and finds the class, fetching
 * the class list first if it isn't cached; then initUI looks up views and updateUI wires the
 * adapter, tabs, search and save actions. updateUI creates one blank item per enrolled student in
 * attendanceItems, keyed by student id. loadMore then copies status and note into those items from
 * one of three sources, and reloadData hands the map's values to the adapter. The adapter, the
 * note editor and onDoneClicked all work on these same item objects, so a mark or note set in the
 * grid is what gets saved.
 */
package co.velvovex.klassroom.fragment.attendance;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRScrollingTabAdapter;
import co.velvovex.klassroom.adapter.KRStudentAttendanceAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.GridAutofitLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.model.KRAttendanceStudentFilter;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassAttendanceStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendance;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendanceItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KREmptyDataView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRCommentEditText;
import co.velvovex.klassroom.views.search_view.KRSearchView;
import co.velvovex.klassroom.views.tab.KRScrollingTabView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Implements KREventListener only to pass events on to the base fragment.
 */
public class KRRollCallFragment extends BaseFragment implements KREventListener {
    /**
     * Keys for the arguments bundle; the other keys ("attendance", "copyFrom", "filter", "date")
     * are written as literals in both factories and in initVariable.
     */
    private static final String KLASS_ID = "klassId";
    private static final String NAVIGATION_NAME = "navigation_name";

    private KRStudentAttendanceAdapter adapter;

    private KREmptyDataView viewEmpty;
    private RecyclerView recyclerView;
    private KRSearchView svSearch;
    private View view;
    private KRScrollingTabView<KRAttendanceStudentFilter> stvTabFilter;
    private Button btnDone;
    private KRKlass klass;
    /**
     * The item set that is saved. It is filled once in updateUI, and its entries are updated in
     * place by loadMore, the adapter and the note editor.
     */
    private HashMap<String, KRKlassAttendanceItem> attendanceItems = new HashMap<>();
    private NestedScrollView scrollView;
    /**
     * Tab selected at first. It stays all unless the "filter" argument is present.
     */
    private KRAttendanceStudentFilter filter = KRAttendanceStudentFilter.all;
    private RelativeLayout rlDone;
    private KRCommentEditText cedtNote;
    /**
     * List given to the adapter and read by the count methods. reloadData rebuilds it from the
     * map's values, so its order follows HashMap iteration.
     */
    private ArrayList<KRKlassAttendanceItem> data = new ArrayList<>();
    /**
     * Built from the "date" argument in milliseconds and set on the attendance before saving.
     */
    private Date day;
    private KRKlassAttendance attendance;
    private String navigationName;
    /**
     * Source attendance whose marks are copied, used only when attendance has no id yet.
     */
    private KRKlassAttendance copyFrom;

    public KRRollCallFragment() {
    }

    /**
     * Factory for a roll call that may copy marks from an earlier attendance. Both attendances
     * travel as strings made by AppUtil.serializeObject, and day must not be null because getTime
     * is called on it. No "filter" key is written, so the first tab is all.
     */
    public static KRRollCallFragment newInstance(String klassId, String navigationName, Date day, KRKlassAttendance attendance, KRKlassAttendance copyFrom) {
        Bundle args = new Bundle();
        args.putString(KLASS_ID, klassId);
        args.putString(NAVIGATION_NAME, navigationName);
        args.putString("attendance", AppUtil.serializeObject(attendance));
        args.putString("copyFrom", AppUtil.serializeObject(copyFrom));
        args.putLong("date", day.getTime());

        KRRollCallFragment fragment = new KRRollCallFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory that opens on a chosen tab. filterText goes to KRAttendanceStudentFilter.valueOf, so
     * it must be an exact constant name: any other text throws IllegalArgumentException, and null
     * throws NullPointerException, because containsKey still finds the key.
     */
    public static KRRollCallFragment newInstance(String klassId, String navigationName, Date day, KRKlassAttendance attendance, String filterText) {
        Bundle args = new Bundle();
        args.putString(KLASS_ID, klassId);
        args.putString(NAVIGATION_NAME, navigationName);
        args.putString("attendance", AppUtil.serializeObject(attendance));
        args.putString("filter", filterText);
        args.putLong("date", day.getTime());

        KRRollCallFragment fragment = new KRRollCallFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field. When the view is created again, the same view is
        // returned and updateUI runs again, which rebuilds the adapter over the items already
        // loaded, so marks and notes not saved yet stay.
        if(view != null) {
            updateUI();
        } else {
            view = inflater.inflate(R.layout.fragment_roll_call, null);

            initVariable(view);
        }


        return view;
    }

    /**
     * Reads the arguments and then runs _initAfter. With no arguments nothing is set and no views
     * are wired.
     */
    public void initVariable(View view) {
        Bundle args = getArguments();
        if(args != null) {
            String strKlassID = args.getString(KLASS_ID);
            klass = KRClient.getInstance().getKlasses().get(strKlassID);

            day = new Date(args.getLong("date", 0));

            attendance = AppUtil.unserializeObject(args.getString("attendance"), KRKlassAttendance.class);
            navigationName = args.getString(NAVIGATION_NAME);
            if(args.containsKey("filter")) {
                filter = KRAttendanceStudentFilter.valueOf(args.getString("filter"));
            }

            if(args.containsKey("copyFrom")) {
                copyFrom = AppUtil.unserializeObject(args.getString("copyFrom"), KRKlassAttendance.class);
            }

            // When the class isn't in the client's cache, the class list is fetched and the lookup
            // is repeated in the callback, so UI setup waits until that list arrives.
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);

                        _initAfter(view);
                    }
                });
            } else {
                _initAfter(view);
            }
        }
    }

    /**
     * initUI must run before updateUI, because updateUI uses every view field that initUI assigns.
     */
    public void _initAfter(View view) {
        initUI(view);

        updateUI();
    }

    public void initUI(View view) {
        // The header view belongs to the activity's layout, not this fragment's, and the field
        // comes from BaseFragment.
        navigationHeaderView = getActivity().findViewById(R.id.navigationHeaderView);
        stvTabFilter = view.findViewById(R.id.stvTabFilter);
        recyclerView = view.findViewById(R.id.rvUserList);
        svSearch = view.findViewById(R.id.svSearch);
        viewEmpty = view.findViewById(R.id.viewEmpty);
        btnDone = view.findViewById(R.id.btnDone);
        rlDone = view.findViewById(R.id.rlDone);
        cedtNote = view.findViewById(R.id.cedtNote);
        scrollView = view.findViewById(R.id.scrollView);

    }

    /**
     * Runs on first setup and again each time the view is created again. Each run builds a new
     * adapter over the shared data list.
     */
    public void updateUI() {

        // On phones the header's action button saves, doing the same as btnDone.
        if(ScreenConfig.isPhone(getContext())) {
            navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
                @Override
                public void onAction() {
                    onDoneClicked();
                }
            });
        }

        adapter = new KRStudentAttendanceAdapter(getActivity(), data);
        // Grid columns fit the width using item cells of USER_ITEM_SIZE_DP.
        recyclerView.setLayoutManager(new GridAutofitLayoutManager(getContext(), USER_ITEM_SIZE_DP, RecyclerView.VERTICAL, false));
        adapter.setOnAdapterEventListener(new KRStudentAttendanceAdapter.AdapterEventListener() {
            @Override
            public void onAdapterLoaded(boolean isEmpty, String emptyText, String emptyNote) {
                if (isEmpty) {
                    viewEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    viewEmpty.initWithText(emptyText);
                    rlDone.setVisibility(View.GONE);
                    navigationHeaderView.setActionButtonEnabled(false);
                } else {
                    viewEmpty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    rlDone.setVisibility(View.VISIBLE);
                    navigationHeaderView.setActionButtonEnabled(true);
                }

                ProgressDlg.closeprocess(getContext());
            }

            @Override
            public void onDataChanged() {
                updateButtonDone();
                updateFilterTabs();
            }

            @Override
            public void onItemSelected(KRKlassAttendanceItem item, int pos, boolean forceShow) {
                if(forceShow) {
                    navigationHeaderView.setActionButtonEnabled(false);
                    rlDone.setVisibility(View.GONE);
                    cedtNote.setVisibility(View.VISIBLE);
                    cedtNote.setAttendanceNoteMode(item.getNote());
                    cedtNote.setFocused(true);

                    // Writes the editor text into the selected item, which is the same object as
                    // in attendanceItems, so the note is included in the next save. It then clears
                    // the selection and redraws the items.
                    cedtNote.onSendButtonClickListened(view -> {
                        KeyboardUtil.hideKeyboard(getContext());

                        cedtNote.setFocused(false);
                        item.setNote(cedtNote.getText());

                        rlDone.setVisibility(View.VISIBLE);
                        navigationHeaderView.setActionButtonEnabled(true);
                        cedtNote.setVisibility(View.GONE);

                        adapter.setSelectedAttendance(null);
                        adapter.updateItems(false);
                    });

                    // Cancel closes the editor the same way but leaves the item's note unchanged.
                    cedtNote.onCancelButtonClickListener(view -> {
                        KeyboardUtil.hideKeyboard(getContext());
                        cedtNote.setFocused(false);

                        rlDone.setVisibility(View.VISIBLE);
                        navigationHeaderView.setActionButtonEnabled(true);
                        cedtNote.setVisibility(View.GONE);

                        adapter.setSelectedAttendance(null);
                        adapter.updateItems(false);
                    });

                    // Scroll target is the list's offset in the scroll content plus the row's
                    // offset in the list, for example 120 + 300 = 420 px. The scroll runs 500 ms
                    // later, and fling(0) stops any fling still in progress before the smooth
                    // scroll.
                    float y = recyclerView.getY() + recyclerView.getChildAt(pos).getY();
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fling(0);
                            scrollView.smoothScrollTo(0, (int) y);
                        }
                    }, 500);

                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Adds the tabs in this order: all, absent, tardies, present. Picking a tab only changes
        // the adapter's filter; data is not rebuilt.
        stvTabFilter.addOption(KRAttendanceStudentFilter.all);
        stvTabFilter.addOption(KRAttendanceStudentFilter.absent);
        stvTabFilter.addOption(KRAttendanceStudentFilter.tardies);
        stvTabFilter.addOption(KRAttendanceStudentFilter.present);
        stvTabFilter.build(new KRScrollingTabAdapter.OnTabSelectListener<KRAttendanceStudentFilter>() {
            @Override
            public void onTabSelected(int position, KRAttendanceStudentFilter option) {
                adapter.setSelectedMenu(option);
            }
        });
        stvTabFilter.setSelectedIndex(filter);

        // Search setup is posted to the view's queue. The adapter listens for queries after a 300
        // ms typing pause, and a minimum of 0 characters means clearing the text also triggers a
        // search.
        svSearch.post(() -> {
            svSearch.setBackground(R.drawable.search_rounded_lightgray_bordered);
            svSearch.setSearchHint(R.string.str_label_search);
            svSearch.setTypingTimeout(300);
            svSearch.setMinCharToSearch(0);
            svSearch.setOnQueryTextListener(adapter);
        });

        /*
          Events
         */
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneClicked();
            }
        });

        // Builds a blank item for every enrolled student, until the items have loaded once. loadMore
        // only fills in status and note for ids found here, so server items for students not in the
        // class are dropped. This loop must run before loadMore.
        if(data.isEmpty()) {
            for(KRKlassStudent s : klass.getListStudents().values()) {
                KRKlassAttendanceItem item = new KRKlassAttendanceItem();
                item.setStudentID(s.getId());
                item.setStudent(s);

                attendanceItems.put(s.getId(), item);
            }

            loadMore();
        } else {
            // On a view created again, the items already loaded are given to the new adapter
            // without going back to the server.
            reloadData();
        }
        // Sets the Save label right away, before any load result.
        updateButtonDone();
    }

    private void hideViewOnKeyboardShowed(final View rootView, final View viewToHide) {

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // A large gap between the root height and the visible frame means the keyboard is shown
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 200) {
                    viewToHide.setVisibility(View.GONE);
                } else {
                    rootView.post(() -> {
                        if(cedtNote.getVisibility() ==  View.GONE)
                            viewToHide.setVisibility(View.VISIBLE);
                    });

                }
            }
        });
    }

    /**
     * Saves every item in the map, including students never marked. The class id and day are set
     * on the attendance just before saving. If the save fails, the dialog closes, an error is
     * shown and the marks stay on screen.
     */
    private void onDoneClicked() {
        ArrayList<KRKlassAttendanceItem> items = new ArrayList();
        items.addAll(attendanceItems.values());
        attendance.setKlassID(klass.getId());
        attendance.setDay(day);

        ProgressDlg.showProcess(getActivity(), getString(R.string.saving_attendance));
        attendance.save(items, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(getActivity());

                // Phones go back to the root of the navigation stack. On tablets the sibling
                // attendance fragment's onResume is called directly so it shows the saved state.
                if(ScreenConfig.isPhone(getContext())) {
                    NavigationContoller.getInstance().popToRoot(navigationName, (BaseActivity) getActivity());
                } else {
                    KRBeforAttendaceFragment rootFrag = (KRBeforAttendaceFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.beforAttendanceFragment);
                    if(rootFrag != null) {
                        rootFrag.onResume();
                    }
                }
            }

            @Override
            public void onError(KRException erro) {
                ProgressDlg.closeprocess(getActivity());
                MessageDialog.showErrorAlert(getActivity(), erro);
            }
        });
    }

    /**
     * Stores counts on the shared enum constants and then redraws each tab. For example, ten items
     * with 2 justified, 1 unjustified, 1 late, 5 present and 1 unmarked give all 10, absent 3,
     * tardies 1 and present 5.
     */
    private void updateFilterTabs() {
        KRAttendanceStudentFilter.all.setCount(data.size());
        KRAttendanceStudentFilter.present.setCount(getPresentCount());
        KRAttendanceStudentFilter.absent.setCount(getAbsentCount());
        KRAttendanceStudentFilter.tardies.setCount(getDelayCount());

        stvTabFilter.updateTab(KRAttendanceStudentFilter.all);
        stvTabFilter.updateTab(KRAttendanceStudentFilter.present);
        stvTabFilter.updateTab(KRAttendanceStudentFilter.tardies);
        stvTabFilter.updateTab(KRAttendanceStudentFilter.absent);

        // Selecting the current tab again makes it redraw with the new count.
        stvTabFilter.setSelectedIndex(stvTabFilter.getSelectedTab());
        stvTabFilter.scrollToSelectedPosition();

    }

    /**
     * Shows progress and hides every save control until reloadData runs. A saved attendance loads
     * its own items; a new one copies from copyFrom if that is given, and otherwise syncs the
     * class's items for the day. On error the progress closes but the save controls stay hidden.
     */
    private void loadMore() {
        ProgressDlg.showProcess(getActivity(), null);
        btnDone.setVisibility(View.GONE);
        rlDone.setVisibility(View.GONE);
        navigationHeaderView.setActionButtonEnabled(false);
        if(attendance.getId() != null) {
            klass.getAttendanceItems(attendance.getId(), new KRApiHandler<TreeMap<String, KRKlassAttendanceItem>>() {
                @Override
                public void onSuccess(TreeMap<String, KRKlassAttendanceItem> items) {
                    // Only status and note are copied. Items whose student id isn't in the map are
                    // ignored.
                    for(KRKlassAttendanceItem i : items.values()) {
                        KRKlassAttendanceItem existing = attendanceItems.get(i.getStudentID());
                        if(existing != null) {
                            existing.setStatus(i.getStatus());
                            existing.setNote(i.getNote());
                        }
                    }

                    reloadData();
                }

                @Override
                public void onError(KRException erro) {
                    ProgressDlg.closeprocess(getContext());
                    super.onError(erro);
                }
            });
        } else {
            if(copyFrom != null) {
                klass.getAttendanceItems(copyFrom.getId(), new KRApiHandler<TreeMap<String, KRKlassAttendanceItem>>() {
                    @Override
                    public void onSuccess(TreeMap<String, KRKlassAttendanceItem> items) {
                        for(KRKlassAttendanceItem i : items.values()) {
                            // Late marks are not copied, so those students keep blank items.
                            if(i.getStatus() != KRKlassAttendanceStatus.late) {
                                KRKlassAttendanceItem existing = attendanceItems.get(i.getStudentID());
                                if (existing != null) {
                                    existing.setStatus(i.getStatus());
                                    existing.setNote(i.getNote());
                                }
                            }
                        }

                        reloadData();
                    }

                    @Override
                    public void onError(KRException erro) {
                        ProgressDlg.closeprocess(getContext());
                        super.onError(erro);
                    }
                });
            } else {
                klass.syncAttendanceItems(day, new KRApiHandler<TreeMap<String, KRKlassAttendanceItem>>() {
                    @Override
                    public void onSuccess(TreeMap<String, KRKlassAttendanceItem> items) {
                        for (KRKlassAttendanceItem i : items.values()) {
                            KRKlassAttendanceItem existing = attendanceItems.get(i.getStudentID());
                            if (existing != null) {
                                existing.setStatus(i.getStatus());
                                existing.setNote(i.getNote());
                            }
                        }

                        reloadData();
                    }

                    @Override
                    public void onError(KRException exception) {
                        // Same error path as the other two branches, but the base handler runs
                        // before the dialog closes.
                        super.onError(exception);
                        ProgressDlg.closeprocess(getContext());
                    }
                });
            }
        }
    }

    /**
     * Replaces the list's contents instead of the list itself, so the adapter and the count
     * methods keep reading the same list object. It also shows the save controls again.
     */
    private void reloadData() {
        data.clear();
        data.addAll(attendanceItems.values());

        btnDone.setVisibility(View.VISIBLE);
        rlDone.setVisibility(View.VISIBLE);
        navigationHeaderView.setActionButtonEnabled(true);

        adapter.setData(data);
        updateButtonDone();

        updateFilterTabs();
    }

    private void updateButtonDone() {
        // The Save label carries the absent count, for example 3 absent students give the
        // btn_save_att string formatted with 3.
        btnDone.setText(getString(R.string.btn_save_att, getAbsentCount()));

        if(ScreenConfig.isPhone(getContext())) {
            navigationHeaderView.setActionText(R.string.str_btn_save);
        }
    }

    /**
     * Counts as absent an item that is either justified or unjustified; items with no status are
     * not counted.
     */
    private int getAbsentCount() {
        int count = 0;
        for(KRKlassAttendanceItem item : data) {
            if(item.getStatus() == KRKlassAttendanceStatus.justified || item.getStatus() == KRKlassAttendanceStatus.unjustified)
                count++;
        }

        return count;
    }

    private int getPresentCount() {
        int count = 0;
        for(KRKlassAttendanceItem item : data) {
            if(item.getStatus() == KRKlassAttendanceStatus.present)
                count++;
        }

        return count;
    }

    /**
     * Counts late items, which the tardies tab shows.
     */
    private int getDelayCount() {
        int count = 0;
        for(KRKlassAttendanceItem item : data) {
            if(item.getStatus() == KRKlassAttendanceStatus.late)
                count++;
        }

        return count;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> object) {
        super.onKREvent(event, object);
    }

    /**
     * Cell width in dp passed to the grid layout manager.
     */
    private static final int USER_ITEM_SIZE_DP = 94;
}
