/*
 * Lists the current user's children. When a "klassID" extra is given, the list holds only the
 * students in that klass; otherwise it holds every student except the user's own self record.
 * initVariable first resolves the klass, either from the client cache or by fetching it, and the
 * user, by connecting if none is loaded. Then _initAfter builds the list, fills it from the cached
 * user and reloads the students from the server behind a progress dialog. onResume refills the
 * list from the cached user, so students added on KREditStudentActivity show up on return. The
 * add-student row is hidden whenever a klass is set.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.student.KREditStudentActivity;
import co.velvovex.klassroom.adapter.KRStudentListAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.ListViewUtil;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Collection;

public class KRListStudentActivity extends BaseActivity {
    /**
     * Null when all students are shown; when set, setData filters to this klass and initUI hides
     * the add row.
     */
    private KRKlass klass;
    private KRStudent krStudent;
    private ArrayList<KRStudent> arrStudent;
    private KRStudentListAdapter adpStudent;
    private RecyclerView lstStudents;
    private LinearLayout viewAddStudent;
    private ArrayList<String> arrCheckedIDs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__liststudent);
        initVariable();
    }

    private void initUI() {

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.children);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            public void onBack() {
                goBack();
            }
        });

        viewAddStudent = (LinearLayout) findViewById(R.id.viewAddStudent);
        // Starts on an empty list; setData later hands the adapter the real students.
        adpStudent = new KRStudentListAdapter(this, arrStudent);
        adpStudent.setKlass(this.klass);
        lstStudents = (RecyclerView)findViewById(R.id.studentsRecyclerView);
        lstStudents.setAdapter(adpStudent);
        ListViewUtil.setListViewHeightBasedOnChildren(lstStudents);
        lstStudents.setSoundEffectsEnabled(false);
        lstStudents.setLayoutManager(new VerticalMenuLayoutManager(this));

        viewAddStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStudent();
            }
        });
        if (this.klass != null) {
            // Students can only be added from the unfiltered list, not from a klass view.
            viewAddStudent.setVisibility(View.GONE);
        }
    }

    /**
     * For a klass, keeps each student of the user whose id is in that klass and whose relationship
     * is not self. For example, with klass ids [a, b] and students a (self), b and c, only b is
     * kept. Callers must notify the adapter afterwards, as reloadStudentList and onResume do.
     */
    public void setData() {
        ArrayList<KRStudent> aStudents = new ArrayList<KRStudent>();
        if (this.klass != null) {
            ArrayList<String> studentIDs =  KRClient.getInstance().getUser().getStudentsIDsInKlass(klass.getId());
            Collection<KRStudent> studentList = KRClient.getInstance().getUser().getStudents().values();
            for (KRStudent student: studentList) {
                if (student.getRelationship() != KRRelationship.self) {
                    if (studentIDs.contains(student.getId())) {
                        aStudents.add(student);
                    }
                }
            }

        } else {
            aStudents = KRClient.getInstance().getUser().getStudentsWithoutSelf();
        }
        adpStudent.setData(aStudents);
    }

    /**
     * initUI must come first because it creates adpStudent, which setData and reloadStudentList
     * both use.
     */
    private void _initAfter() {
        initUI();
        checkValid();
        setData();
        reloadStudentList();
    }

    public void addStudent() {
        Intent intent = new Intent(this, KREditStudentActivity.class);
        // Marker extra read by the edit screen; the new student appears here through onResume
        // after returning.
        intent.putExtra("navigation_root", "addstudent");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    public void reloadStudentList() {
        // Shows the cached students at once; the callback below refills them after the server load
        // and closes the dialog.
        adpStudent.notifyDataSetChanged();
        ProgressDlg.showProcess(this, "");
        KRClient.getInstance().getUser().loadStudents(new KRApiHandler() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                setData();
                adpStudent.notifyDataSetChanged();
                ProgressDlg.closeprocess(KRListStudentActivity.this);
                checkValid();
            }
        });
        checkValid();
    }

    public void initVariable() {
        krStudent = new KRStudent();
        arrStudent = new ArrayList<KRStudent>();
        arrCheckedIDs = new ArrayList<String>();
        if (getIntent().hasExtra("klassID")) {
            final String strKlassID = getIntent().getStringExtra("klassID");
            // Tries the cached klasses first; on a miss, all klasses are fetched and _initAfter
            // runs in the callback with the lookup repeated.
            this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
            if (this.klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        KRListStudentActivity.this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
                        _initAfter();
                    }
                });
            }
        }

        // setData reads students from the user, so the client connects first when no user is
        // loaded.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void goBack() {
        finish();
        // Back navigation slides horizontally, while the other screens here close with a slide
        // down.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    public void checkValid() {

    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when asynchronous loading may not yet have
        // created the adapter; in that case there is nothing to refresh yet.
        if (adpStudent == null) {
            return;
        }
        setData();
        adpStudent.notifyDataSetChanged();
    }
}
