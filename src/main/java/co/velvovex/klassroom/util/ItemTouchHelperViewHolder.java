package co.velvovex.klassroom.util;

/**
 * Simple interface for {@link RecyclerView.ViewHolder}s using
 * {@link ItemTouchHelper}.
 * <p>
 * Implementations can decide how to show that an item is selected or its background is cleared after
 * move or swipe event is completed.
 * <p>
 * A common example is having selected items elevated and changing the background color so that the
 * item under the finger is highlighted.
 * <p>
 * Another would be to change the visibility of a handle that indicates that the View can be long
 * pressed and dragged.
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
     * Implementations should update the item view to indicate its active state.
     */
    void onItemSelected();

    /**
     * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
     * state should be cleared.
     */
    void onItemClear();
}
