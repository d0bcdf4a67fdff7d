/*
 * Shows one post and its comments in a RecyclerView: row 0 is the post, row 1 is a load-more row,
 * and every later row is a comment, oldest first. updateItems rebuilds the sorted comment list
 * from the post's comment map and moves refDate back to the oldest comment date seen. loadMore
 * passes refDate to the post, and its result, through onSuccess, shows or hides the loader and
 * rebuilds the list. Selecting a comment reports edit mode through OnEditModeListener. App events
 * from KlassroomManager, which the constructor subscribes to, either cancel the selection or send
 * an edited text to the post.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.viewholder.CommentViewHolder;
import co.velvovex.klassroom.viewholder.LoadMoreViewHolder;
import co.velvovex.klassroom.viewholder.PostViewHolder;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRCommentAdapter extends ListContainerAdapter implements KRAppEventListener {

    /**
     * These view types are tied to fixed positions by getItemViewType: 0 is the post, 1 is the
     * loader, and everything else is a comment.
     */
    private static final int VIEW_POST = 0;
    private static final int VIEW_LOADER = 1;
    private static final int VIEW_COMMENT = 2;
    /**
     * Set when the adapter is attached; only used here to install the scroll listener.
     */
    private RecyclerView mRecyclerView;

    public interface OnEditModeListener {
        void onEditModeChanged(String content, String commentId, boolean enabled);
    }

    private Context context;
    private RecyclerView listView;
    private KRPost post;

    /**
     * Sorted snapshot of the post's comments; the comment at index i is shown at adapter position
     * i + 2.
     */
    private ArrayList<KRComment> data = new ArrayList<>();
    /**
     * Compared by reference in onBindViewHolder to decide which row is drawn as selected.
     */
    public KRComment selectedComment;
    public ArrayList<String> readMoreCache = new ArrayList<>();
    /**
     * Starts at construction time and only ever moves earlier, to the oldest comment date seen so
     * far; loadMore sends it to the post as its paging cursor.
     */
    public Date refDate = new Date();
    private OnEditModeListener onEditModeListener;
    /**
     * Last value reported by loadMore: true keeps the loader visible, false hides it.
     */
    private boolean reloadMore = true;
    private boolean isLoading = true;
    /**
     * A single holder is shared for the loader row, so that onSuccess can still reach its loader
     * after the row is created.
     */
    public LoadMoreViewHolder loadMoreViewHolder = null;
    /**
     * Set true when the user starts dragging; cleared by an upward scroll of more than 10 px.
     */
    private boolean isScrolling = false;

    /**
     * Registering here means onAppEvent receives comment events for as long as KlassroomManager
     * keeps this listener.
     */
    public KRCommentAdapter(Context context, KRPost post, RecyclerView listView) {
        this.context = context;
        this.post = post;
        this.listView = listView;

        KlassroomManager.getInstance().addEventListener(this);
    }

    @Override
    public void updateItems() {
        long time = new Date().getTime();
        // A new list is built rather than clearing the old one, so a list returned earlier by
        // getItems keeps its contents.
        data = new ArrayList<>();

        // The map's values come in no fixed order; the sort below gives the display order.
        for (KRComment comment : getComments().values()) {

            data.add(comment);
            // Keeps refDate at the minimum. For example, with refDate at 10:00 and comments at
            // 09:00 and 11:00, refDate ends at 09:00.
            if (comment.getDate().getTime() <= refDate.getTime()) {
                refDate = comment.getDate();
            }
        }
        // Ascending by date: the oldest comment lands at position 2 and the newest at the bottom.
        Collections.sort(data, new Comparator<KRComment>() {
            @Override
            public int compare(KRComment lhs, KRComment rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });

        // A full refresh is needed because a sort or a new page can move every row.
        notifyDataSetChanged();
    }

    @Override
    public void updateItem(KRPost post) {
        // Only the post shown here is redrawn, and it always sits at row 0.
        if (this.post.equals(post)) {
            updateItem(0);
        }
    }

    /**
     * Returns null when the adapter has no post.
     */
    private HashMap<String, KRComment> getComments() {
        if (post != null) {
            return post.getComments();
        }
        return null;
    }

    @Override
    public ArrayList getItems() {
        return data;
    }

    /**
     * The position is an adapter position, so it includes the two header rows.
     */
    @Override
    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;

        // The listener only keeps isScrolling up to date and does not change the list.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A negative dy means the list moved toward its start; the 10 px threshold ignores
                // small jitter.
                if (dy < -10 && isScrolling) {
                    isScrolling = false;
                }
            }

        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case VIEW_LOADER:
                // A view is inflated on every call, but once the shared holder exists the new view
                // is dropped and the existing holder is returned.
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_loadmore, parent, false);
                if (loadMoreViewHolder == null) {
                    loadMoreViewHolder = new LoadMoreViewHolder(itemView);
                    loadMoreViewHolder.setOnClickListener(new LoadMoreViewHolder.OnClickListener() {
                        @Override
                        public void onClick() {
                            loadMore();
                        }
                    });
                }
                // With no comments loaded yet, the loader starts hidden until onSuccess shows it.
                if (data.size() == 0) {
                    loadMoreViewHolder.itemLoader.setVisibility(View.GONE);
                }

                return loadMoreViewHolder;
            case VIEW_COMMENT:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment, parent, false);
                return new CommentViewHolder(itemView, this);
            case VIEW_POST:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_container, parent, false);
                return new PostViewHolder(itemView, this, false);
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        if (post != null) {
            int count = data.size();
            // the post row and the load-more row come before the comments
            return count + 2;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loader rows need no binding; their state is set in onCreateViewHolder and onSuccess.
        switch (holder.getItemViewType()) {
            case VIEW_POST:
                // When the post has no klass yet, the klass list is fetched first and the post is
                // bound in the callback.
                if (post.getKlass() == null) {
                    KRClient.getInstance().getKlasses(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ((PostViewHolder) holder).initWithPost(post, true);
                        }

                    });
                } else {
                    ((PostViewHolder) holder).initWithPost(post, true);
                }
                break;
            case VIEW_COMMENT:
                // Skips the two header rows. For example, position 2 reads data[0], the oldest
                // comment.
                final KRComment comment = data.get(position - 2);
                CommentViewHolder viewHolder = (CommentViewHolder) holder;
                viewHolder.initWithComment(comment, selectedComment == comment);
                // The listeners are replaced on every bind so that a recycled holder acts on the
                // comment it now shows. Each action redraws only that comment's row.
                viewHolder.setOnActionListener(new CommentViewHolder.OnActionListener() {
                    @Override
                    public void onAccept(KRComment comment) {
                        updateItem(comment);
                    }

                    @Override
                    public void onReject(KRComment comment) {
                        updateItem(comment);
                    }

                    @Override
                    public void onTranslate(KRComment comment) {
                        updateItem(comment);
                    }
                });
                // Selecting starts edit mode. A successful delete clears the selection, which also
                // rebuilds the whole list through updateItems.
                viewHolder.onSelectListener = new CommentViewHolder.OnSelectListener() {
                    @Override
                    public void onSelect(KRComment comment) {
                        setSelectedComment(comment);
                    }

                    @Override
                    public void deleteComment(String commentId) {
                        if (post != null) {
                            post.deleteComment(commentId, new KRApiHandler() {

                                @Override
                                public void onSuccess() {
                                    setSelectedComment(null);
                                }

                                @Override
                                public void onError(KRException error) {
                                    MessageDialog.showErrorAlert(context, error);
                                }
                            });
                        }
                    }
                };
                break;
        }

    }


    /**
     * Reports the comment's text and id with true, or empty strings with false when the selection
     * is cleared. updateItems then redraws every row so the highlight moves.
     */
    public void setSelectedComment(KRComment selectedComment) {
        this.selectedComment = selectedComment;
        if (selectedComment != null) {
            if (onEditModeListener != null) {
                onEditModeListener.onEditModeChanged(selectedComment.getText(), selectedComment.getId(), true);
            }
        } else {
            if (onEditModeListener != null) {
                onEditModeListener.onEditModeChanged("", "", false);
            }
        }

        updateItems();
    }

    /**
     * Without a post no request is made and the loader state stays as it was.
     */
    public void loadMore() {
        if (post != null) {
            post.getComments(refDate, new KRApiHandler<Boolean>() {

                @Override
                public void onSuccess(Boolean value) {
                    KRCommentAdapter.this.onSuccess(value);
                }

                @Override
                public void onError(KRException error) {
                    isLoading = false;
                    // An error is shown and treated like a "true" result, so the loader stays
                    // visible for another try and the list is still rebuilt.
                    MessageDialog.showErrorAlert(context, error);
                    KRCommentAdapter.this.onSuccess(true);
                }
            });
        }
    }

    /**
     * The value says whether more comments can be loaded: true keeps the loader visible and false
     * hides it. The list is rebuilt in both cases.
     */
    private void onSuccess(boolean value) {
        isLoading = false;
        reloadMore = value;
        // Before the loader row has been created there is no holder, so only the flags change.
        if(loadMoreViewHolder!=null) {
            if (!reloadMore) {
                loadMoreViewHolder.itemLoader.setVisibility(View.GONE);
            } else {
                loadMoreViewHolder.itemLoader.setVisibility(View.VISIBLE);
            }
        }
        updateItems();
    }


    @Override
    public void updateItem(KRComment comment) {
        // indexOf uses equals. A comment that is not in the list redraws nothing; index 0 maps to
        // position 2.
        int index = data.indexOf(comment);
        if (index >= 0) {
            updateItem(2 + index);
        }
    }

    public void setOnEditModeListener(OnEditModeListener onEditModeListener) {
        this.onEditModeListener = onEditModeListener;
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {
        // Cancel simply leaves edit mode and rebuilds the list.
        if (event == KRAppEvent.comment_cancel) {
            setSelectedComment(null);
        }
        if (event == KRAppEvent.comment_update) {
            // The new text and the target id come from the event parameters under the keys "text"
            // and "commentID".
            String text = (String) params.get("text");
            String commentId = (String) params.get("commentID");
            if (post != null) {
                // On success the selection is cleared and the keyboard hidden. On error an alert
                // is shown and the comment stays selected so the edit can be retried.
                post.editComment(commentId, text, new KRApiHandler() {

                    @Override
                    public void onSuccess() {
                        setSelectedComment(null);
                        KeyboardUtil.hideKeyboard(context);
                    }

                    @Override
                    public void onError(KRException error) {
                        MessageDialog.showErrorAlert(context, error);
                    }
                });
            }
        }

    }

    @Override
    public int getItemViewType(int position) {

        // The two header positions are fixed; all other positions are comments.
        if (position == 0) return VIEW_POST;
        if (position == 1) return VIEW_LOADER;

        return VIEW_COMMENT;
    }
}
