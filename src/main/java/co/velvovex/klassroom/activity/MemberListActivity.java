/*
 * Shows a klass's people in a list with a member tab, a student tab and a search box. initVariable
 * binds the views. initUI then reads the klass ID from the "klassID" extra and looks the klass up,
 * fetching the klass list first when it is not cached. Only once the klass is known does
 * _initAfter build the MemberListAdapter and wire the tabs, the search box and row clicks. The
 * isByMember flag is the tab state that updateSegment and the adapter both read. Member events
 * refresh the adapter once it exists, and tapping a row opens MemberDetailActivity.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.MemberListAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;

public class MemberListActivity extends BaseActivity implements KREventListener {

    private TextView btnByMember;
    private TextView btnByStudent;
    private FrameLayout lineByMember;
    private FrameLayout lineByStudent;
    private SearchView searchView;

    private MemberListAdapter memberListAdapter;
    private RecyclerView lstMember;

    /**
     * Which tab is selected: true (the member tab) until a tab button is tapped. It is passed to
     * the adapter when the adapter is created and again on every switch.
     */
    private boolean isByMember = true;

    private KRKlass klass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);

        // initVariable must run first because initUI writes to navigationHeaderView, which
        // initVariable looks up.
        initVariable();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Initialize variables and objects
    public void initVariable() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        btnByMember = findViewById(R.id.memberList_btnByMember);
        btnByStudent = findViewById(R.id.memberList_btnByStudent);
        lineByMember = findViewById(R.id.memberList_lineByMember);
        lineByStudent = findViewById(R.id.memberList_lineByStudent);
        searchView = findViewById(R.id.memberList_search);

        lstMember = findViewById(R.id.lst_memberlist_list);
        lstMember.setLayoutManager(new VerticalMenuLayoutManager(this));
    }

    // Initialize UI components
    public void initUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_label_members);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        // The klass is read from the client's cache. When it is missing, the whole klass list is
        // fetched and the lookup repeated, so _initAfter then runs later inside the callback
        // rather than before onCreate returns.
        final String strKlassID = getIntent().getStringExtra("klassID");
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

        memberListAdapter = new MemberListAdapter(this, klass, isByMember, false);
        lstMember.setAdapter(memberListAdapter);
        memberListAdapter.setOnClickListener(new MemberListAdapter.OnClickListener() {
            @Override
            public void onClick(KRObject object) {
                Intent intent = new Intent(MemberListActivity.this, MemberDetailActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("memberID", object.getId());
                startActivity(intent);
            }
        });
        // The adapter itself handles search queries, so this can only be wired after the adapter
        // exists.
        searchView.setOnQueryTextListener(memberListAdapter);

        // Each tab button sets the shared flag, redraws the tab styling and asks the adapter to
        // rebuild its rows for that tab.
        btnByMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isByMember = true;
                updateSegment();
                memberListAdapter.updateItems(isByMember);
            }
        });
        btnByStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isByMember = false;
                updateSegment();
                memberListAdapter.updateItems(isByMember);
            }
        });

        // Applies the starting tab styling and fills the list for the first time; since isByMember
        // starts true, that is the member tab.
        updateSegment();
        memberListAdapter.updateItems();
    }

    public void updateSegment() {
        // Gives the selected tab a visible underline and colorPrimary text, and the other tab a
        // hidden underline and dark gray text. For example, with isByMember false, lineByStudent
        // shows and btnByStudent turns colorPrimary.
        lineByMember.setVisibility(isByMember ? View.VISIBLE : View.INVISIBLE);
        lineByStudent.setVisibility(isByMember ? View.INVISIBLE : View.VISIBLE);
        btnByMember.setTextColor(ContextCompat.getColor(this, isByMember ? R.color.colorPrimary : R.color.colorDarkGray));
        btnByStudent.setTextColor(ContextCompat.getColor(this, isByMember ? R.color.colorDarkGray : R.color.colorPrimary));
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> parameters) {
        super.onKREvent(event, parameters);
        // Until _initAfter has created the adapter, for example while the klass list is still
        // loading, events reach only the base class.
        if (memberListAdapter == null) {
            return;
        }

        // A role change and a removal both change who appears in the list, so either one triggers
        // a full refresh of the adapter's rows.
        if(event == KREvent.member_role_changed) {
            memberListAdapter.updateItems();
        }
        if(event == KREvent.member_removed) {
            memberListAdapter.updateItems();
        }
    }
}
