/*
 * Binds one row of a swipeable list that shows either albums or groups, plus a leading "create
 * new" row for each kind. The constructor looks up every child view once, and each of the four
 * init methods then rewrites those same views, so a view that an init leaves untouched keeps
 * whatever state the previous bind gave it. The two add-row initialisers disable swiping and hide
 * the selection mark, new-label, divider and options icon. The content initialisers apply the
 * selection highlight, build the thumbnail from the name and row index, and show the options icon
 * again. The item view must be a SwipeLayout, since every init casts itemView to it.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassList;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.image_view.KRPlaceholderView;

import com.zerobranch.layout.SwipeLayout;

public class KRAlbumViewHolder extends RecyclerView.ViewHolder
{
    public TextView lblSubtitle;
    public TextView lblNewAlbum;
    public TextView lblTitle;
    public KRPlaceholderView imgThumbnail;
    public ImageView imgSelected;
    public KRColorImageView imgOptions;
    public FrameLayout frameLayoutAlbumItem;
    public Button btnDelete;
    public Button btnEdit;
    public TextView lblPrivate;
    /**
     * View with id line, hidden by both add-row initialisers.
     */
    public FrameLayout line;

    /**
     * Each lookup runs once per holder, so binding never searches the view tree again; every id
     * must exist in the row layout, or the first call on that view throws a NullPointerException.
     */
    public KRAlbumViewHolder(View itemView)
    {
        super(itemView);
        lblSubtitle = itemView.findViewById(R.id.lblSubtitle);
        lblTitle = itemView.findViewById(R.id.lblTitle);
        imgThumbnail = itemView.findViewById(R.id.imgThumbnail);
        imgSelected = itemView.findViewById(R.id.imgSelected);
        imgOptions = itemView.findViewById(R.id.imgOptions);
        frameLayoutAlbumItem = itemView.findViewById(R.id.fl_album_row_item);
        btnDelete = itemView.findViewById(R.id.btn_delete);
        btnEdit = itemView.findViewById(R.id.btn_edit);
        lblNewAlbum = itemView.findViewById(R.id.textView_new_label);
        lblPrivate = itemView.findViewById(R.id.lblPrivate);
        line = itemView.findViewById(R.id.line);
    }

    /**
     * Turns the row into the create-album entry: swiping is off, the title is in krPrimary, and
     * the add icon stands in for the thumbnail.
     */
    public void initWithAddAlbum()
    {
        ((SwipeLayout) itemView).setEnabledSwipe(false);
        lblTitle.setText(R.string.create_new_album);
        lblSubtitle.setText(R.string.add_everything_inside);
        // Passes the add-album drawable, with null and 0 for the other two thumbnail arguments.
        imgThumbnail.initWithBitmap(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_add_album), null, 0);
        frameLayoutAlbumItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krPrimary));
        imgSelected.setVisibility(View.GONE);
        lblNewAlbum.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        imgOptions.setVisibility(View.GONE);
    }

    /**
     * Same layout as the create-album entry, but with group text, a krPurple title, and lblPrivate
     * hidden as well.
     */
    public void initWithAddList()
    {
        ((SwipeLayout) itemView).setEnabledSwipe(false);
        lblTitle.setText(R.string.create_new_group);
        lblSubtitle.setText(R.string.list_description);
        imgThumbnail.initWithBitmap(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_add_album), null, 0);
        frameLayoutAlbumItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krPurple));
        imgSelected.setVisibility(View.GONE);
        lblNewAlbum.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        lblPrivate.setVisibility(View.GONE);
        imgOptions.setVisibility(View.GONE);
    }

    /**
     * Binds a real album row; swipeEnable decides whether this row can be swiped.
     */
    public void initWithAlbum(KRKlassAlbum album, boolean isSelected, int index, boolean isSelectMode, boolean swipeEnable)
    {
        ((SwipeLayout) itemView).setEnabledSwipe(swipeEnable);
        lblTitle.setText(album.getName());
        // Only a count above 1 picks album_posts; 0 and 1 both use album_post, so 3 gives
        // album_posts with 3 and 0 gives album_post with 0.
        lblSubtitle.setText(itemView.getContext().getString(album.getPostsCount() > 1 ? R.string.album_posts : R.string.album_post, album.getPostsCount()));
        // The highlight needs both flags: a selected album outside select mode is drawn white with
        // no check mark.
        if (isSelected && isSelectMode)
        {
            frameLayoutAlbumItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krGreyLight));
            imgSelected.setVisibility(View.VISIBLE);
        } else
        {
            frameLayoutAlbumItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            imgSelected.setVisibility(View.GONE);
        }
        // No image is passed, only the album name and the row index, so the thumbnail comes from
        // those two values.
        imgThumbnail.initWithImage(null, album.getName(), index);
        imgThumbnail.setRadius(4);
        // Resets the title colour, because an add-row bind on this recycled holder may have set it
        // to krPrimary or krPurple.
        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));
        // Shows the options icon again, since both add-row initialisers hide it.
        imgOptions.setVisibility(View.VISIBLE);
    }

    public void initWithList(KRKlassList list, boolean isSelected, int index, boolean isSelectMode, boolean swipeEnable, boolean isPrivate)
    {
        ((SwipeLayout) itemView).setEnabledSwipe(swipeEnable);
        lblTitle.setText(list.getName());
        // Counts above 1 and a count of 0 use students_number, so only exactly 1 uses
        // list_student; for example, 0 gives students_number with 0 and 1 gives list_student with
        // 1.
        lblSubtitle.setText(itemView.getContext().getString(list.getMembersCount() > 1 || list.getMembersCount() == 0 ? R.string.students_number : R.string.list_student, list.getMembersCount()));
        if (isSelected && isSelectMode)
        {
            frameLayoutAlbumItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krGreyLight));
            imgSelected.setVisibility(View.VISIBLE);
        } else
        {
            frameLayoutAlbumItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            imgSelected.setVisibility(View.GONE);
        }
        imgThumbnail.initWithImage(null, list.getName(), index);
        imgThumbnail.setRadius(4);
        // The private label follows isPrivate on every bind, so a recycled row never keeps the
        // previous group's label.
        lblPrivate.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));
        imgOptions.setVisibility(View.VISIBLE);
    }
}
