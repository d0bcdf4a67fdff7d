/*
 * Binds one student avatar in a klasswork status list, colouring it from the student's status. A
 * student with status none is drawn without the status circle and faded; setSelected separately
 * fades the inner avatar view.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRKlassworkStatusManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.views.avatar.KRKlassworkUserView;

public class KRKlassworkUserViewHolder extends RecyclerView.ViewHolder {

    public KRKlassworkUserView krKlassworkUserView;

    public KRKlassworkUserViewHolder(View itemView) {
        super(itemView);
        krKlassworkUserView = (KRKlassworkUserView) itemView.findViewById(R.id.krKlassworkUserView);
    }

    public void initWithUser(KRStudent student, KRKlassworkStudentStatus status, boolean requiredReply) {

        KRKlassworkStatusManager krKlassworkStatusManager = new KRKlassworkStatusManager(status, requiredReply);

        krKlassworkUserView.initWithImage(student.getThumbImageUrl(), student.getFirstName(), student.getLastName(), krKlassworkStatusManager.getColor(), krKlassworkStatusManager.getDrawable());
        // Status none hides the status circle and fades the whole row to 0.3 alpha.
        krKlassworkUserView.setCircleVisible(status != KRKlassworkStudentStatus.none);
        itemView.setAlpha(status != KRKlassworkStudentStatus.none ? 1 : 0.3f);
    }

    /**
     * This alpha is set on the inner view, while initWithUser sets itemView's alpha, so the two
     * multiply. For example, an unselected student with status none draws at 0.3 × 0.3 = 0.09.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            krKlassworkUserView.setAlpha(1f);
        } else {
            krKlassworkUserView.setAlpha(0.3f);
        }
    }
}
