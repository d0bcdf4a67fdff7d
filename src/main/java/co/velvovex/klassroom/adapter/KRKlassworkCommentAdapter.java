/*
 * RecyclerView adapter that shows one klasswork's instruction header at position 0, a load-more
 * row at position 1, and the klasswork's comments from position 2 on, oldest first. updateItems
 * rebuilds the list from the klasswork's comment map and moves refDate back to the oldest comment
 * date. loadMore hands refDate to the klasswork to fetch more comments, and the private onSuccess
 * then shows or hides the load-more spinner and rebuilds. Selecting a comment drives an edit-mode
 * listener. App events from KlassroomManager either cancel that selection or submit the edited
 * text. Collapsing the header cuts the item count to the header row alone.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.viewholder.CommentViewHolder;
import co.velvovex.klassroom.viewholder.KRKlassworkInstructionViewHolder;
import co.velvovex.klassroom.viewholder.LoadMoreViewHolder;
import co.velvovex.klassroom.views.containers.KRExpandableContainerView;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRKlassworkCommentAdapter extends ListContainerAdapter implements KRAppEventListener {

    /**
     * Comments in display order; a comment at index i is shown at adapter position i + 2.
     */
    private ArrayList<KRComment> data = new ArrayList<KRComment>();
    private Context context;
    private KRKlasswork klasswork;
    private RecyclerView listView;
    public KRComment selectedComment;
    private KRExpandableContainerView.OnExpandChangeListener onExpandChangeListener;
    private KRCommentAdapter.OnEditModeListener onEditModeListener;

    private static final int VIEW_KLASSWORK = 0;
    private static final int VIEW_LOADER = 1;
    private static final int VIEW_COMMENT = 2;

    public KRKlassworkCommentAdapter(Context context, KRKlasswork klasswork, RecyclerView listView) {
        this.context = context;
        this.klasswork = klasswork;
        this.listView = listView;
        // The adapter registers with the manager's event listeners, so comment_cancel and
        // comment_update events reach onAppEvent.
        KlassroomManager.getInstance().addEventListener(this);
    }

    @Override
    public void updateItems() {
        Date now = new Date();
        long ts1 = now.getTime();

        // A new list replaces the old one rather than being cleared, so a list obtained earlier
        // from getItems keeps its old contents.
        data = new ArrayList<KRComment>();

        if (getComments() != null) {
            for (KRComment comment : getComments().values()) {
                data.add(comment);
                // refDate only ever moves back in time, starting from the adapter's construction
                // time: with comments dated 10:00 and 09:00 (both earlier), it ends at 09:00 and
                // stays there on later calls. Every comment needs a non-null date here and in the
                // sort below.
                if (comment.getDate().getTime() <= refDate.getTime()) {
                    refDate = comment.getDate();
                }
            }
        }

        // Ascending by date, so the oldest comment is just under the loader row and the newest is
        // last.
        Collections.sort(data, new Comparator<KRComment>() {
            public int compare(KRComment comment, KRComment comment1) {
                return comment.getDate().compareTo(comment1.getDate());
            }
        });

        this.notifyDataSetChanged();
        return;
    }

    /**
     * Returns null without a klasswork, which leaves the rebuilt list empty.
     */
    private HashMap<String, KRComment> getComments() {
        if(klasswork != null){
            return klasswork.getComments();
        }else{
            return null;
        }
    }

    @Override
    public ArrayList getItems() {
        return this.data;
    }

    @Override
    public void updateItem(int position) {
        this.notifyItemChanged(position);
    }


    public ArrayList<String> readMoreCache = new ArrayList<>();
    public boolean isExpanded = true;
    public Date refDate = new Date();
    private boolean reloadMore = true;
    private boolean isLoading = true;
    public LoadMoreViewHolder loadMoreViewHolder = null;
    private boolean isScrolling = false;

    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;

        // isScrolling is set when the user starts dragging and cleared once a scroll moves more
        // than 10 pixels with a negative dy.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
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

                if (dy < -10) {
                    if (isScrolling) {
                        isScrolling = false;
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Without a klasswork every position reports the loader type, so no header or comment
        // holder is created.
        if (klasswork != null) {
            if (position == 0) return VIEW_KLASSWORK;
            else if (position == 1) return VIEW_LOADER;
            else return VIEW_COMMENT;
        }
        return VIEW_LOADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_KLASSWORK:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_klasswork_instruction, parent, false);
                holder = new KRKlassworkInstructionViewHolder(v, this);
                break;
            case VIEW_LOADER:
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_loadmore, parent, false);

                // The most recent load-more holder is kept, so onSuccess can toggle its spinner directly.
                // Each request for this type gets its own holder.
                {
                    loadMoreViewHolder = new LoadMoreViewHolder(v1);
                    loadMoreViewHolder.setOnClickListener(new LoadMoreViewHolder.OnClickListener() {
                        @Override
                        public void onClick() {
                            loadMore();
                        }
                    });
                }
                // With no comments loaded yet, or no more pages reported, the spinner starts hidden.
                if(data.size() == 0 || !reloadMore){
                    // reloadMore holds the result of the last load, so a loader holder created
                    // after a load that reported no more data also starts hidden.
                    loadMoreViewHolder.itemLoader.setVisibility(View.GONE);
                }

                holder = loadMoreViewHolder;
                break;
            case VIEW_COMMENT:
                View v2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_comment, parent, false);
                holder = new CommentViewHolder(v2, this);
        }
        return holder;
    }

    @Override
    public int getItemCount() { return isExpanded ? data.size() + 2/*For Header and Loader*/ : 1/*For Collapsed View*/; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_KLASSWORK:
                KRKlasswork klasswork = this.klasswork;
                if (klasswork != null) {
                    KRKlassworkInstructionViewHolder viewHolder = (KRKlassworkInstructionViewHolder) holder;
                    viewHolder.initWithKlasswork(klasswork, klasswork.getKlass());
                    viewHolder.setOnExpandChangeListener(new KRExpandableContainerView.OnExpandChangeListener() {
                        @Override
                        public void onExpandChange(boolean expand) {
                            if(onExpandChangeListener != null){
                                onExpandChangeListener.onExpandChange(expand);
                            }
                            // The expand state changes getItemCount, so the whole data set is
                            // refreshed rather than just one item.
                            isExpanded = expand;
                            notifyDataSetChanged();
                        }
                    });
                }
                break;
            case VIEW_COMMENT:
                // Subtracts the header and loader rows: position 2 maps to data index 0.
                KRComment comment = this.data.get(position - 2);
                CommentViewHolder viewHolder = (CommentViewHolder) holder;
                // The selection check uses ==, so a row is marked selected only when it holds the
                // same KRComment instance as selectedComment.
                viewHolder.initWithComment(comment, selectedComment == comment);

                viewHolder.onSelectListener = new CommentViewHolder.OnSelectListener() {
                    @Override
                    public void onSelect(KRComment comment) {
                        setSelectedComment(comment);
                    }

                    @Override
                    public void deleteComment(String id) {
                        if (KRKlassworkCommentAdapter.this.klasswork != null) {
                            KRKlassworkCommentAdapter.this.klasswork.deleteComment(id, new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    // Clearing the selection also runs updateItems, which rebuilds
                                    // the rows from the klasswork's current comment map.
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
     * Stores the selection and tells the edit-mode listener: the comment's text and id with true
     * when one is selected, or empty strings with false when cleared. It then rebuilds the rows so
     * the selection highlight is redrawn.
     */
    public void setSelectedComment(KRComment comment) {
        this.selectedComment = comment;
        if(comment != null){
            if(onEditModeListener != null)
                onEditModeListener.onEditModeChanged(comment.getText(), comment.getId(), true);
        }else{
            if(onEditModeListener != null)
                onEditModeListener.onEditModeChanged("", "", false);
        }
        updateItems();
    }

    public void loadMore() {
        KRKlasswork klasswork = this.klasswork;
        if (klasswork != null) {
            // refDate is the oldest loaded comment's date, or the construction time if none was
            // loaded.
            klasswork.getComments(refDate, new KRApiHandler<Boolean>() {

                @Override
                public void onSuccess(Boolean hasMoreData) {
                    KRKlassworkCommentAdapter.this.onSuccess(hasMoreData);
                }

                @Override
                public void onError(KRException error) {
                    // A failed load is shown and handled like "more data", so the spinner stays
                    // visible for another try.
                    isLoading = false;
                    MessageDialog.showErrorAlert(context, error);
                    KRKlassworkCommentAdapter.this.onSuccess(true);
                }
            });
        }
    }

    /**
     * Records whether more data exists, sets the spinner on the current loader holder to match,
     * and rebuilds the comment rows from the klasswork.
     */
    private void onSuccess(boolean hasMoreData) {
        isLoading = false;
        reloadMore = hasMoreData;
        if(loadMoreViewHolder != null) {
            if (!hasMoreData) {
                loadMoreViewHolder.itemLoader.setVisibility(View.GONE);
            } else {
                loadMoreViewHolder.itemLoader.setVisibility(View.VISIBLE);
            }
        }
        updateItems();
    }


    public void setOnCommentsExpandedListener(KRExpandableContainerView.OnExpandChangeListener onExpandChangeListener) {
        this.onExpandChangeListener = onExpandChangeListener;
    }


    public void setOnEditModeListener(KRCommentAdapter.OnEditModeListener onEditModeListener) {
        this.onEditModeListener = onEditModeListener;
    }

    @Override
    public void updateItem(KRComment comment) {
        // indexOf uses equals. A found index is shifted by the two leading rows, so index 0
        // refreshes position 2.
        int index = data.indexOf(comment);
        if(index >= 0 && comment != null){
            updateItem(index+2);
        }
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> info) {
        // Cancelling an edit clears the selection, which sends (empty, empty, false) to the
        // edit-mode listener.
        if (event == KRAppEvent.comment_cancel) {
            setSelectedComment(null);
        }

        if (event == KRAppEvent.comment_update) {
            // The info map must carry String values under "text" and "commentID"; any other value
            // type fails these casts.
            String updatedText = (String) info.get("text");
            String commentID = (String) info.get("commentID");
            if (klasswork != null) {
                klasswork.editComment(commentID, updatedText, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        setSelectedComment(null);
                        // The keyboard is hidden only after the edit succeeds; on error the alert
                        // is shown and the selection stays.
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
}
