/*
 * Shows a klasswork's comment thread and lets the user post new comments. onCreateView inflates
 * the layout and resolves the klass from the KRClient cache by the klassID argument, fetching the
 * klass list first when the klass is absent. Only once the klass is known are the views bound and
 * the klasswork named by the klassworkID argument loaded. Each successful load stores the
 * klasswork and calls updateUI, which builds the comment adapter with its scroll and expand
 * listeners once and refreshes the items on every call. Klassroom events later refresh the list,
 * and an app_connect event reloads the klasswork without a progress dialog.
 */
package co.velvovex.klassroom.fragment.klasswork_details;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRCommentAdapter;
import co.velvovex.klassroom.adapter.KRKlassworkCommentAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.views.containers.KRExpandableContainerView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRCommentEditText;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment that present to users instructions page in klasswork details area
 */
public class KRKlassworkInstructionsFragment extends BaseFragment implements KREventListener {

    /**
     * Its background switches between white and krBackBackground as the comment section expands or
     * collapses.
     */
    private RelativeLayout rlContainer;
    private RecyclerView rvComments;
    private KRKlassworkCommentAdapter commentAdapter;
    private KRKlass klass;
    private KRKlasswork klasswork;
    private KRCommentEditText krEdtComment;
    private NestedScrollView scrollView;

    /**
     * Running sum of vertical scroll deltas recorded while the list is not idle; nothing in this
     * class resets it.
     */
    private AtomicInteger verticalScrollOffset = new AtomicInteger(0);
    /**
     * Cleared on the first layout shrink, so only that first shrink jumps to the last comment;
     * later shrinks scroll by the shrink amount.
     */
    private boolean isOpenFirstTime = true;

