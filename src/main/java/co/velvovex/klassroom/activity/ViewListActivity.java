/*
 * Shows which members or students have viewed, replied to or signed one class post, split into
 * "on" and "off" lists, and lets the user send a reminder. Setup runs in stages: onCreate binds
 * the views, the class is taken from the KRClient cache or fetched, the post is taken from that
 * class or loaded, and only then does initUI build the adapter and listeners. The flags isView and
 * isByMember are shared state: each segment click sets one flag, redraws the tabs through
 * updateSegment and passes both flags to the adapter. loadItems then fetches view and reply data
 * in the background and refreshes the adapter and the counts.
 */
package co.velvovex.klassroom.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.ViewsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Screen listing who has or has not acted on a post, grouped by member or by student.
 */
public class ViewListActivity extends BaseActivity {

    private TextView btnViewed, btnUnViewed;
    private TextView    btnByMember, btnByStudent;
    private FrameLayout lineByMember, lineByStudent;

    /**
     * True shows lists grouped by member; false groups them by student. It picks which pair of
     * adapter lists supplies the counts in updateSegment.
     */
    private boolean isByMember = true;
    /**
     * True selects the "on" segment (viewed, replied or signed); false selects the "off" segment.
     */
    private boolean isView = true;

    private RecyclerView    lstMember;
    private ViewsAdapter    viewsAdapter;

    private TextView        btnRemind;

