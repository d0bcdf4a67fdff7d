package co.velvovex.klassroom.util;

/*
 * Interface to listen for a move or dismissal event from a ItemTouchHelper.Callback
 *
 * See also {@link ItemTouchHelperViewHolder}
 *
 */
public interface ItemTouchHelperAdapter {
    /**
     * Called when an item has been dismissed by a swipe.
     * @param position The position of the item dismissed.
     */
    void onItemDismiss(int position);

    /**
     * Called when an item has been dragged far enough to trigger a
     * move. This is called every time an item is shifted, and
     * <i>not</i> at the end of a "drop" event.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The end position of the moved item.
     * @return True if the item was moved to the new adapter
     * position.
     * @see RecyclerView.ViewHolder#getLayoutPosition()
     * @see #onItemDismiss
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
