/*
 * getItemOffsets reserves headerHeight pixels above each row the callback marks as a section.
 * onDrawOver then draws those headers over the visible rows, taken in on-screen order, reusing one
 * KRDateSectionView that is rebound and re-measured before each draw. A row whose date is null
 * gets no header and can't be the pinned one. Subclasses change only the header's look and text
 * through bindHeader.
 */
package co.velvovex.klassroom.item_decorator;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.KRDateSectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Date headers above the rows that start a section ("To do for" and the day). Each section row
 * gets headerHeight pixels of space above it for its header. With sticky, the header of the
 * section at the top of the list stays pinned there until the next header pushes it away.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * isSection says whether a position starts a section. getSectionHeader gives the date for a
     * position, or null for none. The pinned header asks it for whichever row is topmost, so it
     * should also answer for rows inside a section.
     */
    public interface SectionCallback {
        boolean isSection(int position);

        Date getSectionHeader(int position);
    }

    private final int headerHeight;
    private final boolean sticky;
    private final int headerOffset;
    private final SectionCallback sectionCallback;
    /**
     * One view serves all headers; it is made with the list's context on the first draw and bound
     * again right before each draw.
     */
    private KRDateSectionView headerView;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky, @NonNull SectionCallback sectionCallback) {
        this(headerHeight, sticky, 0, sectionCallback);
    }

    /**
     * headerOffset moves every header down by that many pixels (up when negative).
     */
    protected RecyclerSectionItemDecoration(int headerHeight, boolean sticky, int headerOffset, @NonNull SectionCallback sectionCallback) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.headerOffset = headerOffset;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The base call zeroes outRect, so non-section rows get no space.
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Top to bottom on screen, whatever the layout direction.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Views that are animating out have no adapter position and get no header.
            if (parent.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
                children.add(child);
            }
        }
        // Child index order need not match screen order, for example in a reversed layout, so the
        // rows are sorted by top.
        Collections.sort(children, (a, b) -> Integer.compare(a.getTop(), b.getTop()));

        boolean first = true;
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            int position = parent.getChildAdapterPosition(child);
            Date date = sectionCallback.getSectionHeader(position);
            if (date == null) {
                continue;
            }
            // Only the first row that has a date can be pinned; rows above it with a null date
            // don't use up the pin.
            boolean pinned = sticky && first;
            first = false;
            if (!pinned && !sectionCallback.isSection(position)) {
                continue;
            }
            KRDateSectionView header = header(parent);
            bindHeader(header, date);
            fixLayoutSize(header, parent);
            // With a row top of 300, headerHeight 40 and no offset, the header spans 260 to 300,
            // exactly the space reserved above the row.
            int top = child.getTop() - headerHeight + headerOffset;
            if (pinned) {
                // The pinned header stays at the top edge. If a later row starts a section, it is
                // pushed up so its bottom meets that row's header: with next top 70 and
                // headerHeight 40, top is -10.
                top = Math.max(0, top);
                for (int j = i + 1; j < children.size(); j++) {
                    View next = children.get(j);
                    if (sectionCallback.isSection(parent.getChildAdapterPosition(next))) {
                        top = Math.min(top, next.getTop() - 2 * headerHeight + headerOffset);
                        break;
                    }
                }
            }
            // save/restore keeps the translation from reaching later headers or other drawing on
            // the canvas.
            c.save();
            c.translate(0, top);
            header.draw(c);
            c.restore();
        }
    }

    protected void bindHeader(KRDateSectionView header, Date date) {
        header.setFormattedText(R.string.lbl_to_do_for, date);
    }

    private KRDateSectionView header(RecyclerView parent) {
        if (headerView == null) {
            headerView = new KRDateSectionView(parent.getContext());
        }
        return headerView;
    }

    private void fixLayoutSize(View view, ViewGroup parent) {
        // Measuring again each time lets new text lay out at full list width and exactly
        // headerHeight, from origin 0,0; the canvas translation places it.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
