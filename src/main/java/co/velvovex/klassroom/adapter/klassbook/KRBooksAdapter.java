/*
 * Shows a searchable list of books, newest first. setBooks supplies a master list, which the
 * current query filters into the shown list. That list is sorted, diffed against a cloned snapshot
 * of what was shown before, and pushed to the RecyclerView as fine-grained updates. Every query
 * change from the SearchView and every new master list runs the same reload pass, and the reload
 * listener then gets the number of matches. Each row is bound with the context, its book, the
 * total count, the list type and the navigation name.
 */
package co.velvovex.klassroom.adapter.klassbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRKlassbookFilter;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.KRBookDiffUtil;
import co.velvovex.klassroom.viewholder.klassbook.KRBookViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class KRBooksAdapter extends RecyclerView.Adapter<KRBookViewHolder> implements SearchView.OnQueryTextListener {

    private List<KRBook> data = new ArrayList<>();
    private OnReloadListener onReloadListener;
    private Context context;
    /**
     * Current search text; null or empty means every book is shown.
     */
    String filter = null;
    private List<KRBook> books = new ArrayList<>();
    private KRKlassbookFilter type;
    /**
     * Clones of the books shown after the last reload; the next reload diffs against them.
     */
    List<KRBook> oldData = new ArrayList<>();
     private final String navigationName;

    public KRBooksAdapter(Context context, List<KRBook> books, KRKlassbookFilter type,final String navigationName) {
        this.context = context;
        this.navigationName = navigationName;
        setBooks(books, type);
    }

    public void reload() {
        data.clear();

        for (KRBook c : books) {
            // Matching is a case-insensitive substring test against title, subtitle, the user's
            // full name and the class name; a null field simply does not match.
            if (filter == null || filter.isEmpty()) {
                data.add(c);
            } else if ((c.getTitle() != null && c.getTitle().toLowerCase().contains(filter.toLowerCase())) || (c.getSubTitle() != null && c.getSubTitle().toLowerCase().contains(filter.toLowerCase()))
                    || (c.getUser() != null && c.getUser().getFullname() != null && c.getUser().getFullname().toLowerCase().contains(filter.toLowerCase())
                    || (c.getKlass() != null && c.getKlass().getName() != null && c.getKlass().getName().toLowerCase().contains(filter.toLowerCase())))) {
                data.add(c);
            }
        }

        Collections.sort(data, new Comparator<KRBook>() {
            @Override
            public int compare(KRBook o1, KRBook o2) {
                Date date1=null,date2=null;
                // The arguments are swapped so the result is newest first: a book updated later
                // sorts ahead of one updated earlier. For purchased lists the order date of each
                // book's current purchase is used, but only when both books have one. Otherwise
                // each book falls back to updatedAt, or to createdAt when updatedAt is null.
                if(type==KRKlassbookFilter.purchased && o2.getPurchases().get(o2.getPurchaseID())!=null && o1.getPurchases().get(o1.getPurchaseID())!=null){
                    date1=o2.getPurchases().get(o2.getPurchaseID()).getOrder().getOrderDate();
                    date2 =o1.getPurchases().get(o1.getPurchaseID()).getOrder().getOrderDate();
                } else {
                        date2 = o1.getUpdatedAt() == null ? o1.getCreatedAt() : o1.getUpdatedAt();
                        date1 = o2.getUpdatedAt() == null ? o2.getCreatedAt() : o2.getUpdatedAt();

                }
                return date1.compareTo(date2);
            }
        });

        // The diff must run before oldData is refreshed below, since oldData is what the list
        // showed until now.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new KRBookDiffUtil(data, oldData));

        diffResult.dispatchUpdatesTo(this);

        if (onReloadListener != null)
            onReloadListener.onReload(data.size());
        try {

            oldData.clear();
            for (KRBook c : data) {
                oldData.add((KRBook) c.clone());
            }
        } catch (Exception e) {

        }


    }

    public void setBooks(List<KRBook> books, KRKlassbookFilter type) {
        this.books = books;
        this.type = type;
        reload();
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    @Override
    public boolean onQueryTextSubmit(String filter) {
        this.filter = filter;
        reload();
        // Returning false leaves the SearchView free to perform its default action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String filter) {

        this.filter = filter;
        reload();
        return false;
    }

    public List<KRBook> getItems() {
        return this.data;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow a book when the list is reordered.
        return position;
    }

    @Override
    public KRBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book, parent, false);
        return new KRBookViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(KRBookViewHolder holder, int position) {
        KRBook book = data.get(position);
        holder.initWithBook(context, book, data.size(), type, navigationName);
    }

    public interface OnReloadListener {
        void onReload(int count);
    }

    public interface AdapterEventListener {
        void onItemClicked(KRKlass klass, int position);


    }
}