    /**
     * Called when the fragment has created view
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState previous stored values
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_klasswork_instructions, null);

        initVariable(view);

        return view;
    }

    /**
     * Function that initialize all needed variables for view
     */
    public void initVariable(View view) {

        // getting extra's from bundle
        String strKlassID = getArguments().getString("klassID");

        // getting class by ID
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        // On a cache miss, getKlasses is asked to fetch, and the view is bound only if the klass
        // appears after that fetch; otherwise the inflated layout stays unbound. The early return
        // keeps _initAfter from running with a null klass.
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        return;
                    }
                    _initAfter(view);
                }
            });

            return;
        }

        _initAfter(view);
    }

    /**
     * Function that inflates view after everything is set
     *
     * @param view view root
     */
    public void _initAfter(View view) {
        initUI(view);
    }

    /**
     * Function that initialize and link all UI views
     */
    public void initUI(View view) {
        rvComments = (RecyclerView) view.findViewById(R.id.rvComments);
        rlContainer = (RelativeLayout) view.findViewById(R.id.rlContainer);
        krEdtComment = (KRCommentEditText) view.findViewById(R.id.krEdtComment);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

        // Views are bound before loading because the success callback calls updateUI, which uses
        // rvComments and krEdtComment.
        loadKlasswork(true);
    }

    /**
     * Function that loads target klasswork
     * and based on value of showProgress, we should show loader or not
     *
     * @param showProgress should show loader's
     */
    public void loadKlasswork(boolean showProgress) {

        // getting klasswork by ID
        String strKlassworkID = getArguments().getString("klassworkID");
        // showProgress governs both showing and closing the progress dialog, so a call with false never
        // shows or closes it. Reconnect reloads pass false.
        if (showProgress) {
            ProgressDlg.showProcess(getContext(), null);
        }
        // klass is set by this point, since loadKlasswork is first reached from _initAfter and
        // onKREvent returns early while klass is null.
        klass.loadKlasswork(strKlassworkID, new KRApiHandler<KRKlasswork>() {
            @Override
            public void onSuccess(KRKlasswork object) {
                if (showProgress) {
                    ProgressDlg.closeprocess(getContext());
                }
                // updateUI rebuilds the adapter only when none is attached, so an existing adapter
                // keeps the klasswork object it was created with.
                klasswork = object;
                updateUI();
            }

            @Override
            public void onError(KRException error) {
                // On error the progress dialog stays until the user dismisses the alert; the click
                // then closes it and fires KRAppEvent.close through KlassroomManager.
                MessageDialog.showErrorAlert(getContext(), error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (showProgress) {
                            ProgressDlg.closeprocess(getContext());
                        }

                        // closing view
                        KlassroomManager.getInstance().triggerEvent(KRAppEvent.close);
                    }
                });
            }
        });
    }

    /**
     * Function that validates and updates UI elements with new data
     */
    public void updateUI() {
        // The layout manager is set once, so refreshes triggered by events keep the scroll state.
        if (rvComments.getLayoutManager() == null) {
            rvComments.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        }

        // The adapter and every listener below are created together only when no adapter exists or
        // none is attached, so repeated updateUI calls do not stack duplicate listeners; loadMore
        // is called once on each new adapter.
        if (commentAdapter == null || rvComments.getAdapter() == null) {
            commentAdapter = new KRKlassworkCommentAdapter(getContext(), klasswork, rvComments);
            commentAdapter.setOnEditModeListener(new KRCommentAdapter.OnEditModeListener() {
                @Override
                public void onEditModeChanged(String commentID, String comment, boolean isEditMode) {
                    krEdtComment.setIsEditMode(commentID, comment, isEditMode);
                }
            });
            rvComments.setAdapter(commentAdapter);
            commentAdapter.loadMore();

            rvComments.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // diffY is positive when the list's bottom edge moved up, e.g. oldBottom 1800
                    // and bottom 1100 give 700. Only shrinks are handled, and the scroll is posted
                    // so it runs after the current layout pass.
                    final int diffY = oldBottom - bottom;
                    if (diffY > 0) {
                        rvComments.post(() -> {
                            if (diffY <= 0 && verticalScrollOffset.get() < diffY) {
                                rvComments.scrollBy(0, verticalScrollOffset.get());
                            } else {
                                // The first shrink jumps to the last item (getItemCount() - 1);
                                // every later one scrolls by diffY, e.g. 700 pixels for the
                                // example above.
                                if (isOpenFirstTime) {
                                    isOpenFirstTime = false;
                                    rvComments.scrollToPosition(commentAdapter.getItemCount() - 1);//scroll to bottom only first time
                                } else {
                                    rvComments.scrollBy(0, diffY); // scroll to current position both on and off keyboard
                                }

                            }
                        });
                    }
                }
            });
            // Tracks the gesture state so that onScrolled counts only drag or settle movement.
            rvComments.addOnScrollListener(new RecyclerView.OnScrollListener() {
                /**  scroll states */
                AtomicInteger state = new AtomicInteger(RecyclerView.SCROLL_STATE_IDLE);

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    final AtomicInteger currentState = this.state;
                    // Any new state is first accepted only from IDLE, e.g. IDLE then DRAGGING
                    // stores DRAGGING, which makes the DRAGGING case below a no-op.
                    currentState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE: {
                            // Returning to IDLE resets the stored state from SETTLING or, failing
                            // that, from DRAGGING.
                            if (!currentState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                                currentState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                            }
                            break;
                        }
                        case RecyclerView.SCROLL_STATE_DRAGGING: {
                            currentState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                            break;
                        }
                        case RecyclerView.SCROLL_STATE_SETTLING: {
                            // SETTLING is stored here only after DRAGGING; coming from IDLE it was
                            // already stored by the first compareAndSet.
                            currentState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                            break;
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // While the state is DRAGGING or SETTLING each dy is added, e.g. moves of 30
                    // and 20 raise verticalScrollOffset by 50.
                    if (state.get() != RecyclerView.SCROLL_STATE_IDLE) {
                        verticalScrollOffset.getAndAdd(dy);
                    }
                }
            });
            // Expanding shows the comment input, then after layout scrolls to position 2 and
            // whitens the container; collapsing hides the input and restores krBackBackground at
            // once.
            commentAdapter.setOnCommentsExpandedListener(new KRExpandableContainerView.OnExpandChangeListener() {
                @Override
                public void onExpandChange(boolean expanded) {
                    if (expanded) {
                        krEdtComment.setVisibility(View.VISIBLE);

                        rvComments.post(() -> {
                            rvComments.scrollToPosition(2);
                            rlContainer.setBackgroundColor(getResources().getColor(R.color.white));
                        });
                    } else {
                        krEdtComment.setVisibility(View.GONE);

                        rlContainer.setBackgroundColor(getResources().getColor(R.color.krBackBackground));
                    }
                }
            });
        }
        // Runs on every call, including event-driven refreshes, so the list follows changes
        // without rebuilding the adapter.
        commentAdapter.updateItems();

        // The send listener is reassigned on each update and calls sendComment for whatever
        // klasswork is current.
        krEdtComment.onSendButtonClickListened(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    /**
     * Function that sends new comment
     */
    private void sendComment() {
        // The text is marked unsent before the request and marked sent only on success, after
        // which the list refreshes and, once laid out, scrolls to the newest item.
        krEdtComment.setTextSent(false);

        klasswork.addComment(krEdtComment.getText(), new KRApiHandler() {
            @Override
            public void onSuccess() {
                krEdtComment.setTextSent(true);
                commentAdapter.updateItems();

                rvComments.post(new Runnable() {
                    @Override
                    public void run() {
                        rvComments.scrollToPosition(commentAdapter.getItemCount() - 1);
                    }
                });
            }

            @Override
            public void onError(KRException error) {
                // On failure the text is not marked sent; setSendButtonActive(true) is called and
                // the error is shown.
                krEdtComment.setSendButtonActive(true);

                MessageDialog.showErrorAlert(getContext(), error);
            }
        });
    }

    /**
     * Called when the view is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the comment adapter from KlassroomManager events when the fragment is
        // destroyed.
        KlassroomManager.getInstance().removeEventListener(commentAdapter);
    }

    /**
     * Function that listen all klassroom events
     *
     * @param event     event code
     * @param eventData event data
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> eventData) {
        super.onKREvent(event, eventData);

        // Events arriving before the klass is resolved are dropped; once klass is set the views
        // are bound, because both paths set klass immediately before _initAfter.
        if (klass == null) {
            return;
        }

        // update klasswork
        if (event == KREvent.klasswork || event == KREvent.klasswork_update) {
            KRKlasswork klw = (KRKlasswork) eventData.get("klasswork");
            // Refreshes only for klassworks of this klass, matching IDs case-insensitively; events
            // without a klasswork or klass ID are ignored.
            if (klw != null && klw.getKlassID() != null && klw.getKlassID().equalsIgnoreCase(klass.getId())) {
                updateUI();
            }
        }

        // watch comments changes for klasswork
        if ((event == KREvent.klasswork_comment_deleted || event == KREvent.klasswork_comment) &&
                klasswork != null && klasswork.getId().equalsIgnoreCase((String) eventData.get("klassworkID"))) {
            // Comment events are matched by ID against the loaded klasswork, so they are ignored
            // until the first load succeeds.
            if (commentAdapter != null) {
                commentAdapter.updateItems();
            }
        }

        // refresh klasswork on app connect
        if (event == KREvent.app_connect) {
            // Reloads without showing or closing a progress dialog, then sets the adapter's
            // refDate to the current time and calls loadMore again.
            loadKlasswork(false);
            if (commentAdapter != null) {
                commentAdapter.refDate = new Date();
                commentAdapter.loadMore();
            }
        }
    }
}
