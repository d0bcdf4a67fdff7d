/*
 * Tells DiffUtil how two book lists differ. Rows count as the same item when their ids match
 * ignoring case, and as unchanged when equals holds. The constructor takes the new list first,
 * then the old one.
 */
package co.velvovex.klassroom.util;

import androidx.recyclerview.widget.DiffUtil;

import co.velvovex.klassroom.sdk.klassbook.model.KRBook;

import java.util.List;

public class KRBookDiffUtil extends DiffUtil.Callback {
    List<KRBook> newBooks;
    List<KRBook> oldBooks;

    public KRBookDiffUtil(List<KRBook> newBooks, List<KRBook> oldBooks) {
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
        return oldBooks.get(oldItemPosition).getId().equalsIgnoreCase(newBooks.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
       return oldBooks.get(oldItemPosition).equals(newBooks.get(newItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The base method returns null, so changed rows are rebound in full with no partial
        // payload.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
