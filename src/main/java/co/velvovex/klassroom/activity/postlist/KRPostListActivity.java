/*
 * Lets the user edit a checklist made of a title and up to 20 item strings. The checklist comes
 * either serialized in the "list" extra or from an existing post found by its klass and post IDs.
 * onCreate loads the checklist, builds the views, copies the checklist into the adapter and title
 * field, then runs checkValid so Save starts in the right state. While editing, the adapter's list
 * is the working copy, and the checklist's title and items are set only in save. Without a post,
 * save returns the serialized checklist as the activity result; with a post, it asks about a
 * reminder, sends the post, and closes when the send succeeds.
 */
package co.velvovex.klassroom.activity.postlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRPostListAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostChecklist;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.SimpleItemTouchHelperCallback;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;

public class KRPostListActivity extends BaseActivity {

    private LinearLayout viewAddItem;
    private KRPostListAdapter adpItem;
    private RecyclerView listItems;
    private Button btnSave;

    private EditText edtTitle;

    /**
     * An empty checklist is the default when neither the "list" extra nor the klass and post IDs
     * supply one.
     */
    private KRPostChecklist checklist = new KRPostChecklist();

    /**
     * Set only when both the klassID and postID extras are present; save uses it to choose between
     * sending the post and returning a result.
     */
    private KRPost post;
    boolean editMode = false;

    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);

        initVariable();
        initUI();
        updateUI();
        checkValid();
    }

    public void initVariable() {
        // Parsed with AppUtil.unserializeObject, the counterpart of the serializeObject call save
        // uses to build its result.
        if (getIntent().hasExtra("list"))
            checklist = AppUtil.unserializeObject(getIntent().getStringExtra("list"), KRPostChecklist.class);
        // When both IDs are present, the post's checklist replaces any "list" extra. This path
        // expects the klass and the post to already be in KRClient's cached maps.
        if (getIntent().hasExtra("klassID") && getIntent().hasExtra("postID")) {
            KRClient client = KRClient.getInstance();
            String strKlassID = getIntent().getStringExtra("klassID");
            KRKlass klass = client.getKlasses().get(strKlassID);
            KRPost mPost = klass.getPosts().get(getIntent().getStringExtra("postID"));
            post = mPost;
            checklist = mPost.getChecklist();
        }

        // editMode only picks the header title; save chooses its path from post, not from this
        // flag.
        editMode = getIntent().getBooleanExtra("editMode", false);
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        if (editMode) {
            navigationHeaderView.lblTitle.setText(R.string.edit_list);
        } else {
            navigationHeaderView.lblTitle.setText(R.string.new_list);
        }
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });
        navigationHeaderView.enableCloseButton();

        viewAddItem = (LinearLayout) findViewById(R.id.viewAddItem);
        btnSave = (Button) findViewById(R.id.btnSave);
        edtTitle = (EditText) findViewById(R.id.edtTitle);

        // The adapter starts empty and updateUI fills it. onUpdate re-runs checkValid whenever the
        // adapter reports a change to its rows.
        adpItem = new KRPostListAdapter(this, new ArrayList<String>(), true);
        adpItem.setOnClickListener(new KRPostListAdapter.OnClickListener() {
            @Override
            public void onUpdate() {
                checkValid();
            }
        });

        listItems = (RecyclerView) findViewById(R.id.listItems);
        listItems.setAdapter(adpItem);
        listItems.setNestedScrollingEnabled(false);
        VerticalMenuLayoutManager mMenuLayoutManager = new VerticalMenuLayoutManager(this);
        mMenuLayoutManager.isAutoMeasureEnabled();
        listItems.setLayoutManager(mMenuLayoutManager);
        listItems.setSoundEffectsEnabled(false);

        viewAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });
        // Only onTextChanged is used, so Save is re-evaluated on every edit of the title.
        edtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Enables drag-to-reorder of checklist items
        ItemTouchHelper.Callback mCallback = new SimpleItemTouchHelperCallback(adpItem);
        mItemTouchHelper = new ItemTouchHelper(mCallback);
        mItemTouchHelper.attachToRecyclerView(listItems);
    }

    private void updateUI() {
        // The items are copied into a new list, so row edits in the adapter do not change the
        // checklist's own list before save replaces it.
        ArrayList<String> lstItems = new ArrayList<>();
        for (String item : checklist.getItems()) {
            lstItems.add(item);
        }
        edtTitle.setText(checklist.getTitle());
        adpItem.setItems(lstItems);
        adpItem.reload();
    }

    public void addItem() {

        // The limit is 20 rows, and the same 20 is passed into the alert text. For example, with
        // 20 rows a tap shows the alert and adds nothing.
        if (adpItem.getItemCount() >= 20) {
            MessageDialog.showAlertMsg(KRPostListActivity.this, getString(R.string.app_name), getString(R.string.str_dialog_content_maxitems, 20));
        } else {
            ArrayList<String> lstItems = adpItem.getItems();

            // The new row is blank, so the next checkValid run keeps Save disabled until the row
            // is filled in.
            lstItems.add("");
            adpItem.setItems(lstItems);
            adpItem.reload();
        }
    }

    /**
     * Save is enabled only when there is at least one row, no row is null or empty, and the
     * trimmed title is non-empty. Otherwise it is disabled and gray. Rows are not trimmed here, so
     * a row of spaces passes while a title of spaces does not.
     */
    public void checkValid() {
        boolean blnError = false;
        for (String item : adpItem.getItems()) {
            if (TextUtil.isNullOrEmpty(item)) {
                blnError = true;
                break;
            }
        }

        if (adpItem.getItemCount() == 0 || blnError == true) {
            btnSave.setEnabled(false);
            btnSave.setTextColor(Color.GRAY);
        } else {
            if (edtTitle.getText().toString().trim().isEmpty()) {
                btnSave.setEnabled(false);
                btnSave.setTextColor(Color.GRAY);
            } else {
                btnSave.setEnabled(true);
                btnSave.setTextColor(Color.WHITE);
            }
        }
    }

    public void save() {
        // The title is trimmed here as well as in checkValid.
        checklist.setTitle(edtTitle.getText().toString().trim());

        // Blank rows are dropped before storing. For example, rows ["Milk", "", "Eggs"] are saved
        // as ["Milk", "Eggs"].
        ArrayList<String> lstItems = new ArrayList<>();
        for (String item : adpItem.getItems()) {
            if (!TextUtil.isNullOrEmpty(item))
                lstItems.add(item);
        }

        checklist.setItems(lstItems);
        // For an existing post, the user is asked whether to set a reminder: Yes calls
        // _finish(true) and No calls _finish(false). Either answer sends the post.
        if (post != null) {
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.remind_update_post), R.string.str_label_yes, R.string.str_label_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    _finish(true);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    _finish(false);
                }
            });

        } else {
            // Without a post, the caller gets the checklist back serialized under the same "list"
            // key that initVariable reads.
            Intent intent = new Intent();
            intent.putExtra("list", AppUtil.serializeObject(checklist));
            setResult(RESULT_OK, intent);
            goBack();
        }
    }

    /**
     * A true argument marks the post's remind type as checklist, and false clears it, before the
     * edited checklist is attached and sent. Save is disabled while the request runs so it cannot
     * be sent twice. An error turns Save back on and shows the exception message.
     */
    public void _finish(boolean remindyn) {
        if (remindyn) {
            post.setRemindType(KRPostType.checklist);
        } else
            post.setRemindType(null);
        post.setChecklist(checklist);
        btnSave.setEnabled(false);
        post.send(null, new KRApiHandler() {
            @Override
            public void onSuccess() {

                ProgressDlg.closeprocess(KRPostListActivity.this);
                goBack();
            }

            @Override
            public void onError(KRException ex) {
                ProgressDlg.closeprocess(KRPostListActivity.this);
                btnSave.setEnabled(true);
                MessageDialog.showAlertMsg(KRPostListActivity.this, getString(R.string.str_title_error), ex.getMessage());
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }
        });
    }

    /**
     * Closes with a slide-up exit animation. The back button, the result path of save and a
     * successful send all finish this way.
     */
    private void goBack() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
