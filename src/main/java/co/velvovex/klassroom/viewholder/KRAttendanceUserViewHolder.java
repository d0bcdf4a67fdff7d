/*
 * Binds one student row of an attendance list to a KRKlassworkUserView, which shows the student's
 * picture and name together with a colour and a drawable taken from the attendance status. A note
 * icon appears when the item has a non-empty note. The selection methods dim other rows while one
 * is chosen, and a separate listener setter routes taps on the note icon.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRAttendanceStatusManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendanceItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.avatar.KRKlassworkUserView;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class KRAttendanceUserViewHolder extends RecyclerView.ViewHolder
{
    public KRKlassworkUserView krKlassworkUserView;

    public KRAttendanceUserViewHolder(View itemView)
    {
        super(itemView);
        krKlassworkUserView = itemView.findViewById(R.id.krKlassworkUserView);
    }

    /**
     * A selected row is fully opaque and shows its note icon, while an unselected one drops to 0.3
     * alpha and hides the icon whether or not a note exists.
     */
    public void setSelected(boolean isSelected)
    {
        if (isSelected)
        {
            krKlassworkUserView.setAlpha(1);
            krKlassworkUserView.showNoteIcon(true);
        } else
        {
            krKlassworkUserView.setAlpha(0.3f);
            krKlassworkUserView.showNoteIcon(false);
        }
    }

    /**
     * Restores only opacity when nothing is selected and leaves the note icon as the last call set
     * it; passing false does nothing.
     */
    public void setNothingSelected(boolean isNothingSelected)
    {
        if (isNothingSelected)
            krKlassworkUserView.setAlpha(1);
    }

    public void setOnNoteItemClick(View.OnClickListener onClickListener)
    {
        krKlassworkUserView.setOnNoteItemClick(onClickListener);
    }

    public KRColorImageView getNoteIconView()
    {
        return krKlassworkUserView.getImgEditColorView();
    }

    /**
     * Assumes the item has a student, because the student's fields are read without a null check.
     */
    public void initWithAttendance(KRKlassAttendanceItem krKlassAttendanceItem)
    {
        KRKlassStudent krKlassStudent = krKlassAttendanceItem.getStudent();
        // The status manager maps the item's status to the colour and drawable that are passed to
        // the user view.
        KRAttendanceStatusManager attendanceStatusManager = new KRAttendanceStatusManager(krKlassAttendanceItem.getStatus());
        krKlassworkUserView.initWithImage(krKlassStudent.getThumbImageUrl(), krKlassStudent.getFirstName(),
                krKlassStudent.getLastName(), attendanceStatusManager.getColor(), attendanceStatusManager.getDrawable());
        // Null and empty notes both hide the icon.
        krKlassworkUserView.showNoteIcon(!TextUtil.isNullOrEmpty(krKlassAttendanceItem.getNote()));
    }
}
