/*
 * Lists a class's students sorted by last name and lets the user add missing students, import
 * existing ones, and link or unlink students with parents. The class comes from the cached client
 * by "klassID", fetched when missing. updateUI then wires the adapter, the add-student options
 * dialog and the Continue button, and reloadData rebuilds the list from klass. reloadData runs at
 * setup, on every resume once the adapter exists, and after each successful link or unlink, so the
 * list reflects changes made in the screens this one opens. A link request passes through
 * klassStudent, which is set when the adapter reports a Link choice and read when a student is
 * picked in the popup.
 */
package co.velvovex.klassroom.activity.attendance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.KRLoaderAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/*
 * this is used for Import student & Link student with existing parents
 * */

public class KRManageStudentsActivity extends BaseActivity implements KREventListener {

    private TextView lblTitle, lblMainTitle, lblAddStudents, txtStudentsTitle, txtStudentsCount, lblWarning;
    private RecyclerView lstStudents;
    private Button bntManageStudentsContinue;
    private LinearLayout viewAddStudents;

    private KRManageStudentAdapter memberListAdapter;
    ArrayList<KRKlassStudent> data = new ArrayList<>();

    private KRKlass klass;
    /**
     * Holds the class student chosen for linking; onLinkStudentClicked sets it before the popup
     * opens, and the popup's click handler reads it.
     */
    private KRKlassStudent klassStudent = null;
    private KRLoaderAdapter adpLoader;

