/*
 * Builds a sectioned list of join requests from the requests cached in KRClient, showing received
 * or sent ones depending on the selected tab. updateItems regroups the cached requests into
 * sections keyed by class name, sorts them and tells the listener how many sections there are.
 * loadMore fetches from the server and then calls updateItems again. One extra section at the end
 * holds a single loader row whose holder is kept so the fetch callback can show or hide its
 * spinner. reloadMore, isLoading and isFirstTime are shared by the fetch callback, the scroll
 * listener and the listener notification.
 */
package co.velvovex.klassroom.activity.joinrequest;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCommentFilter;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.KRJoinRequestView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRJoinRequestsListAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
  private Activity activity;
  /**
   * Earliest creation date among the listed requests; updateItems only moves it earlier, and
   * updateItems(int) resets it to now.
   */
  public Date refDate = new Date();
  private KRKlass klass;
  private OnAdapterListener onAdapterListener;
  private int selectedIndex = 0;
  /**
   * Starts true so reaching the end of the list can fetch; the first successful fetch sets it
   * false and nothing here sets it back, which also keeps the loader row hidden afterwards.
   */
  private boolean reloadMore = true;
  private boolean isLoading = false;
  private boolean isFirstTime = true;
  /**
   * Captured in onBindViewHolder when the loader row is bound; null until then, hence the null
   * checks before use.
   */
  public KRGenericListViewHolder loaderViewHolder = null;

  public ArrayList<String> dataDate = new ArrayList<>();
  /**
   * Requests per section key; dataDate holds the same keys in display order.
   */
  public HashMap<String, ArrayList<KRJoinRequest>> dataAttachmentByDate = new HashMap<>();

  public KRJoinRequestsListAdapter(Activity activity, KRKlass klass) {
    this.activity = activity;
    this.klass = klass;
  }

  public void setOnAdapterListener(OnAdapterListener onAdapterListener) {
    this.onAdapterListener = onAdapterListener;
  }

  public void loadMore() {
    KRCommentFilter filter = KRCommentFilter.all;

    if(selectedIndex == 0) {
      filter = KRCommentFilter.all;
    }else {
      filter = KRCommentFilter.unprocessed;
    }
    if (loaderViewHolder != null) {
      loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
    }

    KRClient.getInstance().getUserRequests(new KRApiHandler() {
      @Override
      public void onSuccess() {
        // Clears isLoading so the scroll listener may fire again, and clears isFirstTime so the
        // activity may show its empty state now that the server has answered.
        isLoading = false;
        reloadMore = false;
        isFirstTime = false;
        if (loaderViewHolder != null) {
          if (!reloadMore) {
            loaderViewHolder.viewLoader.setVisibility(View.GONE);
          } else {
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
          }
        }

        updateItems();
      }
    });
  }

  public void updateItems(int index) {
    // A tab switch rebuilds at once from the cache with isFirstTime true, so an empty tab is not
    // reported empty until loadMore's answer rebuilds again with isFirstTime false.
    selectedIndex = index;
    isFirstTime = true;
    refDate = new Date();
    updateItems();
    loadMore();
  }

  public void updateItems() {
    // Fresh collections on each rebuild, so requests from the other tab or gone from the cache do
    // not linger.
    dataDate = new ArrayList<>();
    dataAttachmentByDate = new HashMap<>();

    int index = 0;

    for (KRJoinRequest joinRequest : KRClient.getInstance().getRequests().values()) {

      // Tab 0 lists received requests, tab 1 lists sent ones
      if (selectedIndex == 0 && !joinRequest.isSent() || selectedIndex == 1 && joinRequest.isSent()) {


        // index counts matched requests, so if the second match has no class name its key is
        // "none_1" and each nameless request gets a section of its own.
        String sectionKey = (joinRequest.getKlassNaturalName() == null) ? "none_" + index : joinRequest.getKlassNaturalName();
        index++;
        if (!dataAttachmentByDate.containsKey(sectionKey)) {
          dataAttachmentByDate.put(sectionKey, new ArrayList<>());
        }

        // The contains check keeps each key once, so several requests from one class share one
        // section.
        if (!dataDate.contains(sectionKey)) {
          dataDate.add(sectionKey);
        }

        dataAttachmentByDate.get(sectionKey).add(joinRequest);

        // getCreatedAt must not return null, here and in the sort below.
        Date eachRefDate = joinRequest.getCreatedAt();
        if (eachRefDate.getTime() < refDate.getTime()) {
          refDate = eachRefDate;
        }
      }
    }

    // Sort section names in descending order
    Collections.sort(dataDate, new Comparator<String>() {
      @Override
      public int compare(String left, String right) {
        return right.compareTo(left);
      }
    });

    // Sort each section's requests by creation date, newest first
    for (String date : dataDate) {
      Collections.sort(dataAttachmentByDate.get(date), new Comparator<KRJoinRequest>() {
        @Override
        public int compare(KRJoinRequest left, KRJoinRequest right) {
          return right.getCreatedAt().compareTo(left.getCreatedAt());
        }
      });
    }
    if (onAdapterListener != null) {
      // resultNumber is the number of sections, not requests: three requests from one class report
      // 1.
      onAdapterListener.onLoad(isFirstTime, dataDate.size());
    }

    notifyDataSetChanged();
  }

  @Override
  public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    switch (viewType) {
      // VIEW_TYPE_HEADER creates the holder that onBindHeaderViewHolder casts to, and
      // VIEW_TYPE_ITEM the one onBindViewHolder casts to. Any other type yields null, which both
      // bind methods skip.
      case VIEW_TYPE_HEADER:
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
        return new KRSectionDateViewHolder(view);
      case VIEW_TYPE_ITEM:
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
        return new KRGenericListViewHolder(view);
      default:

        return null;
    }
  }

  @Override
  public int getItemViewType(int section, int relativePosition, int absolutePosition) {
    return super.getItemViewType(section, relativePosition, absolutePosition);
  }

  @Override
  public int getSectionCount() {
    // One more section than there are keys; the last one holds the loader row.
    return dataDate.size() + 1;
  }

  @Override
  public int getItemCount(int section) {
    // The loader section always has exactly one row.
    return (section < dataDate.size()) ? dataAttachmentByDate.get(dataDate.get(section)).size() : 1;
  }

  @Override
  public void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
    if (holder != null) {
      KRSectionDateViewHolder sectionDateViewHolder = (KRSectionDateViewHolder) holder;
      if (section < dataDate.size()) {
        sectionDateViewHolder.itemView.setVisibility(View.VISIBLE);
        sectionDateViewHolder.sectionTitle.setText(dataDate.get(section));
      } else {
        // The loader section's header is hidden so only its loader row shows.
        sectionDateViewHolder.itemView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
  }

  @Override
  public void onBindViewHolder(SectionedViewHolder holder, int section, int relativePosition, int absolutePosition) {
    if (holder != null) {
      KRGenericListViewHolder genericViewHolder = (KRGenericListViewHolder) holder;
      if (section < dataDate.size()) {
        // A new request view is built on every bind and placed into the recycled holder.
        KRJoinRequestView joinRequestView = new KRJoinRequestView(activity);
        joinRequestView.setJoinRequest(dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition));
        joinRequestView.setOnActionListener(new KRJoinRequestView.OnActionListener() {
          @Override
          public void onAccept() {
            // After an accept, reject or cancel, the list is rebuilt from the cache without a
            // network call.
            updateItems();
          }

          @Override
          public void onReject() {
            updateItems();
          }

          @Override
          public void onCancel() {
            updateItems();
          }
        });
        genericViewHolder.initWithView(joinRequestView);

      } else {
        // Kept so loadMore's callback can toggle the spinner on this same row.
        loaderViewHolder = genericViewHolder;
        genericViewHolder.initWithLoader();
        if (!reloadMore) {
          genericViewHolder.viewLoader.setVisibility(View.GONE);
        } else {
          genericViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The cast requires the list to use VerticalMenuLayoutManager, as
        // KRListJoinRequestsActivity sets.
        VerticalMenuLayoutManager verticalMenuLayoutManager = (VerticalMenuLayoutManager) recyclerView.getLayoutManager();
        int firstVisiblePosition = verticalMenuLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = verticalMenuLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = getItemCount();
        // Fetches when the last adapter position is visible, no fetch is running and reloadMore is
        // still true; once reloadMore is false this starts no more fetches.
        if (lastVisiblePosition == getItemCount() - 1 && !isLoading && reloadMore) {
          isLoading = true;
          loadMore();
        }
      }
    });
  }

  public interface OnAdapterListener {
    void onLoad(boolean isFirstTime, int resultNumber);
  }
}
