/*
 * Binds a student row in a subscription detail list, using a grey card and a check mark for
 * selected students. A tap, enabled by setSelectable, reports only the student id kept by
 * initWithStudent. The holder never changes its own look on tap, so the new state must come back
 * through setSelected or a rebind.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.views.image_view.KRPlaceholderView;

public class KRSubscriptionDetailStudentViewHolder extends RecyclerView.ViewHolder {
    public TextView lblTitle;
    public KRPlaceholderView imgThumbnail;
    public ImageView imgSelected;

    public CardView cvStudentRow;

    /**
     * Id of the last bound student, sent on taps; null until initWithStudent runs.
     */
    private String id;
    private OnCheckListener onCheckListener;

    public KRSubscriptionDetailStudentViewHolder(View view) {
        super(view);

        lblTitle = view.findViewById(R.id.lblTitle);
        imgThumbnail = view.findViewById(R.id.imgThumbnail);
        imgSelected = view.findViewById(R.id.imgSelected);
        cvStudentRow = view.findViewById(R.id.cv_student_row);
    }

    /**
     * The thumbnail gets a null image, so it draws from the first name and the given placeholder
     * resource. setSelected runs before the thumbnail and colour steps.
     */
    public void initWithStudent(KRStudent student, boolean selectedStudent, final int defaultPlaceholderRes) {
        lblTitle.setText(student.getFullName());
        id = student.getId();
        setSelected(selectedStudent);
        imgThumbnail.initWithImage(null, student.getFirstName(), defaultPlaceholderRes);

        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));
    }

    public void setImgThumbnailVisibislity(int visibility) {
        imgThumbnail.setVisibility(visibility);
    }

    /**
     * The click listener is attached only here, so a row never given setSelectable does not report
     * taps. Passing false hides the check mark but still attaches the listener.
     */
    public void setSelectable(boolean selectable) {
        imgSelected.setVisibility(selectable ? View.VISIBLE : View.GONE);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCheckListener != null)
                    onCheckListener.onSelect(id);
            }
        });
    }

    /**
     * Also sets the check mark's visibility, so whichever of this and setSelectable runs last
     * decides whether the mark shows.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            cvStudentRow.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.colorGrayPost));
            imgSelected.setVisibility(View.VISIBLE);
        } else {
            cvStudentRow.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            imgSelected.setVisibility(View.GONE);
        }
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    public interface OnCheckListener {
        void onSelect(String id);
    }
}
