/*
 * Lets the user pick two students of one class from two spinners and merge them after a
 * confirmation. The class is found by the "klassID" intent extra in the client's cached classes.
 * If it is not cached, the classes are fetched first. updateUI builds a list of the class's
 * students that have a parent ID, sorted by last name. It feeds the same names to both spinners,
 * so a spinner position indexes straight into that list. A successful merge pops this screen off
 * its navigation stack.
 */
package co.velvovex.klassroom.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class KRDuplicateStudentsActivity extends BaseActivity implements KREventListener {

    private Button btnMergeStudents;
    private TextView txtFirstStudent;
    private TextView txtSecondStudent;
    private Spinner spnFirstStudent;
    private Spinner spnSecondStudent;
    private KRKlass klass;
    private KRKlassStudent firstStudent;
    private KRKlassStudent secondStudent;
    /**
     * Position i here matches item i in both spinners. reloadData replaces this list, and the
     * spinner listeners read the current list by position.
     */
    ArrayList<KRKlassStudent> data = new ArrayList<>();


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_students);
        initVariable();
    }


    public void initVariable() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        // Cache lookup by the intent's class ID; a missing class triggers the fetch below.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if (klass == null) {
            // After a successful fetch the lookup is repeated before setup. Only onSuccess is
            // handled in this callback.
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
        // initUI only looks up views; updateUI needs them bound before it sets text, listeners and
        // adapters.
        initUI();
        updateUI();
    }

    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        btnMergeStudents = (Button) findViewById(R.id.btnMergeStudents);
        txtFirstStudent = (TextView) findViewById(R.id.txtFirstStudent);
        txtSecondStudent = (TextView) findViewById(R.id.txtSecondStudent);
        spnFirstStudent = (Spinner) findViewById(R.id.spnFirstStudent);
        spnSecondStudent = (Spinner) findViewById(R.id.spnSecondStudent);

    }

    public void updateUI() {

        navigationHeaderView.lblTitle.setText(R.string.students);

        // A close button is added only when this screen is the root of the navigation stack named
        // by navigationName.
        if (NavigationContoller.getInstance().isRoot(navigationName, this)) {
            navigationHeaderView.enableCloseButton();
        }
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRDuplicateStudentsActivity.this);
            }
        });

        btnMergeStudents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until both spinners have reported a selection.
                if (firstStudent != null && secondStudent != null) {
                    merge();
                }
            }
        });

        // Must run before the name list is built so that names and data share one order.
        reloadData();

        ArrayList<String> name = new ArrayList<>();
        // Names follow data order. For example, with data sorted as [Adams, Brown], picking
        // position 1 selects Brown through data.get(1).
        for (KRKlassStudent klassStudent : data) {
            name.add(klassStudent.getFullName());
        }
        ArrayAdapter<String> firstAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, name);
        spnFirstStudent.setAdapter(firstAdapter);
        spnFirstStudent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position back to the student through the shared index.
                firstStudent = data.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> secondAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, name);
        spnSecondStudent.setAdapter(secondAdapter);
        spnSecondStudent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                secondStudent = data.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void merge() {
        // The IDs are compared ignoring case. Choosing the same student in both spinners shows no
        // dialog and does nothing.
        if (firstStudent != null && secondStudent != null && !firstStudent.getId().equalsIgnoreCase(secondStudent.getId())) {
            // Only the confirming button gets a listener; null is passed for the other.
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.do_you_want_to_merge), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressDlg.showProcess(KRDuplicateStudentsActivity.this, getString(R.string.str_progress_merging));
                    // The first spinner's student ID goes first and the second's goes second. On
                    // success the progress dialog closes and the screen is popped; on error an
                    // alert shows the exception.
                    klass.mergeStudents(firstStudent.getId(), secondStudent.getId(), new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KRDuplicateStudentsActivity.this);
                            NavigationContoller.getInstance().pop(navigationName, KRDuplicateStudentsActivity.this);
                        }

                        @Override
                        public void onError(KRException exception) {
                            ProgressDlg.closeprocess(KRDuplicateStudentsActivity.this);
                            MessageDialog.showErrorAlert(KRDuplicateStudentsActivity.this, exception);
                        }
                    });

                }
            }, null);
        }
    }

    public void reloadData() {
        data = new ArrayList<>();

        // Only students whose parent ID is non-null are listed; the others never appear in either
        // spinner.
        for (KRKlassStudent klassStudent : klass.getListStudents().values()) {
            if (klassStudent.getParentID() != null) {
                data.add(klassStudent);
            }
        }
        Collections.sort(data, new Comparator<KRKlassStudent>() {
            @Override
            public int compare(KRKlassStudent lhs, KRKlassStudent rhs) {
                // String.compareTo is case-sensitive: uppercase letters sort before lowercase, so
                // "Zed" comes before "adams".
                return lhs.getLastName().compareTo(rhs.getLastName());
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The class may still be loading asynchronously
        if (klass != null) {
            // Rebuilds the list, the adapters and all listeners. On a first start with a cached
            // class, updateUI runs once from _initAfter and again here.
            updateUI();
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> args) {
        // Passes client events to the base class without handling any here.
        super.onKREvent(event, args);
    }

}
