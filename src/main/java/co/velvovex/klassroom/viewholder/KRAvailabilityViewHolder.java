/*
 * Binds one time-slot row in a sectioned list, with a start-to-end time title and a duration
 * subtitle. Depending on selectable, it installs a single click listener, either on the whole row
 * to select the slot or on the icon to delete it. Both handlers read the listener field when
 * tapped, so setOnSelectListener works whether it is called before or after init.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

public class KRAvailabilityViewHolder extends SectionedViewHolder
{
    TextView txtTitle;
    TextView txtSubtitle;
    public KRColorImageView imgIcon;
    OnSelectListener onSelectListener;
    KRAvailability availability;
    boolean selectMode = false;

    public KRAvailabilityViewHolder(View itemView)
    {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtSubtitle = itemView.findViewById(R.id.txtSubtitle);
        imgIcon = itemView.findViewById(R.id.imgIcon);
    }

    /**
     * Only one of the two views gets a new listener per bind; the other keeps any listener from an
     * earlier bind of this recycled holder.
     */
    public void initWithAvailability(KRAvailability availability, boolean selectable)
    {
        this.availability = availability;
        // The title joins the two converted times with " - ", for example "09:00 - 09:30" in
        // whatever format DateUtil returns.
        txtTitle.setText(DateUtil.convertTimeToString(itemView.getContext(), availability.getStartDate()) + " - " +
                DateUtil.convertTimeToString(itemView.getContext(), availability.getEndDate()));
        // The duration value fills the d_minutes format string.
        txtSubtitle.setText(itemView.getContext().getString(R.string.d_minutes, availability.getDuration()));
        if (selectable)
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A null listener makes the tap do nothing.
                    if (onSelectListener != null)
                        onSelectListener.onSelect(availability);
                }
            });
        else
            imgIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onSelectListener != null)
                        onSelectListener.onDelete(availability);
                }
            });
    }

    public void setSelectMode(boolean selectMode)
    {
        this.selectMode = selectMode;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener)
    {
        this.onSelectListener = onSelectListener;
    }

    /**
     * onSelect fires from a row tap in selectable mode, and onDelete fires from an icon tap
     * otherwise.
     */
    public interface OnSelectListener
    {
        void onSelect(KRAvailability availability);
        void onDelete(KRAvailability availability);
    }
}
