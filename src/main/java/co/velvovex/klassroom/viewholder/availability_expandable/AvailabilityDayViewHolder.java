/*
 * Binds one day's header row in an expandable availability list, showing the date text and an
 * availability count and switching between an expanded and a collapsed look. The expandable list
 * library calls expand and collapse, and both go through setOpened, so the open icon, arrow angle
 * and count visibility always change together.
 */
package co.velvovex.klassroom.viewholder.availability_expandable;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Represents the Viewholder of each Day of the Group RecyclerView
 */
public class AvailabilityDayViewHolder extends GroupViewHolder {

    private TextView txtDateTime;
    private TextView txtCount;
    private KRColorImageView imgAvailabilityOpen;
    private KRColorImageView imgArrow;

    public AvailabilityDayViewHolder(View itemView) {
        super(itemView);
        txtDateTime = (TextView) itemView.findViewById(R.id.txt_expandable_date_time);
        txtCount = (TextView) itemView.findViewById(R.id.txt_expandable_availability_count);
        imgAvailabilityOpen = (KRColorImageView) itemView.findViewById(R.id.img_expandable_availability);
        imgArrow = (KRColorImageView) itemView.findViewById(R.id.img_expandable_availability_arrow);
    }

    public void setTxtDateTime(String text) {
        this.txtDateTime.setText(text);
    }

    public void setTxtCount(int count) {
        // The count is shown as plain decimal text, so a count of 0 still shows as "0".
        this.txtCount.setText(String.valueOf(count));
    }

    public void setImgAvailabilityOpenVisibility(int visibility) {
        this.imgAvailabilityOpen.setVisibility(visibility);
    }

    /**
     * Show or hide the details of the daily availabilities
     *
     * @param expanded true if the parent row is expanded using an arrow and false if the row is collapsed
     */
    public void setOpened(boolean expanded) {
        // Expanded shows the open icon and points the arrow at 270 degrees; the count turns
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (expanded) {
            setImgAvailabilityOpenVisibility(View.VISIBLE);
            animateArrow(270f);
            this.txtCount.setVisibility(View.INVISIBLE);
        } else {
            // Collapsed removes the icon with GONE, freeing its space, and turns the arrow back to
            // 90 degrees.
            setImgAvailabilityOpenVisibility(View.GONE);
            animateArrow(90f);
            this.txtCount.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void expand() {
        setOpened(true);
    }

    @Override
    public void collapse() {
        setOpened(false);
    }

    private void animateArrow(float rotate) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(imgArrow, "rotation", rotate);
        // A zero duration makes the rotation jump straight to the target angle; the angle is
        // absolute, so repeating a call with the same value leaves the arrow unchanged.
        animator.setDuration(0);
        animator.start();
    }

}
