/*
 * Lets the user choose which of a class's unsynced students to import. The students fill a
 * multi-select list, and an import button shows only while at least one is checked. Tapping it
 * sends the chosen IDs to the class and closes the screen once the call succeeds. The class is
 * taken from the client's cached map or, when absent, fetched first; the views are then bound in
 * initUI and configured in updateUI, in that order.
 */
package co.velvovex.klassroom.activity.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRSelectMultiplyStudentAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRSelectStudentsActivity extends BaseActivity implements KREventListener
{
    private KRKlass klass;
    private ArrayList<KRStudent> students;
    private RecyclerView lstStudents;
    private TextView txtParentsSubTitle;
    private TextView txtImport;

    private KRSelectMultiplyStudentAdapter selectMultiplyStudentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_students);
        // initVariable can bind views synchronously when the class is cached, so the content view
        // has to be set first.
        initVariable();
    }

    public void initVariable()
    {
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // A missing class triggers a class list fetch; the lookup is repeated in onSuccess and
        // only then are the views built.
        if(klass == null)
        {
            final KRApiHandler handler = new KRApiHandler() {
                @Override
                public void onSuccess()
                {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            };

            KRClient.getInstance().getKlasses(handler);
        }
        else
        {
            this._initAfter();
        }
    }

    public void _initAfter()
    {
        initUI();
        updateUI();
    }

    public void initUI()
    {
        this.navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        lstStudents = (RecyclerView) findViewById(R.id.studentsRecyclerView);
        txtParentsSubTitle = (TextView)findViewById(R.id.txt_select_students_subtext);
        txtImport = (TextView)findViewById(R.id.btn_import_students);
    }

    public void updateUI()
    {
        // The list holds only the students the class reports as unsynced.
        students = klass.getUnsyncStudents();

        navigationHeaderView.lblTitle.setText(R.string.import_students);
        navigationHeaderView.setListener(() -> NavigationContoller.getInstance().pop(navigationName,KRSelectStudentsActivity.this));
        lstStudents.setLayoutManager(new VerticalMenuLayoutManager(this));
        selectMultiplyStudentAdapter = new KRSelectMultiplyStudentAdapter(students);

        // Each adapter click re-checks the checked count, so the import button shows or hides as
        // checks change.
        selectMultiplyStudentAdapter.setOnClickListener(()-> updateImportTxt());
        lstStudents.setAdapter(selectMultiplyStudentAdapter);

        selectMultiplyStudentAdapter.updateItems();

        // Sets the button's initial visibility from the adapter's current checked count.
        updateImportTxt();

        txtImport.setOnClickListener((v) -> {

            // The selected IDs are copied into a new list, so the request gets its own list rather
            // than the adapter's collection.
            ArrayList<String> selectedStudentIDs = new ArrayList<>(selectMultiplyStudentAdapter.getSelectedStudents());
            ProgressDlg.showProcess(KRSelectStudentsActivity.this, null);
            klass.importStudents(selectedStudentIDs, new KRApiHandler() {
                @Override
                public void onSuccess()
                {
                    // The progress dialog is closed on both outcomes. Success ends the activity;
                    // an error keeps it open with an alert, so the import can be tried again.
                    ProgressDlg.closeprocess(KRSelectStudentsActivity.this);
                    finish();
                }
                @Override
                public void onError(KRException e)
                {
                    ProgressDlg.closeprocess(KRSelectStudentsActivity.this);
                    MessageDialog.showErrorAlert(KRSelectStudentsActivity.this,e);
                }
            });

        });
    }

    private void updateImportTxt()
    {
        // GONE rather than INVISIBLE, so the button takes no layout space while nothing is
        // checked.
        if(selectMultiplyStudentAdapter.getCheckedUsersCount() > 0)
            txtImport.setVisibility(View.VISIBLE);
        else
            txtImport.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data)
    {
        super.onKREvent(event, data);
    }
}
