/*
 * Lets the user pick members of one class and then create a call with them, using the subject,
 * description and start time passed in the launching intent. initUI reads the intent and resolves
 * the class from the client cache, fetching the class list first when it is not cached. _initAfter
 * then builds the adapter and wires the search box, select-all box, tabs and start button, all of
 * which depend on it. The adapter holds the selection, and the button and checkbox only mirror it.
 * SDK events refresh the list once the adapter exists.
 */
package co.velvovex.klassroom.activity.conference;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.MemberListAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.search_view.KRSearchView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.util.Date;
import java.util.HashMap;

public class KRConferenceMemberListActivity extends BaseActivity implements KREventListener {
    KRTopTabView topTabView;
    private CheckBox cbSelectAll;
    private KRSearchView searchView;
    private RecyclerView lstMember;
    private MemberListAdapter memberListAdapter;
    private KRKlass klass;
    private Button btnStartConference;
    /**
     * true means the by-member tab (index 0) is shown and false the by-student tab; it is passed
     * to the adapter at creation and changed by the tab listener.
     */
    private boolean isByMember = true;

    private String subject;
    private String description;
    /**
     * Start time in epoch milliseconds; it is 0 when the extra is absent, and it is still wrapped
     * in a Date when the call is created.
     */
    private Long scheduledAt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_member_list);
        // initVariable must run first, because initUI and the later setup use the views it looks
        // up.
        initVariable();
        initUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initVariable() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        btnStartConference = findViewById(R.id.btnStartConference);
        searchView = findViewById(R.id.memberList_search);
        topTabView = findViewById(R.id.ttvMemberType);

        lstMember = findViewById(R.id.lst_memberlist_list);
        cbSelectAll = findViewById(R.id.cbSelectAll);

        lstMember.setLayoutManager(new VerticalMenuLayoutManager(this));


    }

    public void initUI() {
        navigationHeaderView.lblTitle.setText(R.string.select_members);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRConferenceMemberListActivity.this);
            }
        });

        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        subject = getIntent().getStringExtra("subject");
        description = getIntent().getStringExtra("description");
        scheduledAt = getIntent().getLongExtra("scheduledAt", 0L);
        // When the class is not cached, the list is fetched and the lookup is repeated in
        // onSuccess. _initAfter runs only after that success, so without it the adapter is never
        // built and nothing that needs it is wired.
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // Everything below needs this adapter, which is why the setup waits until the class is
        // known.
        memberListAdapter = new MemberListAdapter(this, klass, isByMember, false);
        memberListAdapter.setSelectable(true);
        lstMember.setAdapter(memberListAdapter);
        memberListAdapter.setOnClickListener(new MemberListAdapter.OnClickListener() {
            @Override
            public void onClick(KRObject items) {
                // After each tap the button and select-all box are matched to the selection. Any
                // pick shows the button, and when every by-member row is picked, e.g. 5 selected
                // of 5, the box is checked. setChecked also fires the box's change listener when
                // the state actually changes, so checking runs selectAll and clearing runs
                // deselectAll.
                if (memberListAdapter.getSelectedMembers().size() > 0) {
                    btnStartConference.setVisibility(View.VISIBLE);
                    if (memberListAdapter.getSelectedMembers().size() == memberListAdapter.dataByMemberOn.size()) {
                        cbSelectAll.setChecked(true);
                    }
                } else {
                    btnStartConference.setVisibility(View.GONE);
                    cbSelectAll.setChecked(false);
                }
            }
        });
        searchView.setVisibility(View.VISIBLE);
        // post defers this setup to the view's message queue. The adapter then receives the search
        // text, with a 300 ms typing delay and no minimum length.
        searchView.post(() -> {
            searchView.setBackground(R.drawable.search_rounded_lightgray);
            searchView.setSearchHint(R.string.search_a_request);
            searchView.setTypingTimeout(300);
            searchView.setMinCharToSearch(0);
            searchView.setOnQueryTextListener(memberListAdapter);
        });
        cbSelectAll.setText(R.string.lbl_select_all);
        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking selects every row and relabels the box; the button is shown only if
                // that produced a selection, so an empty list keeps it hidden. Unchecking clears
                // every pick and hides the button.
                if (checked) {
                    cbSelectAll.setText(R.string.lbl_deselect_all);
                    memberListAdapter.selectAll();
                    if (memberListAdapter.getSelectedMembers().size() > 0) {
                        btnStartConference.setVisibility(View.VISIBLE);
                    }
                } else {
                    cbSelectAll.setText(R.string.lbl_select_all);
                    memberListAdapter.deselectAll();
                    btnStartConference.setVisibility(View.GONE);
                }
            }
        });
        cbSelectAll.setVisibility(View.VISIBLE);
        btnStartConference.setOnClickListener(view -> {
                    // Creates the call for the class with the selected members and the intent's
                    // subject, description and start time; the reply decides whether the call is
                    // scheduled or joined at once.
                    KRCall.create(
                            klass.getId(),
                            memberListAdapter.getSelectedMembers(),
                            subject,
                            description,
                            new Date(scheduledAt),
                            new KRApiHandler<KRCall>() {
                                @Override
                                public void onSuccess(final KRCall call) {
                                    // A returned start time means the call was scheduled. A dialog
                                    // is shown whose first listener adds the call to the calendar
                                    // and whose second only closes this screen. Without a start
                                    // time the screen is closed and the conference screen is
                                    // opened with the call id.
                                    if (call.getScheduledAt() != null) {
                                        MessageDialog.showAlertMsg(
                                                KRConferenceMemberListActivity.this,
                                                getString(R.string.app_name),
                                                getString(R.string.conference_schedule),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        scheduleCall(call);
                                                    }
                                                },
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        NavigationContoller.getInstance().dismiss(navigationName, KRConferenceMemberListActivity.this);
                                                    }
                                                });
                                    } else {
                                        NavigationContoller.getInstance().dismiss(navigationName, KRConferenceMemberListActivity.this);
                                        Intent intent = new Intent(KRConferenceMemberListActivity.this, KRConferenceActivity.class);
                                        intent.putExtra("callID", call.getId());
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void onError(KRException error) {
                                    // On failure the screen stays open and the selection is left
                                    // as it was.
                                    MessageDialog.showErrorAlert(KRConferenceMemberListActivity.this, error);
                                }
                            });
                }
        );

        // The rows are loaded before the tabs are set up, so the counts in the tab titles reflect
        // the loaded data.
        memberListAdapter.updateItems();
        initTopTabView();
        updateTopTabView();
    }

    private void updateTopTabView() {
        // Titles read as label plus count in brackets, e.g. three members gives the label followed
        // by " (3)"; index 0 is the by-member tab and 1 the by-student tab.
        topTabView.setTitle(getString(R.string.str_label_bymember) + " (" + String.valueOf(countByMembers()) + ")", 0);
        topTabView.setTitle(getString(R.string.str_label_bystudent) + " (" + String.valueOf(countByStudents()) + ")", 1);
    }

    private int countByStudents() {
        int ret = 0;
        // Returns 0 until _initAfter has built the adapter.
        if (memberListAdapter != null) {
            ret = memberListAdapter.getByStudentsCount();
        }
        return ret;
    }

    private int countByMembers() {
        int ret = 0;
        if (memberListAdapter != null) {
            ret = memberListAdapter.getByMembersCount();
        }
        return ret;
    }

    final void scheduleCall(KRCall call) {
        // Opens the calendar editor filled in with the call. It starts at the call's scheduled
        // time and lasts one hour, since 60 * 60 * 1000 = 3,600,000 ms. A missing description
        // becomes an empty string, and the location is a fixed string. getScheduledAt must be
        // non-null here, which holds on the dialog path that calls this.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", call.getScheduledAt().getTime());
        intent.putExtra("endTime", call.getScheduledAt().getTime() + 60 * 60 * 1000);
        intent.putExtra("title", call.getTitle());
        intent.putExtra("description", call.getDescription() != null ? call.getDescription() : "");
        intent.putExtra("eventLocation", "Klassly");
        startActivity(intent);

        // The screen is closed as soon as the calendar editor is started.
        NavigationContoller.getInstance().dismiss(navigationName, this);
    }

    public void initTopTabView() {
        topTabView.setOptions(new String[]{getString(R.string.st_tab_photos), getString(R.string.str_menupost_videos)}, new int[]{R.color.krPrimary, R.color.krPurple});
        topTabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                if (memberListAdapter != null) {
                    // Index 0 selects the by-member list and any other index the by-student one;
                    // taps before the adapter exists are ignored.
                    isByMember = index == 0;
                    memberListAdapter.updateItems(isByMember);
                }
            }
        });
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
        // Events that arrive before the adapter is built are dropped.
        if (memberListAdapter == null) {
            return;
        }
        // A role change or a removal can move or drop rows, so the list and both tab counts are
        // refreshed.
        if (event == KREvent.member_role_changed) {
            memberListAdapter.updateItems();
            updateTopTabView();
        }
        if (event == KREvent.member_removed) {
            memberListAdapter.updateItems();
            updateTopTabView();
        }
    }

}
