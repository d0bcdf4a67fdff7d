/*
 * Shows the students of one klasswork as a searchable grid with filter tabs by work status,
 * per-tab counts, a to-correct counter and a send-reminder button. onCreateView inflates the
 * layout once and keeps it. initVariable then finds the klass in the KRClient cache, or loads the
 * klasses first, before _initAfter finds the klasswork and initUI binds the views. updateUI builds
 * the adapter, tabs and listeners only on its first call, while klassworkUserAdapter is still
 * null; every call refreshes the counts and items. onKREvent swaps in a newer copy of the
 * klasswork and calls updateUI again.
 */
package co.velvovex.klassroom.fragment.klasswork_details;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRKlassworkUserAdapter;
import co.velvovex.klassroom.adapter.KRScrollingTabAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.GridAutofitLayoutManager;
import co.velvovex.klassroom.model.KRStudentStatusFilter;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudentWork;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.views.KREmptyDataView;
import co.velvovex.klassroom.views.KRInfoActionView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.search_view.KRSearchView;
import co.velvovex.klassroom.views.tab.KRScrollingTabView;

import java.util.HashMap;

public class KRKlassworkStudentWorkFragment extends BaseFragment implements KREventListener {

    //region UI
    private View view;
    /**
     * The tab index follows the order in which updateUI adds options: all 0, corrected 1,
     * to_correct 2, draft 3, not_received 4.
     */
    private KRScrollingTabView<KRStudentStatusFilter> stvTabFilter;
    private RecyclerView recyclerView;
    private KRSearchView svSearch;
    private KRInfoActionView krInfoAction;
    private KREmptyDataView viewEmpty;
    private Button btnSendReminder;
    private RelativeLayout rlSendReminder;
    private RelativeLayout rvContainer;
    //endregion

    //region Variables
    private KRKlass klass;
    /**
     * Found in klass's klassworks by the "klassworkID" argument, and replaced by onKREvent when an
     * update for the same id arrives.
     */
    private KRKlasswork klasswork;
    /**
     * Also serves as the mark that one-time setup in updateUI has run; while it is null,
     * onCreateView does not call updateUI.
     */
    private KRKlassworkUserAdapter klassworkUserAdapter;

    /**
     * Item size in dp passed to GridAutofitLayoutManager for the user grid.
     */
    private final static int USER_ITEM_SIZE_DP = 94;

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field, so coming back to this fragment reuses it and its
        // state; only onDestroy clears it, which forces a new inflate.
        if (view != null) {
            // Setup may still be waiting for the klasses to load; it refreshes itself when done.
            if (klassworkUserAdapter != null)
                updateUI();
        } else {
            view = inflater.inflate(R.layout.fragment_klasswork_student_work, null);
            initVariable(view);
        }

