package co.velvovex.klassroom.util;

import androidx.recyclerview.widget.DiffUtil;

import co.velvovex.klassroom.sdk.klassbook.model.KRBook;

import java.util.List;

/**
 * Diff of the klassbook rows, one row per klass holding that klass's books.
 */
public class KRListOfBookDiffUtil extends DiffUtil.Callback {
    List<List<KRBook>> newBooks;
    List<List<KRBook>> oldBooks;

    /**
     * The new list comes first and the old list second, as in KRBookDiffUtil.
     */
    public KRListOfBookDiffUtil(List<List<KRBook>> newBooks, List<List<KRBook>> oldBooks) {
        this.newBooks = newBooks;
        this.oldBooks = oldBooks;
    }

    @Override
    public int getOldListSize() {
        return oldBooks.size();
    }

    @Override
    public int getNewListSize() {
        return newBooks.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // A row is the same row when its books belong to the same klass, compared without regard
        // to case. Empty rows never match.
        List<KRBook> oldRow = oldBooks.get(oldItemPosition);
        List<KRBook> newRow = newBooks.get(newItemPosition);
        if (oldRow.isEmpty() || newRow.isEmpty() || oldRow.get(0).getKlassID() == null) {
            return false;
        }
        return oldRow.get(0).getKlassID().equalsIgnoreCase(newRow.get(0).getKlassID());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Same books in the same order, each compared with KRBook.equals.
        return oldBooks.get(oldItemPosition).equals(newBooks.get(newItemPosition));
    }
}
