/*
 * Shows a class's lists as a name-sorted RecyclerView. Depending on intent flags, it either lets
 * the user pick lists and return them, or browse, open, edit, create and delete them. Startup runs
 * in order: the class is read from the KRClient cache or fetched first, then its lists are loaded,
 * and only then does updateUI build the header, the adapter and the instruction dialog. lists
 * holds the current selection and listsOld the one received, so Done and Back hand different IDs
 * back to the caller through setResult. After a delete and on later resumes, the lists are
 * refreshed and reloadData rebuilds the sorted data.
 */
package co.velvovex.klassroom.activity.klassgroups;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRKlassStudentGroupsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassList;
import co.velvovex.klassroom.util.AppPreferenceManager;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRKlassGroupsActivity extends BaseActivity {

    /**
     * Resolved from the intent's klassID and null until the cache or the fetch in initVariables
     * supplies it; updateUI dereferences it, and it runs only through __initAfter, which checks it
     * first.
     */
    KRKlass klass;

    private ArrayList<String> lists;
    /**
     * Copy of the selection received in the intent; Back returns it, so leaving without Done gives
     * the caller its original choice back.
     */
    private ArrayList<String> listsOld;
    /**
     * Sorted snapshot of the class's lists that was last handed to the adapter; closeSwipedItem
     * maps its indexes to row views, so it must match what the adapter shows.
     */
    ArrayList<KRKlassList> data;

    /**
     * Set from the isForViewLists extra; when true, rows are not selectable, tapping a row opens
     * that list, and no Done action is added.
     */
    private boolean isForViewGroups;

    private KRKlassStudentGroupsAdapter adapter;
    private RecyclerView lstGroups;
    /**
     * Read-only mode: it changes the title, hides Done, passes infoOnly on to opened lists and
     * makes Back return no result.
     */
    private boolean infoOnly;


    private Dialog instructionDialog;

    public KRKlassGroupsActivity() {
        lists = new ArrayList<>();
        listsOld = new ArrayList<>();
        data = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_albums);
        initUI();
        initVariables();
    }

    private void initVariables() {
        String strKlassID = getIntent().getStringExtra("klassID");
        // When the extra is absent this replaces the constructor's empty list with null, and the
        // copy into listsOld below is skipped.
        lists = getIntent().getStringArrayListExtra("listID");
        if (lists != null) {
            listsOld.addAll(lists);
        }

        isForViewGroups = getIntent().getBooleanExtra("isForViewLists", false);
        infoOnly = getIntent().getBooleanExtra("infoOnly", false);
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // On a cache miss the classes are fetched and the ID is looked up again; if it is still
        // unknown, __initAfter does nothing and the screen is never filled.
        if (this.klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    __initAfter();
                }
            });
        } else {
            __initAfter();
        }
    }

    /**
     * Second startup step: it loads the class's lists before any UI is built, so the adapter and
     * reloadData see loaded lists.
     */
    public void __initAfter(){
        // load lists

        if (this.klass != null){
            this.klass.loadLists(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        }
    }

    public void _initAfter() {
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        lstGroups = findViewById(R.id.lstAlbums);
    }

    private void updateUI() {

        if (infoOnly){
            navigationHeaderView.lblTitle.setText(R.string.str_list_who_can_see);
        } else {
            navigationHeaderView.lblTitle.setText(R.string.str_menupost_groups);
        }


        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {

                // Only selection mode sets a result, and Back returns the original IDs in listsOld
                // rather than the ones ticked since opening.
                if (!infoOnly){
                    Intent intent = new Intent();
                    intent.putExtra("listID", listsOld);
                    setResult(RESULT_OK, intent);
                }

                NavigationContoller.getInstance().dismiss(navigationName, KRKlassGroupsActivity.this);
            }
        });

        navigationHeaderView.enableCloseButton();
        if (!isForViewGroups && !infoOnly) {
            navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
                @Override
                public void onAction() {
                    Intent intent = new Intent();
                    // Done returns the live selection, tagged with Constants.kCHOOSE_LIST in a
                    // requestCode extra.
                    intent.putExtra("listID", lists);
                    intent.putExtra("requestCode", Constants.kCHOOSE_LIST);
                    setResult(RESULT_OK, intent);
                    NavigationContoller.getInstance().dismiss(navigationName, KRKlassGroupsActivity.this);
                }
            });
            navigationHeaderView.setActionText(R.string.str_btn_done);
        }

        // The adapter starts from the incoming IDs and is also given the class's canPost flag and
        // infoOnly.
        adapter = new KRKlassStudentGroupsAdapter(lists, this.klass.canPost(), infoOnly);
        adapter.setSelectable(!isForViewGroups);
        adapter.setOnListsSelectedListener(new KRKlassStudentGroupsAdapter.ListSelectedListener() {
            @Override
            public void onListSelected(KRKlassList list) {
                closeSwipedItem(list);


                // Replaces lists with the adapter's current selection, which is what Done later
                // returns.
                lists = adapter.getSelectedLists();


                // In the two view modes a tap also opens the list's detail screen, with infoOnly
                // passed on.
                if (isForViewGroups || infoOnly ) {
                    Intent intent = new Intent(KRKlassGroupsActivity.this, KRCreateKlassGroupActivity.class);
                    intent.putExtra("klassID", klass.getId());
                    intent.putExtra("listID", list.getId());
                    intent.putExtra("navigation", "lists");
                    intent.putExtra("infoOnly", infoOnly);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                }
            }

            @Override
            public void onRemoveList(final KRKlassList list) {
                MessageDialog.showAlertMsg(KRKlassGroupsActivity.this, getString(R.string.app_name), getString(R.string.delete_group), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is closed on both outcomes of the delete; on success
                        // the swiped row is closed and data is rebuilt from the class's lists.
                        ProgressDlg.showProcess(KRKlassGroupsActivity.this, null);

                        klass.deleteList(list.getId(), new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                closeSwipedItem(list);
                                ProgressDlg.closeprocess(KRKlassGroupsActivity.this);
                                reloadData();
                            }

                            @Override
                            public void onError(KRException error) {
                                ProgressDlg.closeprocess(KRKlassGroupsActivity.this);
                                MessageDialog.showErrorAlert(KRKlassGroupsActivity.this, error);
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

            @Override
            public void onCreateList() {
                Intent intent = new Intent(KRKlassGroupsActivity.this, KRCreateKlassGroupActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("navigation", "lists");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }

            @Override
            public void onEditList(KRKlassList list) {
                closeSwipedItem(list);

                Intent intent = new Intent(KRKlassGroupsActivity.this, KRCreateKlassGroupActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("listID", list.getId());
                intent.putExtra("navigation", "lists");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

        lstGroups.setAdapter(adapter);
        VerticalMenuLayoutManager linearLayoutManager = new VerticalMenuLayoutManager(this);
        lstGroups.setLayoutManager(linearLayoutManager);


        // instruction
        instructionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        instructionDialog.setContentView(R.layout.dialog_lists_instruction);
        // Shown only in view-groups mode and only until "got it" is pressed; tapping outside
        // cancels the dialog without setting the flag, so it appears again next time.
        if (this.isForViewGroups && !AppPreferenceManager.getInstance(this).getBoolean("isListInstructionsShown", false)) {
            instructionDialog.show();
        }
        Button instructionButton = instructionDialog.findViewById(R.id.button_got_it);
        instructionDialog.setCanceledOnTouchOutside(true);
        instructionButton.setOnClickListener(view -> {
            instructionDialog.cancel();
            AppPreferenceManager.getInstance(KRKlassGroupsActivity.this)
                    .setBoolean("isListInstructionsShown", true);
        });

        // First fill of the adapter; reloadData returns early while adapter is null, so this call
        // has to come after the adapter is created.
        reloadData();
    }


    /**
     * Closes the swipe row that shows this list. The row's child index is its position in data
     * plus one, e.g. the list at index 2 is child 3. Lists not in data, and positions with no
     * attached child, are skipped.
     */
    private void closeSwipedItem(KRKlassList list) {
        if (data.indexOf(list) == -1)
            return;
        SwipeLayout swipeLayout = (SwipeLayout) lstGroups.getChildAt(data.indexOf(list) + 1);
        if (swipeLayout != null) {
            swipeLayout.close(true);
        }
    }

    /**
     * Builds a fresh list from the class's lists, sorted by name while ignoring case (e.g.
     * "algebra" before "Biology"), and hands it to the adapter.
     */
    private void reloadData() {
        if (adapter == null)
            return;
        data = new ArrayList<>();
        data.addAll(this.klass.getLists().values());

        //add sort
        Collections.sort(data, new Comparator<KRKlassList>() {
            @Override
            public int compare(KRKlassList lhs, KRKlassList rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        adapter.setData(data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing until startup has built the adapter; after that, each return to this
        // screen, e.g. from the create or edit screen, reloads the lists and rebuilds data.
        if (this.klass != null && this.adapter != null) {
            this.klass.loadLists(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    reloadData();
                }
            });
        }
    }
}
