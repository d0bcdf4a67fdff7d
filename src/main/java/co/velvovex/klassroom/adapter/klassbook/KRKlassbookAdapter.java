/*
 * Shows books grouped by class, with a search row always at position 0 and one horizontal row per
 * class after it. updateItems pulls the book list for the active filter from KRBookManager,
 * applies the search text, sorts, groups by class id and orders the groups by class name. The
 * groups then back positions 1 to n. Filter switches go through setBooks and are diffed against a
 * cloned snapshot of the previous groups, while typed searches go through the SearchView callbacks
 * and use a simpler count-based update. Each class row offers a see-all action that opens the full
 * book list of that class.
 */
package co.velvovex.klassroom.adapter.klassbook;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassbook.KRKlassBooksActivity;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.klassbook.KRKlassbookFilter;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.util.KRListOfBookDiffUtil;
import co.velvovex.klassroom.viewholder.KRSearchViewHolder;
import co.velvovex.klassroom.viewholder.klassbook.KRBooksListRowViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KRKlassbookAdapter extends ListContainerAdapter implements SearchView.OnQueryTextListener {

    private static final int VIEW_SEARCH = 0;
    private static final int VIEW_BOOK = 1;
    private final Activity activity;
    private OnReloadListener onReloadListener;
    private KRKlassbookFilter filter;
    private final String navigationName;
    private boolean isClassSharings;
    /**
     * Class id to that class's books, rebuilt from scratch on every updateItems call.
     */
    private HashMap<String, ArrayList<KRBook>> booksByKlass = new HashMap<>();
    /**
     * The groups in display order; group i is drawn at adapter position i + 1, and none is ever
     * empty because a group is created with its first book.
     */
    private List<List<KRBook>> booksByKlassList = new ArrayList<>();
    /**
     * Flat list of every book that passed the filter and search, sorted by date; for purchased
     * books it holds one clone per purchase.
     */
    private ArrayList<KRBook> bookList = new ArrayList<>();
    private String searchFilter;
    private KRSearchViewHolder searchViewHolder;
    /**
     * Group count taken just before a search update, or -1 when the next update should be diffed.
     */
    private int countBeforFilter = -1;

    public KRKlassbookAdapter(Activity activity, KRKlassbookFilter filter, String navigationName) {
        this.activity = activity;
        this.filter = filter;
        this.navigationName = navigationName;
        countBeforFilter = -1;

    }


    public ArrayList<KRBook> getItems() {
        return this.bookList;
    }

    @Override
    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    public void updateSharedBy(boolean isClass) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_BOOK:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book_horizontal_list, parent, false);
                viewHolder = new KRBooksListRowViewHolder(view1);
                break;
            case VIEW_SEARCH:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search, parent, false);
                viewHolder = new KRSearchViewHolder(view);
                break;
            default:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book_horizontal_list, parent, false);
                viewHolder = new KRBooksListRowViewHolder(view2);
                break;

        }


        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the search row, so an empty result still shows the search field.
        return booksByKlassList.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case VIEW_BOOK:
                // Subtracting 1 skips the search row at position 0.
                List<KRBook> b = booksByKlassList.get(position - 1);
                KRBooksListRowViewHolder h = (KRBooksListRowViewHolder) holder;
                // The class shown for the row is taken from the first book, which works because
                // every book in a group shares its class id.
                h.initWithBooks(b.get(0).getKlass(), b, filter, navigationName);
                h.setOnSeeAllClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, KRKlassBooksActivity.class);
                        intent.putExtra("klassId", b.get(0).getKlass().getId());
                        // The filter travels as its ordinal, so the receiving screen must map it
                        // back with the same enum order; reordering KRKlassbookFilter constants
                        // would change which filter it opens.
                        intent.putExtra("filter", KRKlassbookAdapter.this.filter.ordinal());
                        intent.putExtra("isClassSharings", KRKlassbookAdapter.this.isClassSharings);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);

                    }
                });

                break;
            case VIEW_SEARCH:
                KRSearchViewHolder h1 = (KRSearchViewHolder) holder;
                // Passes this adapter, which implements the SearchView query listener, and the
                // current search text to the search row.
                h1.initSearch(KRKlassbookAdapter.this, searchFilter);
                break;

        }

    }

    @Override
    public void updateItems() {
        // Fresh collections are made rather than cleared, so lists returned earlier by getItems
        // are not changed by this pass.
        this.bookList = new ArrayList<>();
        this.booksByKlassList = new ArrayList<>();
        this.booksByKlass = new HashMap<>();

        ArrayList<KRBook> books = new ArrayList<>();

        // isClassSharings chooses which of the two shared lists is read; a filter value not listed
        // here leaves books empty.
        switch (filter) {
            case purchased:
                books = KRBookManager.getInstance().getPurchasedBooksList();
                break;
            case trash:
                books = KRBookManager.getInstance().getRemovedBooksList();
                break;
            case shared:
                if (isClassSharings)
                    books = KRBookManager.getInstance().getMySharedKlassBooksList();
                else
                    books = KRBookManager.getInstance().getMySharedBooksList();
                break;
            case to_order:
                books = KRBookManager.getInstance().getToOrderBooksList();
                break;
            case saved:
                books = KRBookManager.getInstance().getActiveBooksList();
                break;
        }

        if (filter == KRKlassbookFilter.purchased) {
            // Each purchase of a book becomes its own entry: the book is cloned and tagged with
            // that purchase id, so a book bought twice shows twice. Books without a class are
            // dropped in both branches, since grouping and the row title read the class.
            for (KRBook b : books) {
                if (b.getKlass() == null)
                    continue;
                for (KRBookPurchase p : b.getPurchases().values()) {
                    try {
                        KRBook bb = (KRBook) b.clone();
                        bb.setPurchaseID(p.getId());
                        if (searchFilter == null || searchFilter.isEmpty() || getSearchFilterCondition(bb)) {
                            this.bookList.add(bb);
                        }
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            for (KRBook b : books) {
                if (b.getKlass() == null)
                    continue;
                if (searchFilter == null || searchFilter.isEmpty() || getSearchFilterCondition(b)) {
                    this.bookList.add(b);
                }
            }
        }
        // Ascending: the book with the oldest updatedAt, or createdAt when updatedAt is null,
        // comes first inside each group.
        Collections.sort(this.bookList, new Comparator<KRBook>() {
            @Override
            public int compare(KRBook b1, KRBook b2) {
                Date date1 = b1.getUpdatedAt() == null ? b1.getCreatedAt() : b1.getUpdatedAt();
                Date date2 = b2.getUpdatedAt() == null ? b2.getCreatedAt() : b2.getUpdatedAt();
                return date1.compareTo(date2);
            }
        });

        for (KRBook b : bookList) {
            if (booksByKlass.containsKey(b.getKlassID())) {
                ArrayList<KRBook> list = booksByKlass.get(b.getKlassID());
                // Outside purchased, a book already in its group by equals is not added again;
                // purchased clones of one book must all be kept, so the check is skipped there.
                if (!list.contains(b) || filter == KRKlassbookFilter.purchased)
                    list.add(b);
            } else {
                ArrayList<KRBook> list = new ArrayList<>();
                list.add(b);
                booksByKlass.put(b.getKlassID(), list);
            }
        }

        booksByKlassList.addAll(booksByKlass.values());
        // Groups are ordered by class name with String.compareTo, which is case-sensitive, so for
        // example a name starting with a capital Z sorts before one starting with a lower-case a.
        Collections.sort(booksByKlassList, new Comparator<List<KRBook>>() {
            @Override
            public int compare(List<KRBook> o1, List<KRBook> o2) {

                return o1.get(0).getKlass().getName().compareTo(o2.get(0).getKlass().getName());

            }
        });

        // The listener gets the number of class groups, not the number of books.
        if (onReloadListener != null)
            onReloadListener.onReload(booksByKlassList.size());
        // With -1, the change comes from a filter or data switch and is diffed against oldData.
        // Otherwise a search is in progress and only the group count is compared. For example, 5
        // groups before and 3 after removes rows 1 and 2, and 3 before and 5 after inserts rows 4
        // and 5. The rows kept are then marked changed, since they may show other groups. The
        // value is then reset to -1.
        if (countBeforFilter == -1) {
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new KRListOfBookDiffUtil(booksByKlassList, oldData));
            // Positions are shifted by one because of the search row at index 0
            diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position + 1, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position + 1, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition + 1, toPosition + 1);
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    notifyItemRangeChanged(position + 1, count, payload);
                }
            });

        } else {
            if (countBeforFilter < getItemCount() - 1)
                notifyItemRangeInserted(countBeforFilter + 1, (getItemCount() - 1 - countBeforFilter));
            else if (countBeforFilter != getItemCount() - 1)
                notifyItemRangeRemoved(1, (countBeforFilter - (getItemCount() - 1)));
            // Min keeps the changed range inside both the old and new row counts; with 5 before
            // and 3 after, rows 1 to 3 are refreshed.
            notifyItemRangeChanged(1, Math.min(countBeforFilter, getItemCount() - 1));
            countBeforFilter = -1;
        }

        // oldData is refreshed only after the updates above, since the diff needs the groups shown
        // before this pass.
        try {

            oldData.clear();
            for (List<KRBook> list : booksByKlassList) {
                List<KRBook> newList = new ArrayList<>();
                for (KRBook b : list) {
                    // Books are cloned into new lists, so the snapshot does not share list objects
                    // with booksByKlassList.
                    newList.add((KRBook) b.clone());
                }
                oldData.add(newList);
            }
        } catch (Exception e) {

        }
    }

    /**
     * True when the search text is a case-insensitive substring of the title, subtitle, user full
     * name or class name; searchFilter must be non-null here, which callers check first.
     */
    private boolean getSearchFilterCondition(KRBook b) {
        return (b.getTitle() != null && b.getTitle().toLowerCase().contains(searchFilter.toLowerCase())) || (b.getSubTitle() != null && b.getSubTitle().toLowerCase().contains(searchFilter.toLowerCase())) ||
                (b.getUser() != null && b.getUser().getFullname() != null && b.getUser().getFullname().toLowerCase().contains(searchFilter.toLowerCase()) || (b.getKlass() != null && b.getKlass().getName() != null && b.getKlass().getName().toLowerCase().contains(searchFilter.toLowerCase())));

    }

    /**
     * Resetting countBeforFilter makes the update take the diff path; clearSearch drops the search
     * text so every book of the new filter is shown.
     */
    public void setBooks(KRKlassbookFilter type, boolean isClassSharings, boolean clearSearch) {
        if (clearSearch)
            searchFilter = null;
        this.filter = type;
        this.isClassSharings = isClassSharings;
        countBeforFilter = -1;
        updateItems();


    }

    /**
     * Snapshot of the groups from the last update, used as the baseline of the next diff.
     */
    private List<List<KRBook>> oldData = new ArrayList<>();

    @Override
    public boolean onQueryTextSubmit(String filter) {
        this.searchFilter = filter;
        // Records the group count before the search changes it, which selects the count-based
        // update in updateItems.
        countBeforFilter = getItemCount() - 1;
        this.updateItems();
        // Returning true tells the SearchView the query was handled, so it skips its default
        // action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String filter) {
        this.searchFilter = filter;
        countBeforFilter = getItemCount() - 1;
        this.updateItems();
        return true;
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return VIEW_SEARCH;
            default:
                return VIEW_BOOK;
        }
    }
    public interface OnReloadListener {
        void onReload(int count);
    }


}