    /**
     * Read from the "isAttendance" extra, defaulting to false; only when true can the Continue
     * button appear.
     */
    private boolean isAttendance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_students);
        initVariable();
    }

    public void initVariable() {
        final String strKlassID = getIntent().getStringExtra("klassID");

        isAttendance = getIntent().getBooleanExtra("isAttendance", false);

        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // On a cache miss, refresh the class list and look the class up again before building the
        // UI.
        if(klass == null) {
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

    public void _initAfter() {
        initUI();
        updateUI();
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        lstStudents = findViewById(R.id.studentsRecyclerView);
        txtStudentsTitle = findViewById(R.id.txtStudentsTitle);
        txtStudentsCount = findViewById(R.id.txt_select_students_count);
        bntManageStudentsContinue = findViewById(R.id.bntManageStudentsContinue);
        lblTitle = findViewById(R.id.lblTitle);
        lblMainTitle = findViewById(R.id.lblMainTitle);
        lblAddStudents = findViewById(R.id.lblAddStudents);
        lblWarning = findViewById(R.id.lblWarning);
        viewAddStudents = findViewById(R.id.viewAddStudent);
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.students);

        // When this activity is the root of its navigation stack, the header also offers a close
        // button.
        if(NavigationContoller.getInstance().isRoot(navigationName, KRManageStudentsActivity.this)){
            navigationHeaderView.enableCloseButton();
        }

        navigationHeaderView.setListener(() -> NavigationContoller.getInstance().pop(navigationName, KRManageStudentsActivity.this));

        lstStudents.setLayoutManager(new VerticalMenuLayoutManager(KRManageStudentsActivity.this));
        memberListAdapter = new KRManageStudentAdapter(KRManageStudentsActivity.this, data, klass);
        memberListAdapter.setOnContextMenuItemClicked(new KRManageStudentAdapter.OnContextMenuItemClicked() {
            @Override
            public void onLinkStudentClicked(KRKlassStudent student) {
                klassStudent = student;
                showlistStudentsPopup();
            }

            @Override
            public void onUnlinkStudentClicked(KRKlassStudent student) {
                // On success the list is reloaded so the row loses its link; on failure an error
                // alert is shown.
                klass.unlinkStudent(student.getId(), new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRManageStudentsActivity.this);
                        reloadData();
                    }

                    @Override
                    public void onError(KRException error) {
                        ProgressDlg.closeprocess(KRManageStudentsActivity.this);
                        MessageDialog.showErrorAlert(KRManageStudentsActivity.this, error);
                    }
                });
            }
        });

        // The listener is assigned before any rows exist, so every view the adapter creates
        // receives this no-op click listener.
        memberListAdapter.onItemClickListener = view -> {
        };

        // The order of this list fixes which index the dialog reports for each option.
        final ArrayList<DialogOptionsItem> options = new ArrayList<>();

        // Option 1: Manually Add Missing
        options.add(new DialogOptionsItem(getString(R.string.add_student_manually), this::openAddNewStudentScreen));

        // Option 2: Import
        options.add(new DialogOptionsItem(getString(R.string.import_from_existing_students), this::openSelectStudentsScreen));

        AlertDialog.Builder builder = new AlertDialog.Builder(KRManageStudentsActivity.this);
        builder.setTitle(R.string.str_dialog_options_title);

        DialogOptionsAdaper adapter = new DialogOptionsAdaper(KRManageStudentsActivity.this, options);
        builder.setAdapter(adapter, (dialog, which) -> {
            DialogOptionsItem selected = options.get(which);
            if(selected.clickListener != null)
            {
                selected.clickListener.onClick();
            }
        });

        viewAddStudents.setOnClickListener(view -> {
            // Display option
            if(klass.getUnsyncStudents().size() == 0) {
                openAddNewStudentScreen();
            } else {
                builder.show();
            }
        });

        lstStudents.setAdapter(memberListAdapter);
        txtStudentsTitle.setText(getString(R.string.my_students));

        bntManageStudentsContinue.setOnClickListener(view -> openStudentConfirmScreen());

        lblAddStudents.setText(R.string.add_missing_students);
        lblMainTitle.setText(R.string.adding_missing_students);
        lblTitle.setText(R.string.manage_your_students);

        reloadData();
    }

    private void openStudentConfirmScreen()
    {
        Intent intent = new Intent(KRManageStudentsActivity.this, KRKlassStudentsConfirmActivity.class);
        intent.putExtra("klassID", klass.getId());
        // Passes this screen's navigation name on to the confirmation screen.
        intent.putExtra("navigation", navigationName);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
    }

    private void openAddNewStudentScreen()
    {
        Intent intent = new Intent(KRManageStudentsActivity.this, KREditKlassStudentActivity.class);
        intent.putExtra("klassID", klass.getId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    private void openSelectStudentsScreen()
    {
        Intent intent = new Intent(KRManageStudentsActivity.this, KRSelectStudentsActivity.class);
        intent.putExtra("klassID", klass.getId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }


    /**
     * Rebuilds the rows from the class's current students, refreshes the adapter, and updates the
     * count, the warning and the Continue button.
     */
    public void reloadData() {

        // Build list
        data = new ArrayList<>();


        data.addAll(klass.getListStudents().values());
        // Sort
        Collections.sort(data, new Comparator<KRKlassStudent>() {
            @Override
            public int compare(KRKlassStudent student, KRKlassStudent t1) {
                return student.getLastName().compareTo(t1.getLastName());
            }
        });

        memberListAdapter.setData(data);
        memberListAdapter.notifyDataSetChanged();

        // Update Students Display
        txtStudentsTitle.setText(getString(R.string.total_students, data.size()));

        // A value above one uses the plural string and any other uses the singular; for example, 2
        // gives "not_linked_students" and 1 gives "not_linked_student".
        if(klass.inSync() > 1){
            lblWarning.setText(getString(R.string.not_linked_students, klass.inSync()));
        }else{
            lblWarning.setText(getString(R.string.not_linked_student, klass.inSync()));
        }
        // The warning is hidden when inSync() is 0, so the singular text chosen for 0 is never
        // visible.
        lblWarning.setVisibility(klass.inSync() == 0 ? View.GONE : View.VISIBLE);
        // The button shows only in attendance mode with at least one student; for example,
        // isAttendance true with 5 students shows it, while isAttendance false hides it.
        bntManageStudentsContinue.setVisibility(!isAttendance || data.size() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter stays null until _initAfter has run, for instance while the class fetch is
        // pending, so resumes before then skip the reload.
        if (memberListAdapter != null) {
            reloadData();
        }
    }

    @Override
    public void onKREvent(KREvent type, HashMap<String, Object> data) {
        super.onKREvent(type, data);
    }

    // Perform link the Student
    private  void linkStudents(String studentId, String userId)
    {
        // The progress dialog opened here is closed in both the success and the error callback.
        ProgressDlg.showProcess(KRManageStudentsActivity.this, null);
        klass.linkStudent(studentId, userId, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRManageStudentsActivity.this);
                reloadData();
            }

            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(KRManageStudentsActivity.this);
                MessageDialog.showErrorAlert(KRManageStudentsActivity.this, error);
            }
        });
    }

    // Button Click - Link Existing Parents with the pupils
    private void showlistStudentsPopup() {

        // Unlike the main list, these students are sorted case-insensitively by last name.
        final ArrayList dataUnsyc = klass.getUnsyncStudents();

        // Sort
        Collections.sort(dataUnsyc, new Comparator<KRStudent>() {
            @Override
            public int compare(KRStudent student, KRStudent t1) {
                return student.getLastName().compareToIgnoreCase(t1.getLastName());
            }
        });

        // Build the dataUnsyc set
        String[] studentsLabel = new String[dataUnsyc.size()];

        for (int i=0; i< dataUnsyc.size(); ++i) {
            KRStudent student = (KRStudent) dataUnsyc.get(i);
            studentsLabel[i] = student.getFullName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(KRManageStudentsActivity.this);
        builder.setTitle(getString(R.string.select_a_student));
        builder.setItems(studentsLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final KRStudent selectStudent = (KRStudent)dataUnsyc.get(which);
                // The remembered class student's id is sent as studentId, and the picked unsynced
                // student's id as userId.
                linkStudents(KRManageStudentsActivity.this.klassStudent.getId(), selectStudent.getId());

            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

}
