/*
 * A RecyclerView adapter that lays out a book's pages either one page per row (single-page mode)
 * or two pages per row as spreads. updateItems builds the displayed list `data` from `pages`: in
 * single-page mode it drops BLANK_FOREVER pages and moves a leading COVER_BACK page to the end,
 * and otherwise it keeps every page. Item count, binding, pairing and item ids all read `data`, so
 * whenever `pages` or the options change, updateItems must run before the adapter is notified.
 * setPages and handleSwapElements do both steps; setBookOptions only stores the options.
 */
package co.velvovex.klassroom.views.klassbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRKlassbookEventListener;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRPageType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.views.klassbook.viewholder.KRPageViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class KRPagesAdapter extends RecyclerView.Adapter<KRPageViewHolder> implements KRKlassbookEventListener, KREventListener {
    /**
     * Source list as received; it is read only by updateItems.
     */
    private ArrayList<KRPage> pages = new ArrayList<>();
    Context context;
    private KRBook book;
    /**
     * Displayed list derived from `pages`; it is replaced by a new list on every rebuild rather
     * than edited in place.
     */
    private ArrayList<KRPage> data = new ArrayList<>();
    /**
     * Offset between a single-page adapter position and the page index given to the holder.
     * Position 0 is bound as index 2, and handleSwapElements subtracts it again to go back.
     */
    public static final int GHOST_PAGES = 2;
    private KRBookOptions bookOptions;

    public KRPagesAdapter(Context context, KRBook book, ArrayList<KRPage> pages, KRBookOptions bookOptions) {
        this.book = book;
        this.context = context;
        this.pages = pages;
        this.bookOptions = bookOptions;

        updateItems();
    }

    /**
     * Example in single-page mode: [COVER_BACK, A, BLANK_FOREVER, B] filters to [COVER_BACK, A, B]
     * and then becomes [A, B, COVER_BACK]. In spread mode the same four pages stay as they are.
     */
    private void updateItems()
    {
        data = new ArrayList<>();

        for (KRPage page : pages)
        {
            if (bookOptions != null && bookOptions.isSinglePageMode()) {
                if (page.getType() != KRPageType.BLANK_FOREVER) {
                    KRBookOptions currentOptions = bookOptions;
                    if (currentOptions != null && currentOptions.isSinglePageMode()) {
                        data.add(page);
                    }
                }
            } else {
                data.add(page);
            }
        }

        // Only the first entry is checked, and only after filtering, so a COVER_BACK page that
        // sits elsewhere in the list stays where it is.
        if (!data.isEmpty() && (data.get(0).getType() == KRPageType.COVER_BACK) && bookOptions != null && bookOptions.isSinglePageMode()) {
            KRPage coverPage = data.get(0);
            data.remove(0);
            data.add(coverPage);
        }
    }

    @NonNull
    @Override
    public KRPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // viewType is ignored, so every holder gets the layout for the mode that is current when
        // it is created.
        if (bookOptions != null && bookOptions.isSinglePageMode()) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_book_pages_rv, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_book_pages, parent, false);
        }
        return new KRPageViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull KRPageViewHolder holder, int position) {
        if (bookOptions != null && bookOptions.isSinglePageMode()) {
            KRPage page = data.get(position);

            if (page != null) {
                // Single pages have no partner: the second page is null and its index is 0.
                holder.initPage(page, null, position + GHOST_PAGES, 0, book, book.getRuntime(), bookOptions);
            }
        } else {
            // Position p shows data[2p] and data[2p+1]. With 5 pages, position 2 gets page 4 and
            // null, and the holder receives indexes 4 and 5.
            KRPage pageOne = data.get(position * 2);
            KRPage pageTwo;

            if (data.size() > (position * 2 + 1)) {
                pageTwo = data.get(position * 2 + 1);
            } else {
                pageTwo = null;
            }

            holder.initPage(pageOne, pageTwo, position * 2, position * 2 + 1, book, book.getRuntime(), bookOptions);
        }
    }

    @Override
    public int getItemCount() {
        if (bookOptions != null && bookOptions.isSinglePageMode()) {
            return data.size();
        } else {
            // Rounds up so that an odd last page still gets its own spread: 5 pages give 3 items
            // and 4 pages give 2.
            return (data.size() % 2 != 0) ? (data.size() / 2 + 1) : (data.size() / 2);
        }
    }

    /**
     * Does not rebuild `data` or notify, so the current list keeps the filtering of the previous
     * mode until the next rebuild.
     */
    public void setBookOptions(KRBookOptions bookOptions) { this.bookOptions = bookOptions; }

    @Override
    public void onBookEvent(KRBookEvent event, HashMap<String, Object> params) {

    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        // Rebinds every item from the existing `data` without calling updateItems.
        if (event == KREvent.klassbook_updated) {
            notifyDataSetChanged();
        }
    }

    public void setPages(ArrayList<KRPage> pages, KRBook book) {
        this.pages = pages;
        this.book = book;

        updateItems();
        notifyDataSetChanged();
    }

    /**
     * Always uses spread indexing, whatever the mode. Null pages are left out, so the list holds 0
     * to 2 pages. A position whose first index is at or past the end of `data` throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<KRPage> getPairForPosition(int position) {
        ArrayList<KRPage> pair = new ArrayList<>();

        KRPage pageOne = data.get(position * 2);
        KRPage pageTwo;

        if (data.size() > (position * 2 + 1)) {
            pageTwo = data.get(position * 2 + 1);
        } else {
            pageTwo = null;
        }

        if (pageOne != null) {
            pair.add(pageOne);
        }

        if (pageTwo != null) {
            pair.add(pageTwo);
        }

        return pair;
    }

    @Override
    public long getItemId(int position) {
        // Reads one page per position. The id is the hash of the page id, or the position itself
        // when the page has no id.
        return data.get(position).getPageID() != null ? data.get(position).getPageID().hashCode() : position;
    }

    public void handleSwapElements(HashMap<String, Object> params, KRBook book, ArrayList<KRPage> pages) {
        // Without both keys nothing happens, not even a rebuild. The values are unboxed by cast,
        // so they must be non-null Integers.
        if (params.containsKey("pageIndexFrom") && params.containsKey("pageIndexTo")) {
            this.book = book;
            this.pages = pages;
            updateItems();

            int pageIndexTo = (int) params.get("pageIndexTo");
            int pageIndexFrom = (int) params.get("pageIndexFrom");

            if (bookOptions != null && bookOptions.isSinglePageMode()) {
                // Example: page index 7 maps to adapter position 5.
                pageIndexFrom -= GHOST_PAGES;
                pageIndexTo -= GHOST_PAGES;
            } else {
                // Each item is a spread, so page index 5 maps to adapter position 2.
                pageIndexFrom /= 2;
                pageIndexTo /= 2;
            }

            // When both indexes land on the same item, that item is refreshed only once.
            if (pageIndexTo == pageIndexFrom) {
                notifyItemChanged(pageIndexFrom);
            } else {
                notifyItemChanged(pageIndexTo);
                notifyItemChanged(pageIndexFrom);
            }
        }
    }
}
