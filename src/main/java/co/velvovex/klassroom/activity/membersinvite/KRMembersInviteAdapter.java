/*
 * Feeds a sectioned RecyclerView with the invites of one klass. updateItems rebuilds the section
 * lists from the klass's cached invite map, putting every invite under a single section titled
 * with the your_invites string and ordering it newest first. One extra trailing section holds a
 * single loader row, and binding that row calls loadMore, which fetches the invites from the
 * server and then rebuilds the list. The reloadMore and isLoading flags are shared between binding
 * and the fetch callback so that the fetch is not started again. After each rebuild, the
 * OnAdapterListener is told whether this was a first load and how many sections there are.
 */
package co.velvovex.klassroom.activity.membersinvite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassInvite;
import co.velvovex.klassroom.viewholder.KRGenericListViewHolder;
import co.velvovex.klassroom.viewholder.KRSectionDateViewHolder;
import co.velvovex.klassroom.views.KRMemberInviteView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class KRMembersInviteAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {

    private Activity activity;

    /**
     * Stored by updateItems(int); refDate is reset to the current time there as well.
     */
    private int selectedIndex = 0;
    public Date refDate = new Date();

    private  KRKlass klass;
    /**
     * reloadMore stays true until the first fetch succeeds. isLoading is set while binding the
     * loader row and cleared in the fetch callback. isFirstTime is reported to the listener and
     * becomes false once a fetch completes.
     */
    private boolean reloadMore = true;
    private boolean isLoading = false;
    private boolean isFirstTime = true;

    /**
     * Set each time the loader row is bound, so loadMore and its callback can show or hide that
     * row's spinner.
     */
    public KRGenericListViewHolder loaderViewHolder = null;
    private OnAdapterListener onAdapterListener;

    /**
     * dataDate holds the section titles in display order, and dataAttachmentByDate maps each title
     * to its invites. All three collections are replaced on every rebuild.
     */
    public ArrayList<String> dataDate = new ArrayList<>();
    public HashMap<String, ArrayList<KRKlassInvite>> dataAttachmentByDate = new HashMap<>();
    public HashMap<String, String> data = new HashMap<>();

    public KRMembersInviteAdapter(Activity activity, KRKlass klass){
        this.activity = activity;
        this.klass = klass;
    }

    public void setOnAdapterListener(OnAdapterListener pOnAdapterListener){ onAdapterListener = pOnAdapterListener;}

    public void loadMore() {

        if(loaderViewHolder != null){
            loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
        }

        // On success, the klass's cached invites are assumed to be current, and updateItems reads
        // them back through klass.getInvites().
        klass.getInvites(new KRApiHandler<Boolean>() {
            @Override
            public void onSuccess() {

                // Setting reloadMore to false means later binds of the loader row hide the spinner
                // instead of fetching again.
                isLoading = false;
                reloadMore = false;
                isFirstTime = false;

                if (loaderViewHolder != null) {
                    if (!reloadMore)
                        loaderViewHolder.viewLoader.setVisibility(View.GONE);
                    else
                        loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
                }

                updateItems();
            }
        });
    }

    /**
     * Resets isFirstTime before the rebuild, so the listener first gets a first-load report built
     * from cached data, and loadMore then fetches fresh invites.
     */
    public void updateItems(int selectedIndex){
        this.selectedIndex = selectedIndex;
        isFirstTime =true;
        refDate = new Date();
        this.updateItems();
        this.loadMore();
    }
    public void updateItems(){

        // New collections replace the old ones, so an invite removed from the klass does not
        // linger from an earlier rebuild.
        dataDate = new ArrayList<>();
        dataAttachmentByDate = new HashMap<>();
        data = new HashMap<>();

        Date now = new Date();

        // Every invite goes to the same section. For example, 3 cached invites give dataDate with
        // one title and a list of 3, while an empty map leaves dataDate empty.
        for (KRKlassInvite invite : klass.getInvites().values()) {
            String sectionTitle = "";
            sectionTitle = activity.getString(R.string.your_invites);

            if(!dataAttachmentByDate.containsKey(sectionTitle))
                dataAttachmentByDate.put(sectionTitle, new ArrayList<KRKlassInvite>());

            if(!dataDate.contains(sectionTitle))
                dataDate.add(sectionTitle);

            dataAttachmentByDate.get(sectionTitle).add(invite);
        }

        // Section titles are sorted in descending string order; with a single title the order does
        // not change.
        Collections.sort(dataDate, new Comparator<String>() {
            @Override
            public int compare(String pO1, String pO2) {
                return pO2.compareTo(pO1);
            }
        });

        for (String section :dataDate) {
            // Newer createdAt comes first: an invite created on the 5th is listed above one
            // created on the 2nd.
            Collections.sort(dataAttachmentByDate.get(section), new Comparator<KRKlassInvite>() {
                @Override
                public int compare(KRKlassInvite pInvite1, KRKlassInvite pInvite2) {
                    return pInvite2.getCreatedAt().compareTo(pInvite1.getCreatedAt());
                }
            });
        }

        if(onAdapterListener != null){
            // pCount is the number of sections, not invites, so with the current grouping it is
            // either 0 or 1.
            onAdapterListener.onLoad(isFirstTime, dataDate.size());
        }

        this.notifyDataSetChanged();
    }
    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        switch (viewType) {

            // Header rows use the section layout and item rows use the generic row that can hold
            // either an invite view or the loader. Any other view type gets no holder.
            case VIEW_TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date_section, parent, false);
                return new KRSectionDateViewHolder(v);
            case VIEW_TYPE_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_generic_list, parent, false);
                return new KRGenericListViewHolder(v);
        }

        return null;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    @Override
    public int getSectionCount() {
        // The extra section is the loader section that comes after all title sections.
        return dataDate.size() + 1;
    }

    @Override
    public int getItemCount(int section) {
        // The loader section (index dataDate.size()) always has exactly one row.
        if(section < dataDate.size()){
            return dataAttachmentByDate.get(dataDate.get(section)).size();
        }else{
            return 1;
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int section,
                                       boolean expanded) {

        if(holder != null) {
            KRSectionDateViewHolder sectionDateViewHolder = (KRSectionDateViewHolder) holder;
            // The loader section's header is hidden so that only the loader row shows.
            if (section < dataDate.size()) {
                sectionDateViewHolder.itemView.setVisibility(View.VISIBLE);
                sectionDateViewHolder.sectionTitle.setText(dataDate.get(section));
            } else {
                sectionDateViewHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int section) {

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int section,
                                 int relativePosition, int absolutePosition) {

        if(holder != null) {

            KRGenericListViewHolder genericViewHolder = (KRGenericListViewHolder) holder;

            if (section < dataDate.size()) {

                KRKlassInvite invite = dataAttachmentByDate.get(dataDate.get(section)).get(relativePosition);

                // A new invite view is built on every bind and placed in the recycled holder
                // through initWithView.
                final KRMemberInviteView mListItem = new KRMemberInviteView(activity);
                mListItem.setAttachment(invite);

                genericViewHolder.initWithView(mListItem);

                mListItem.setOnActionListener(new KRMemberInviteView.OnActionListener() {
                    @Override
                    public void onRemove() {
                        // Rebuilds from the klass's cached invites without a network fetch.
                        KRMembersInviteAdapter.this.updateItems();
                    }
                });

            } else {

                // Keeps a reference to the loader holder so the fetch callback can hide its
                // spinner.
                loaderViewHolder = genericViewHolder;
                loaderViewHolder.initWithLoader();

                if (!reloadMore) genericViewHolder.viewLoader.setVisibility(View.GONE);
                else {
                    // isLoading is set before loadMore, so rebinding the loader row while the
                    // request is in flight does not start a second request.
                    if (!isLoading && reloadMore) {
                        isLoading = true;
                        loadMore();
                    }

                    genericViewHolder.viewLoader.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView pRecyclerView) {
        super.onAttachedToRecyclerView(pRecyclerView);

        pRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast requires the RecyclerView to use a VerticalMenuLayoutManager; any other
                // layout manager throws a ClassCastException on the first scroll.
                VerticalMenuLayoutManager llm = (VerticalMenuLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = llm.findLastVisibleItemPosition();

                int firstVisibleItem = llm.findFirstVisibleItemPosition();
                int totalItemCount = getItemCount();

                if (lastVisibleItemPosition == (getItemCount() - 1) && !isLoading) {

                    if (reloadMore) {
                    }

                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * onLoad is called after each rebuild with whether it counts as a first load and with the
     * number of sections.
     */
    public interface OnAdapterListener{
        void onLoad(boolean pIsFirstLoad, int pCount);
    }
}
