/*
 * Shows one homework post: the klass is resolved from the "klassID" extra, then the post from the
 * "postID" extra, and only then are the views filled. A post missing from the klass's cache is
 * loaded from the server, and initUI runs only from that callback. initUI binds the title,
 * assignment, due date, owner, attachment list and edit button, then marks the post viewed. An
 * app_connect event, or a post event for this same post, re-runs the whole chain from
 * initVariables.
 */
package co.velvovex.klassroom.activity.filterhomework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.posthomework.KRPostHomeworkActivity;
import co.velvovex.klassroom.adapter.FileAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostHomework;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class KRHomeworkDetailsActivity extends BaseActivity implements KREventListener {
    KRKlass klass;
    KRPost post;


    /**
     * Starts as an empty homework and is replaced by post.getHomework() in _initAfter before
     * initUI reads its title, assignment and due date.
     */
    KRPostHomework homework = new KRPostHomework();
    TextView title;
    TextView owner;
    TextView lblDescription;
    TextView dateTime;
    TextView month;
    TextView day;
    Button btnEdit;
    RecyclerView listDocuments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_details);
        initVariables();
    }

    /**
     * Also called again from onKREvent, so each run looks up the views and re-resolves the klass
     * and post before the screen is redrawn.
     */
    private void initVariables() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        title = findViewById(R.id.lblTitle);
        owner = findViewById(R.id.txtOwner);
        lblDescription = findViewById(R.id.txtDescription);
        dateTime = findViewById(R.id.txtDate);
        month = findViewById(R.id.txtMonth);
        day = findViewById(R.id.txtDay);
        btnEdit = findViewById(R.id.btnEdit);
        listDocuments = findViewById(R.id.listDocuments);

        // Looks in the client's klass cache first. On a miss, it reloads all klasses and looks the
        // id up again, so _initAfter runs once, and only when the klass is found.
        String klassID = getIntent().getStringExtra("klassID");

        klass = KRClient.getInstance().getKlasses().get(klassID);
        if(klass == null){
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(klassID);
                    if(klass != null){
                        _initAfter();
                    }
                }
            });
        }else{
            _initAfter();
        }

    }
    /**
     * Needs klass to be non-null, which both callers in initVariables check. The post comes from
     * the klass's post map first, and is loaded by id only on a miss.
     */
    private void _initAfter(){
        String postID = getIntent().getStringExtra("postID");
        post = klass.getPosts().get(postID);

        if(post == null){
            klass.loadPost(getIntent().getStringExtra("postID"), new KRApiHandler<KRPost>() {
                @Override
                public void onSuccess(KRPost post) {
                    KRHomeworkDetailsActivity.this.post = post;
                    // The homework is taken from the freshly loaded post, so initUI never sees the
                    // empty default.
                    KRHomeworkDetailsActivity.this.homework = KRHomeworkDetailsActivity.this.post.getHomework();
                    initUI();
                }
            });
        }else{
            this.homework = post.getHomework();
            initUI();

        }
    }
    private void initUI(){
        navigationHeaderView.lblTitle.setText(R.string.str_title_homework);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRHomeworkDetailsActivity.this.onBack();
            }
        });

        //init Document
        listDocuments.setLayoutManager(new VerticalMenuLayoutManager(this));
        // The attachment map's values are copied into a new list, so rows follow that map's
        // iteration order.
        FileAdapter fileAdapter = new FileAdapter(this, new ArrayList<KRAttachment>(post.getAttachments().values()), post);
        listDocuments.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();


        title.setText(homework.getDefaultTitle());
        lblDescription.setText(homework.getAssignment());
        dateTime.setText(DateUtil.convertDateToShortPrettyString(this, homework.getDueDate()));
        owner.setText(getString(R.string.str_label_classowner,post.getUser().getName()));

        // Month and day come from the same due date with the default locale: a due date on the 5th
        // of March gives "Mar" and "05".
        SimpleDateFormat formatMonth = new SimpleDateFormat("MMM");
        month.setText(formatMonth.format(homework.getDueDate()));
        SimpleDateFormat formatDay = new SimpleDateFormat("dd");
        day.setText(formatDay.format(homework.getDueDate()));

        // GONE rather than INVISIBLE, so the button takes no space for users who cannot edit.
        btnEdit.setVisibility(post.canEdit() ? View.VISIBLE : View.GONE);

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editMode plus both ids tell the homework editor to open this existing post
                // rather than a new one.
                Intent i= new Intent(KRHomeworkDetailsActivity.this, KRPostHomeworkActivity.class);
                i.putExtra("editMode", true);
                i.putExtra("postID", post.getId());
                i.putExtra("klassID", post.getKlassID());
                startActivity(i);
                overridePendingTransition(R.anim.slide_up_enter,R.anim.noanim);
            }
        });

        // Marks the post viewed only once; the null handler means the result is not awaited.
        if(!post.isViewed()){
            post.view(null);
        }
    }

    /**
     * Closes with the slide-down animation that mirrors the slide-up used when the edit screen
     * opens.
     */
    private void onBack(){
        ((BaseActivity)KRHomeworkDetailsActivity.this).finish();
        ((BaseActivity)KRHomeworkDetailsActivity.this).overridePendingTransition(R.anim.noanim,R.anim.slide_up_leave);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
        if(event == KREvent.app_connect){
            // A reconnect rebuilds everything, because cached klass or post data may have changed
            // while offline.
            initVariables();
        }
        else if(event == KREvent.post ){
            // Reloads only for the post on screen (ids compared case-insensitively), and only
            // after a post has been resolved.
            if(post != null && ((KRPost) data.get("post")).getId().equalsIgnoreCase(post.getId())){
                initVariables();
            }
        }
    }
}
