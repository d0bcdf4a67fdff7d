/*
 * Shows one class as a row: the class name, a badge with the book count, a "see all" link, and a
 * horizontal list of the class's books. The nested adapter and its layout manager are created on
 * the first bind only. Later binds of a recycled holder pass the new books and filter to that same
 * adapter through setBooks.
 */
package co.velvovex.klassroom.viewholder.klassbook;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.klassbook.KRBooksAdapter;
import co.velvovex.klassroom.model.klassbook.KRKlassbookFilter;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import java.util.List;

public class KRBooksListRowViewHolder extends RecyclerView.ViewHolder {

    public interface OnSelectListener {
        void onBookSelected(KRKlassbookProductType model);
    }

    private final TextView txtKlassName, txtSeeAll;
    private final RecyclerView rvHorizontal;
    private final MaterialBadgeTextView mtvBookCount;
    private OnSelectListener onSelectListener;

    /**
     * Created lazily on the first bind. schoolID reaches it only at creation, because setBooks
     * receives just the books and the filter.
     */
    private KRBooksAdapter booksAdapter;

    public KRBooksListRowViewHolder(@NonNull View itemView) {
        super(itemView);
        txtKlassName = itemView.findViewById(R.id.txtKlassName);
        txtSeeAll = itemView.findViewById(R.id.txtSeeAll);
        mtvBookCount = itemView.findViewById(R.id.mtvBookCount);
        rvHorizontal = itemView.findViewById(R.id.rvHorizontal);
    }

    public void initWithBooks(KRKlass klass, List<KRBook> bookModels, KRKlassbookFilter filter, String schoolID) {
        setTitle(klass.getName());
        setCount(bookModels.size());

        // With zero or one book the link is hidden; with two or more it is shown.
        if (bookModels.size() > 1) {
            txtSeeAll.setVisibility(View.VISIBLE);
        } else {
            txtSeeAll.setVisibility(View.GONE);
        }

        if (booksAdapter == null) {
            booksAdapter = new KRBooksAdapter(itemView.getContext(), bookModels, filter, schoolID);
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            // Tells RecyclerView that changes to the adapter's contents do not change the list's
            // own size, so it can skip some layout passes.
            rvHorizontal.setHasFixedSize(true);
            rvHorizontal.setLayoutManager(layoutManager);
            rvHorizontal.setAdapter(booksAdapter);
        } else {
            booksAdapter.setBooks(bookModels, filter);
        }
    }

    private void setCount(int count) {
        mtvBookCount.setBadgeCount(count, true);
    }

    public void setTitle(String title) {
        txtKlassName.setText(title);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * A null listener or a missing view is ignored, which keeps any listener already attached.
     */
    public void setOnSeeAllClickListener(View.OnClickListener clickListener) {
        if (clickListener != null && txtSeeAll != null)
            txtSeeAll.setOnClickListener(clickListener);
    }
}