    /**
     * Resolved from the "klassID" intent extra before any post lookup can happen.
     */
    KRKlass klass;
    private KRPost          post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_list);
        initVariable();
    }
    /**
     * Binds the views and then resolves the class. Everything that needs the post is deferred to
     * _initAfter, which runs either at once or from the fetch callback.
     */
    public void initVariable(){

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        btnViewed           = findViewById(R.id.memberList_btnViewed);
        btnUnViewed         = findViewById(R.id.memberList_btnNotViewed);
        btnByMember         = findViewById(R.id.memberList_btnByMember);
        btnByStudent        = findViewById(R.id.memberList_btnByStudent);
        lineByMember        = findViewById(R.id.memberList_lineByMember);
        lineByStudent       = findViewById(R.id.memberList_lineByStudent);
        lstMember           = findViewById(R.id.lst_memberlist_list);
        lstMember.setLayoutManager(new VerticalMenuLayoutManager(this));

        btnRemind = findViewById(R.id.viewList_btnRemind);

        // On a cache miss, all classes are fetched and the lookup is retried in onSuccess. On a
        // hit, setup continues synchronously.
        String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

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
     * Requires klass to be set. It follows the same cache-then-load pattern for the post, so
     * initUI only runs once post holds a value.
     */
    private void _initAfter () {
        String strPostID = getIntent().getStringExtra("postID");
        post = klass.getPosts().get(strPostID);

        if (post == null) {
            klass.loadPost(getIntent().getStringExtra("postID"), new KRApiHandler<KRPost>() {
                @Override
                public void onSuccess(KRPost krPost) {
                    post = krPost;
                    initUI();
                }
            });
        } else {
            initUI();
        }
    }


    /**
     * Requires post to be set. The adapter and the segment labels read post's signature and reply
     * flags, so this must run after _initAfter has resolved it.
     */
    public void initUI(){


        navigationHeaderView.lblTitle.setText(null);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                ViewListActivity.this.finish();
                overridePendingTransition(R.anim.noanim,R.anim.slide_up_leave);
            }
        });

        // The adapter starts with an empty date map and the current flags. Its views and replies
        // are filled in later by loadItems.
        viewsAdapter = new ViewsAdapter(ViewListActivity.this, post, new HashMap<String, Date>(), isView, isByMember);
        lstMember.setAdapter(viewsAdapter);


        btnViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isView = true;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);
            }
        });
        btnUnViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isView = false;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);
            }
        });

        btnByMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isByMember = true;
                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);
            }
        });

        // Asks for confirmation, then calls post.remind behind a progress dialog.
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (post.isRequireReply() == true) {

                } else if (post.isRequireSignature() == true) {

                } else {

                }

                // The dialog text uses the signature wording only when the post requires a
                // signature. Every other post, including reply posts, gets the view wording.
                MessageDialog.showAlertMsg(ViewListActivity.this, getString(R.string.str_dialog_title_remind), getString(post.isRequireSignature() ? R.string.str_dialog_content_remind_sign : R.string.str_dialog_content_remind_view), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The progress dialog is closed in both onSuccess and onError, so it
                        // cannot stay open after the call returns. Only a failure produces a
                        // second dialog, showing the error's localized message.
                        ProgressDlg.showProcess(ViewListActivity.this, getString(R.string.str_progress_remind));
                        post.remind(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(ViewListActivity.this);
                            }

                            @Override
                            public void onError(KRException err) {
                                ProgressDlg.closeprocess(ViewListActivity.this);
                                MessageDialog.showAlertMsg(ViewListActivity.this, getString(R.string.str_title_error), err.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                            }
                        });
                    }
                }, null);
            }
        });

        btnByStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isByMember = false;

                updateSegment();
                viewsAdapter.updateItems(isView, isByMember);
            }
        });

        // Signature is checked before reply, so a post requiring both gets the sign label.
        // updateSegment uses the same order, which keeps the button and the tabs consistent.
        if (post.isRequireSignature() == true) {
            btnRemind.setText(getString(R.string.str_btn_remind_sign));
        } else if (post.isRequireReply() == true) {
            btnRemind.setText(getString(R.string.str_btn_remind_reply));
        } else {
            btnRemind.setText(getString(R.string.str_btn_remind_view));
        }

        // Draws the tabs with the adapter's current list sizes before the network data arrives.
        // loadItems redraws them once the data is in.
        updateSegment();
        loadItems();
    }

    /**
     * Redraws both segment controls from isByMember and isView. The label text is chosen by post
     * type, in the order signature, then reply, then view, and the counts are the sizes of the
     * adapter's matching on/off lists.
     */
    public void updateSegment(){

        lineByMember.setVisibility(isByMember ? View.VISIBLE : View.INVISIBLE);
        lineByStudent.setVisibility(isByMember ? View.INVISIBLE : View.VISIBLE);

        btnByMember.setTextColor(ContextCompat.getColor(this, isByMember ? R.color.colorPrimary : R.color.colorDarkGray));
        btnByStudent.setTextColor(ContextCompat.getColor(this, isByMember ? R.color.colorDarkGray : R.color.colorPrimary));

        // The left button is the "on" segment. Its checked background shows when isView is true,
        // and the right button shows the opposite state.
        btnViewed.setBackgroundResource(isView ? R.drawable.background_segment_left_checked : R.drawable.background_segment_left_unchecked);
        btnUnViewed.setBackgroundResource(isView? R.drawable.background_segment_right_unchecked : R.drawable.background_segment_right_checked);

        btnViewed.setTextColor(ContextCompat.getColor(this,isView? R.color.colorPrimary : R.color.white));
        btnUnViewed.setTextColor(ContextCompat.getColor(this,isView? R.color.white : R.color.colorPrimary));

        // Example: for a signature post with isByMember false and three entries in
        // dataByStudentOn, the left button gets str_label_signed formatted with 3, and the right
        // button gets the size of dataByStudentOff.
        if (this.post.isRequireSignature() == true) {
            if (isByMember == true) {
                btnViewed.setText(getString(R.string.str_label_signed,  viewsAdapter.dataByMemberOn.size()));
                btnUnViewed.setText(getString(R.string.str_label_unsigned, viewsAdapter.dataByMemberOff.size()));
            } else {
                btnViewed.setText(getString(R.string.str_label_signed, viewsAdapter.dataByStudentOn.size()));
                btnUnViewed.setText(getString(R.string.str_label_unsigned, viewsAdapter.dataByStudentOff.size()));
            }
        } else if (this.post.isRequireReply() == true) {
            if (isByMember == true) {
                btnViewed.setText(getString(R.string.str_label_replied,  viewsAdapter.dataByMemberOn.size()));
                btnUnViewed.setText(getString(R.string.str_label_unreplied, viewsAdapter.dataByMemberOff.size()));
            } else {
                btnViewed.setText(getString(R.string.str_label_replied, viewsAdapter.dataByStudentOn.size()));
                btnUnViewed.setText(getString(R.string.str_label_unreplied, viewsAdapter.dataByStudentOff.size()));
            }
        }
        else {

            if (isByMember == true) {
                btnViewed.setText(getString(R.string.str_label_viewed,  viewsAdapter.dataByMemberOn.size()));
                btnUnViewed.setText(getString(R.string.str_label_unviewed, viewsAdapter.dataByMemberOff.size()));
            } else {
                btnViewed.setText(getString(R.string.str_label_viewed, viewsAdapter.dataByStudentOn.size()));
                btnUnViewed.setText(getString(R.string.str_label_unviewed, viewsAdapter.dataByStudentOff.size()));
            }
        }
    }

    /**
     * Requests the view and reply data for the post. The result is handled only in onSuccess, so
     * the lists keep their initial contents if the request does not succeed.
     */
    public void loadItems(){
        // update views info
        this.post.getViews(new KRApiHandler<ArrayList<Object>>() {
            @Override
            public void onSuccess(ArrayList<Object> list) {
                // The result list is read by position: index 0 holds the views map and index 1
                // holds the replies map. Both are stored as raw HashMaps.
                HashMap viewsData = (HashMap)list.get(0);
                HashMap repliesData = (HashMap)list.get(1);
                viewsAdapter.views = viewsData;
                viewsAdapter.replies = repliesData;
                // The adapter is rebuilt before updateSegment, so the counts read the newly
                // computed list sizes. Reversing these two calls would show the previous counts.
                viewsAdapter.updateItems(isView, isByMember);
                updateSegment();
            }
        });
    }
}
