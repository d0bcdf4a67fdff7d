/*
 * Shows a klass's subjects as a list sorted by name. Depending on the caller, it either returns
 * the chosen subject ID as the activity result or opens the subject editor. onCreate resolves the
 * klass from the client cache, fetching klasses from the server if it is absent, and only then
 * builds the header and the adapter. Each onResume asks the klass to reload its subjects, and
 * reloadData rebuilds the data list from the klass's subject map and hands it to the adapter.
 * Deleting a subject goes through a confirmation dialog, then a progress dialog, then
 * deleteSubject, and finally closes the swiped row and refreshes the list.
 */
package co.velvovex.klassroom.activity.klasswork;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRKlassworkSubjectAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassSubject;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.viewholder.KRSubjectViewHolder;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRKlassSubjectsActivity extends BaseActivity {

    private Dialog instructionDialog;
    private RecyclerView rvList;
    private KRKlassworkSubjectAdapter subjectAdapter;
    /**
     * Subject ID passed in by the caller, which the adapter uses as the current selection; back
     * returns it unchanged.
     */
    private String subjectID;
    /**
     * When true, tapping a subject opens the editor instead of returning it as a selection; it
     * defaults to false when the extra is absent.
     */
    private boolean isForViewSubjects;
    /**
     * Replaced with a new list by every reloadData, so closeSwipedItem always searches the list
     * last given to the adapter.
     */
    ArrayList<KRKlassSubject> data = new ArrayList<KRKlassSubject>();
    KRKlass klass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_albums);
        initVariables();
    }

    private void initVariables() {
        String strKlassID = getIntent().getStringExtra("klassID");
        subjectID = getIntent().getStringExtra("subjectID");
        isForViewSubjects = getIntent().getBooleanExtra("isForViewSubjects", false);

        // The cached klass map is tried first; only on a miss are the klasses fetched, and the
        // lookup is repeated in onSuccess.
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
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

    /**
     * Must run only once klass is set, because updateUI reads klass.getId() to build the adapter.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        rvList = findViewById(R.id.lstAlbums);
    }

    private void updateUI() {

        navigationHeaderView.lblTitle.setText(R.string.lbl_klasswork_subject);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            // Back hands the original subjectID back with RESULT_OK, so the caller sees its
            // selection unchanged.
            @Override
            public void onBack() {
                Intent data = new Intent();
                data.putExtra("subjectID", subjectID);
                setResult(Activity.RESULT_OK, data);
                NavigationContoller.getInstance().dismiss(navigationName, KRKlassSubjectsActivity.this);
            }
        });
        navigationHeaderView.enableCloseButton();

        subjectAdapter = new KRKlassworkSubjectAdapter(subjectID, klass.getId(), isForViewSubjects);
        // The list is still empty here; the first reloadData fills it.
        subjectAdapter.setData(data);
        subjectAdapter.setSelectable(true);
        subjectAdapter.setOnSubjectSelectedListener(new KRKlassworkSubjectAdapter.SubjectSelectedListener() {
            @Override
            public void onSubjectSelected(KRKlassSubject subject) {
                // In selection mode a null subject is allowed and comes back to the caller as a
                // null subjectID extra.
                if (!isForViewSubjects) {
                    Intent data = new Intent();
                    data.putExtra("subjectID", (subject != null) ? subject.getId() : null);
                    setResult(Activity.RESULT_OK, data);
                    NavigationContoller.getInstance().dismiss(navigationName, KRKlassSubjectsActivity.this);
                } else {
                    // In view mode a tap behaves like onEditSubject and opens the editor for that
                    // subject.
                    Intent i = new Intent(KRKlassSubjectsActivity.this, KRCreateKlassSubjectActivity.class);
                    i.putExtra("klassID", klass.getId());
                    i.putExtra("subjectID", subject.getId());
                    i.putExtra("navigation", "subjects");
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                }
            }

            @Override
            public void onEditSubject(KRKlassSubject subject) {
                Intent i = new Intent(KRKlassSubjectsActivity.this, KRCreateKlassSubjectActivity.class);
                i.putExtra("klassID", klass.getId());
                i.putExtra("subjectID", subject.getId());
                i.putExtra("navigation", "subjects");
                startActivity(i);

                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }

            @Override
            public void onCreateSubject() {
                // Unlike edit, no subjectID extra is sent, so the editor gets only the klass.
                Intent i = new Intent(KRKlassSubjectsActivity.this, KRCreateKlassSubjectActivity.class);
                i.putExtra("klassID", klass.getId());
                i.putExtra("navigation", "subjects");
                startActivity(i);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }

            @Override
            public void onRemoveSubject(KRKlassSubject subject) {
                // Nothing happens until the user confirms; the negative button's listener is
                // empty.
                MessageDialog.showAlertMsg(KRKlassSubjectsActivity.this, getString(R.string.app_name), getString(R.string.delete_subject), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDlg.showProcess(KRKlassSubjectsActivity.this, null);

                        klass.deleteSubject(subject.getId(), new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                // Called before reloadData rebuilds data from the klass, while the
                                // subject can still be found in data to locate its row.
                                closeSwipedItem(subject);
                                ProgressDlg.closeprocess(KRKlassSubjectsActivity.this);
                                subjectAdapter.removeItem(subject);
                                reloadData();
                            }

                            @Override
                            public void onError(KRException exception) {
                                ProgressDlg.closeprocess(KRKlassSubjectsActivity.this);
                                MessageDialog.showErrorAlert(KRKlassSubjectsActivity.this, exception);
                            }
                        });

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });


            }
        });

        rvList.setAdapter(subjectAdapter);

        VerticalMenuLayoutManager lm = new VerticalMenuLayoutManager(this);
        rvList.setLayoutManager(lm);
        rvList.setNestedScrollingEnabled(false);

        reloadData();

    }


    private void closeSwipedItem(KRKlassSubject subject) {
        // A subject not in data has no row to close.
        if (data.indexOf(subject) == -1) {
            return;
        }
        // child views are offset by one relative to the data list
        if (rvList != null && rvList.getChildAt(data.indexOf(subject) + 1) != null) {
            // The holder is cast to KRSubjectViewHolder so its swipe layout can be closed. For
            // example, a subject at data index 2 is looked for at child 3.
            KRSubjectViewHolder viewHolder = (KRSubjectViewHolder) rvList.getChildViewHolder(rvList.getChildAt(data.indexOf(subject) + 1));
            if (viewHolder != null) {
                viewHolder.swipeLayout.close(false);
            }
        }
    }

    private void loadData() {
        // Skipped while klass is still null, for example during the first resume when the klasses
        // are still being fetched in initVariables.
        if (this.klass != null) {
            klass.loadSubjects(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    // On success the list is rebuilt from the klass's refreshed subjects; on error
                    // only a long toast with the exception's localized message is shown.
                    reloadData();
                }

                @Override
                public void onError(KRException exception) {
                    super.onError(exception);
                    Toast.makeText(KRKlassSubjectsActivity.this, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Needs subjectAdapter, so it may only run after updateUI has created it.
     */
    private void reloadData() {
        this.data = new ArrayList<KRKlassSubject>();
        data.addAll(klass.getSubjects().values());

        // Sorts ascending with String.compareTo, which is case-sensitive: "Zoo" sorts before "art"
        // because uppercase letters come first.
        Collections.sort(data, new Comparator<KRKlassSubject>() {
            @Override
            public int compare(KRKlassSubject left, KRKlassSubject right) {
                return left.getName().compareTo(right.getName());
            }
        });

        subjectAdapter.setData(data);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so subjects created or edited in KRKlassSubjectEditor-launched
        // screens show up on return.
        loadData();
    }
}