        return view;
    }

    //region INIT
    public void initVariable(View view) {
        // Needs the fragment arguments to carry "klassID", and later "klassworkID"; both are read
        // from the same bundle.
        String strKlassID = getArguments().getString("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if (klass == null) {
            // Klass not cached yet: load the klasses first
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // Looked up again after the load; if the klass is still unknown, setup stops
                    // here, the views are never bound and updateUI never runs.
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        return;
                    }
                    _initAfter(view);
                }
            });
        } else
            _initAfter(view);
    }

    public void _initAfter(View view) {

        String klassworkID = getArguments().getString("klassworkID");
        klasswork = klass.getKlassworks().get(klassworkID);

        initUI(view);
    }

    public void initUI(View view) {

        stvTabFilter = view.findViewById(R.id.stvTabFilter);
        recyclerView = view.findViewById(R.id.rvUserList);
        svSearch = view.findViewById(R.id.svSearch);
        krInfoAction = view.findViewById(R.id.krInfoAction);
        viewEmpty = view.findViewById(R.id.viewEmpty);
        btnSendReminder = view.findViewById(R.id.btnSendReminder);
        rvContainer = view.findViewById(R.id.rvContainer);
        rlSendReminder = view.findViewById(R.id.rlSendReminder);

        // First call, so klassworkUserAdapter is null and the full one-time setup runs.
        updateUI();

    }
    //endregion

    private int getDraftCount() {
        // Counts works whose correction exists and has draft status; works with no correction are
        // skipped. Example: works with corrections draft, sent and none gives 1.
        int i = 0;
        for (KRKlassworkStudentWork work : this.klasswork.getWorks().values()) {
            if (work.getCorrection() != null && work.getCorrection().getStatus() == KRKlassworkStudentStatus.draft) {
                i = i + 1;
            }
        }
        return i;
    }

    private int getNotReceivedCount() {
        int i = 0;
        // Counts the klass students who are targeted and have nothing sent yet. If studentIDs is
        // non-empty, only listed students count; if it is empty but lists is non-empty, every
        // student is skipped and the result is 0; if both are empty, all students count. A counted
        // student has no work, no last status, or last status none or viewed. Example: 4 students,
        // studentIDs [a, b], a sent, b with no work: result 1.
        for (KRStudent student : this.klass.getStudents().values()) {
            if (this.klasswork.getStudentIDs().size() > 0 && !this.klasswork.getStudentIDs().contains(student.getId()))
                continue;
            else if (this.klasswork.getLists() != null && this.klasswork.getLists().size() > 0 && this.klasswork.getStudentIDs().size() == 0)
                continue;

            KRKlassworkStudentWork work = this.klasswork.getWorks().get(student.getId());

            if (work != null && work.getLastStatus() != null && (work.getLastStatus() != KRKlassworkStudentStatus.none && work.getLastStatus() != KRKlassworkStudentStatus.viewed)) {
                continue;
            }

            i++;
        }

        return i;
    }

    public void updateUI() {

        // One-time setup: info action, adapter, layout manager, tabs, search, adapter listener and
        // reminder button.
        if (klassworkUserAdapter == null) {

            krInfoAction.setImgCircleColor(R.color.krLightOrange);
            krInfoAction.setImgMain(R.drawable.ic_homework_tocorrect);
            krInfoAction.setImgMainColor(R.color.krLightOrange);
            krInfoAction.setTxtTitle(getString(R.string.lbl_klasswork_homework_to_correct));
            krInfoAction.setOnClickListener(v -> {
                // Index 2 is the to_correct tab, given the order of the addOption calls below.
                stvTabFilter.setSelectedIndex(2);
            });

            klassworkUserAdapter = new KRKlassworkUserAdapter(getContext(), klass, klasswork);

            recyclerView.setLayoutManager(new GridAutofitLayoutManager(getContext(), USER_ITEM_SIZE_DP, RecyclerView.VERTICAL, false));

            // This order fixes the tab indexes used by setSelectedIndex(2) above.
            stvTabFilter.addOption(KRStudentStatusFilter.all);
            stvTabFilter.addOption(KRStudentStatusFilter.corrected);
            stvTabFilter.addOption(KRStudentStatusFilter.to_correct);
            stvTabFilter.addOption(KRStudentStatusFilter.draft);
            stvTabFilter.addOption(KRStudentStatusFilter.not_received);

            stvTabFilter.build(new KRScrollingTabAdapter.OnTabSelectListener<KRStudentStatusFilter>() {
                @Override
                public void onTabSelected(int position, KRStudentStatusFilter item) {
                    // all leaves status null; to_correct maps to sent and not_received maps to
                    // none, so tab names and adapter statuses differ.
                    KRKlassworkStudentStatus status = null;

                    switch (item) {
                        case all:
                            break;
                        case corrected:
                            status = KRKlassworkStudentStatus.corrected;
                            break;
                        case to_correct:
                            status = KRKlassworkStudentStatus.sent;
                            break;
                        case draft:
                            status = KRKlassworkStudentStatus.draft;
                            break;
                        case not_received: {
                            status = KRKlassworkStudentStatus.none;
                        }
                        break;
                        default:
                            break;
                    }

                    klassworkUserAdapter.setSelectedMenu(status);
                }
            });

            stvTabFilter.setSelectedIndex(KRStudentStatusFilter.all);

            // Queued with post so the search view is set up after the current pass on the UI
            // thread; the adapter itself receives the query text.
            svSearch.post(() -> {
                svSearch.setBackground(R.drawable.search_rounded_lightgray);
                svSearch.setSearchHint(R.string.str_label_search);
                svSearch.setTypingTimeout(300);
                svSearch.setMinCharToSearch(0);
                svSearch.setOnQueryTextListener(klassworkUserAdapter);
            });

            klassworkUserAdapter.setOnAdapterEventListener(new KRKlassworkUserAdapter.AdapterEventListener() {
                @Override
                public void onAdapterLoaded(boolean isEmpty, String emptyMessage, String detailedMessage) {
                    // Switches between the empty view with the adapter's message and the grid, so
                    // exactly one of them is visible.
                    if (isEmpty) {
                        viewEmpty.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        viewEmpty.initWithText(emptyMessage);
                    } else {
                        viewEmpty.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onItemClicked(String userID, int position) {

                    KRKlassworkStudentWorkDetailsFragment detailsFragment = new KRKlassworkStudentWorkDetailsFragment();
                    // This is the fragment's own arguments bundle, so it still holds klassID and
                    // gets studentID written into it as well before being handed to the details
                    // fragment.
                    Bundle args = getArguments();

                    args.putString("studentID", userID);
                    args.putString("klassworkID", klasswork.getId());

                    detailsFragment.setArguments(args);

                    replaceFragmentWithAnimation(detailsFragment, true, R.id.fragment_container, "studentDetails");
                }

                @Override
                public void onItemSelected(String userID, int position) {

                }
            });
            recyclerView.setAdapter(klassworkUserAdapter);

            // Set only during one-time setup; later updateUI calls do not re-evaluate whether the
            // reminder area is shown.
            rlSendReminder.setVisibility(View.GONE);

            if (getNotReceivedCount() > 0) {
                rlSendReminder.setVisibility(View.VISIBLE);
            }

            btnSendReminder.setOnClickListener(view -> sendReminder());
        }

        // Sent minus corrected, clamped at zero. Example: sent 8, corrected 3 gives 5; sent 5,
        // corrected 7 gives 0 rather than -2.
        long todoCount = Math.max(0, klasswork.getSentCount() - klasswork.getCorrectedCount());
        krInfoAction.setTxtCount(String.valueOf(todoCount));

        // Runs on every call, after one-time setup, so a klasswork swapped in by onKREvent is
        // reloaded here before the tab counts are read.
        klassworkUserAdapter.updateItems();

        // Update filter tabs
        updateFilterTabs();

        // Scroll to selected tab
        stvTabFilter.scrollToSelectedPosition();
    }

    /**
     * Asks for confirmation first; only the positive button calls klasswork.remind, whose success
     * callback just defers to the base handler.
     */
    private void sendReminder() {
        MessageDialog.showAlertMsg(
                getContext(),
                getString(R.string.app_name),
                getString(R.string.title_aler_remind),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        klasswork.remind(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                            }
                        });
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                }
        );
    }

    private void updateFilterTabs() {
        // Taken from the adapter after updateItems, while the other tabs come from the klasswork
        // counts; long counts are cast to int.
        KRStudentStatusFilter.all.setCount(klassworkUserAdapter.getItemCount());
        KRStudentStatusFilter.corrected.setCount((int) klasswork.getCorrectedCount());
        // Same clamped sent minus corrected value as the info action count.
        KRStudentStatusFilter.to_correct.setCount((int) Math.max(0, klasswork.getSentCount() - klasswork.getCorrectedCount()));
        KRStudentStatusFilter.draft.setCount(getDraftCount());
        KRStudentStatusFilter.not_received.setCount(getNotReceivedCount());

        stvTabFilter.updateTab(KRStudentStatusFilter.all);
        stvTabFilter.updateTab(KRStudentStatusFilter.corrected);
        stvTabFilter.updateTab(KRStudentStatusFilter.to_correct);
        stvTabFilter.updateTab(KRStudentStatusFilter.draft);
        stvTabFilter.updateTab(KRStudentStatusFilter.not_received);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the kept view makes the next onCreateView inflate and initialise from scratch.
        view = null;
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {

        super.onKREvent(event, data);

        // Handles only klasswork events whose "klassworkID" matches the shown klasswork, ignoring
        // case; an event without that key is ignored.
        if (event == KREvent.klasswork || event == KREvent.klasswork_update) {
            String klassworkID = (String) data.get("klassworkID");

            if (klassworkID != null) {
                if (klassworkID.equalsIgnoreCase(this.klasswork.getId())) {

                    // Re-read from the klass map by id; if it is gone, the old klasswork stays and
                    // the UI is not refreshed.
                    KRKlasswork updatedKlasswork = klass.getKlassworks().get(this.klasswork.getId());
                    if (updatedKlasswork != null) {
                        this.klasswork = updatedKlasswork;
                        updateUI();
                    }

                }
            }
        }
    }
}
