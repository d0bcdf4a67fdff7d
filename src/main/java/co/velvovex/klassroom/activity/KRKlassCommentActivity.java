/*
 * Shows a post's comments in a list, with an input box for sending new ones, and keeps the list in
 * step with live events. Both onCreate and onNewIntent read the klassID and postID extras. The
 * klass is taken from the client cache, fetched if missing, and the post is then loaded from the
 * klass, so initVariable and initUI run only after both exist. initUI rebuilds the adapter on
 * every call, unregistering the previous one from KlassroomManager, but adds the layout and scroll
 * listeners only on the first call. onKREvent refreshes the list for events about this post or
 * klass, closes the screen when the post is deleted, and reloads after reconnecting.
 */
package co.velvovex.klassroom.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRCommentAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.edit_text.KRCommentEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class KRKlassCommentActivity extends BaseActivity implements KREventListener {

    public KRKlass klass;
    public KRPost post;
    private KRCommentAdapter commentAdapter;
    private KRCommentEditText edtCommentEdit;

    private RecyclerView listContainer;
    private NestedScrollView scScroll;
    /**
     * Running total of vertical scroll, added to only while the tracked scroll state is dragging
     * or settling; the layout-change handler reads it.
     */
    private AtomicInteger verticalScrollOffset = new AtomicInteger(0);


    /**
     * Makes the first shrink of the list jump to the last comment; later shrinks scroll by the
     * amount lost instead.
     */
    private boolean isOpenFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_klass_comment);

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        edtCommentEdit = findViewById(R.id.edtCommentEdit);
        listContainer = findViewById(R.id.comment_listComments);

        navigationHeaderView.lblTitle.setText(R.string.str_label_comment_title);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRKlassCommentActivity.this.onBack();
            }
        });

        loadKlass();
    }

    /**
     * If the klass is still missing after the fetch, the screen closes rather than initialising
     * without it.
     */
    private void loadKlass() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if ( this.klass == null ){
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRKlassCommentActivity.this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (KRKlassCommentActivity.this.klass == null) {
                        KRKlassCommentActivity.this.onBack();
                        return;
                    }
                    _initAfter();
                }
            });

        } else
            _initAfter();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first so that loadKlass and _initAfter read its klass and post
        // ids, and initUI then builds a fresh adapter for that post.
        setIntent(intent);
        loadKlass();
    }

    private void _initAfter() {

        final String idPost = getIntent().getStringExtra("postID");
        this.post = klass.getPosts().get(idPost);
        // A post missing from the klass cache is loaded from the klass. If that fails, an error
        // dialog is shown and dismissing it closes the screen.
        if (this.post == null) {
            klass.loadPost(getIntent().getStringExtra("postID"), new KRApiHandler<KRPost>() {
                @Override
                public void onSuccess(KRPost krPost) {
                    KRKlassCommentActivity.this.post = krPost;
                    initVariable();
                    initUI();
                }

                @Override
                public void onError(KRException ex) {
                    MessageDialog.showAlertMsg(KRKlassCommentActivity.this,
                            getString(R.string.str_title_error),
                            ex.getLocalizedMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    KRKlassCommentActivity.this.onBack();
                                }
                            });
                }
            });
        } else {
            initVariable();
            initUI();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only the current adapter; earlier ones are removed when initUI replaces
        // them.
        KlassroomManager.getInstance().removeEventListener(commentAdapter);
    }

    public void initVariable() {
        // Comments are reset before the adapter is built, so the list starts from what the adapter
        // loads.
        post.resetComments();

        //Check viewed
        if (!post.isViewed() && post.getVideos().size() == 0 && post.getAudios().size() == 0 && post.getDocuments().size() == 0
                && !post.isRequireSignature()) {
            post.view(null);
        }
    }

    private void initUI() {
        edtCommentEdit.onSendButtonClickListened(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

        //scroll View
        listContainer.setNestedScrollingEnabled(false);

        listContainer.setLayoutManager(new VerticalMenuLayoutManager(KRKlassCommentActivity.this));

        // Tracks whether this is the first setup, so that listeners on the reused RecyclerView are
        // added once even when onNewIntent rebuilds the adapter.
        final boolean isFirstInit = commentAdapter == null;
        if (!isFirstInit)
            KlassroomManager.getInstance().removeEventListener(commentAdapter);
        commentAdapter = new KRCommentAdapter(KRKlassCommentActivity.this, post, listContainer);
        commentAdapter.setOnEditModeListener(new KRCommentAdapter.OnEditModeListener() {
            @Override
            public void onEditModeChanged(String postID, String commentID, boolean isEditMode) {
                edtCommentEdit.setIsEditMode(postID, commentID, isEditMode);
            }
        });
        listContainer.setAdapter(commentAdapter);
        commentAdapter.updateItems();
        commentAdapter.loadMore();

        if (isFirstInit)
        listContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int l, int t, int r, int bottom, int oldl, int oldt, int oldr, int oldb) {
                // A positive change means the list's bottom edge moved up, e.g. from 1800 to 1200
                // gives 600; layouts that grow or keep the same size are ignored.
                final int change = (oldb - bottom);
                if (change > 0)
                    listContainer.post(() -> {
                        if (change <= 0 && verticalScrollOffset.get() < change)
                            listContainer.scrollBy(0, verticalScrollOffset.get());
                        else {
                            // Posted to run after the layout pass. The first shrink scrolls to the
                            // last item; later ones scroll down by change so the same comments
                            // stay in view above the shrunken area.
                            if (isOpenFirstTime) {
                                isOpenFirstTime = false;
                                listContainer.scrollToPosition(commentAdapter.getItemCount() - 1);
                            } else
                                listContainer.scrollBy(0, change);
                        }
                    });
            }
        });
        if (isFirstInit)
        listContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Follows idle, then dragging, then settling, then idle through compare-and-set steps,
            // so a state only advances from the one expected before it.
            AtomicInteger state=new  AtomicInteger(RecyclerView.SCROLL_STATE_IDLE);
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                state.compareAndSet(RecyclerView.SCROLL_STATE_IDLE,newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if(!state.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING,newState))
                            state.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING,newState);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        state.compareAndSet(RecyclerView.SCROLL_STATE_IDLE,newState);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        state.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING,newState);
                        break;
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(state.get()!=RecyclerView.SCROLL_STATE_IDLE)
                    verticalScrollOffset.getAndAdd(dy);
            }
        });
        if (!klass.getMember().canComment())
            edtCommentEdit.setCommentDisabled(true);

    }

    /**
     * Every touch event, whatever its action, passes its coordinates to the adapter after normal
     * dispatch; before the adapter exists nothing is passed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result=super.dispatchTouchEvent(event);
        int x=(int ) event.getX();
        int y=(int) event.getY();
        if(commentAdapter!=null)
           commentAdapter.removeReactions(x,y);
        return result;
    }

    @Override
    public void onKREvent(KREvent eventType, HashMap<String, Object> data) {
        super.onKREvent(eventType, data);
        // Events that arrive before the klass is resolved are ignored.
        if (klass == null)
            return;
        // Events that carry a postID refresh the list only when they match this post, compared
        // case-insensitively; a missing postID never matches. A post_reaction event that carries
        // both a postID and a post can refresh twice.
        if (eventType == KREvent.post_viewed || eventType == KREvent.post_comment || eventType == KREvent.post_comment_deleted || eventType == KREvent.post_reaction) {
            String postID = (String) data.get("postID");
            if (post != null && post.getId().equalsIgnoreCase(postID) && commentAdapter != null ) {
                commentAdapter.updateItems();
            }
        }
        if(eventType == KREvent.post_reaction){
            KRPost post = (KRPost) data.get("post");
            if (post != null && this.post != null && this.post.getId().equalsIgnoreCase(post.getId()) && commentAdapter != null ) {
                commentAdapter.updateItems();
            }
        }
        // A post event refreshes the list when the post belongs to this klass, whichever post it
        // is.
        if (eventType == KREvent.post) {
            KRPost post = (KRPost) data.get("post");
            if (post != null) {
                if (post.getKlassID() != null && post.getKlassID().equalsIgnoreCase(klass.getId()) && commentAdapter != null)
                    commentAdapter.updateItems();
            }
        }
        if (eventType == KREvent.post_deleted) {
            String postID = (String) data.get("postID");
            if (post != null && post.getId().equalsIgnoreCase(postID)) {
                MessageDialog.showAlertMsg(KRKlassCommentActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.str_dialog_content_post_deleted), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                KRKlassCommentActivity.this.onBack();
                            }
                        });
            }
        } else if (eventType == KREvent.app_connect) {
            if (commentAdapter != null) {
                commentAdapter.refDate = new Date();
                commentAdapter.loadMore();
            }
        }
    }

    private void onBack() {
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    private void sendComment() {
        // The input is marked as not sent before the request; success marks it sent, refreshes the
        // list and hides the keyboard, and failure re-enables the send button and shows the error.
        edtCommentEdit.setTextSent(false);

        post.addComment(edtCommentEdit.getText(), new KRApiHandler() {
            @Override
            public void onSuccess() {
                edtCommentEdit.setTextSent(true);
                commentAdapter.updateItems();
                KeyboardUtil.hideKeyboard(KRKlassCommentActivity.this);
                // The scroll is posted so it runs after the updated items are laid out; otherwise
                // the last position might not exist yet.
                listContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        listContainer.scrollToPosition(commentAdapter.getItemCount()-1);
                    }
                });
            }

            @Override
            public void onError(KRException ex) {
                edtCommentEdit.setSendButtonActive(true);
                MessageDialog.showErrorAlert(KRKlassCommentActivity.this, ex);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public KRKlass getKlass() {
        return this.klass;
    }

    public KRPost getPost() {
        return this.post;
    }


}
