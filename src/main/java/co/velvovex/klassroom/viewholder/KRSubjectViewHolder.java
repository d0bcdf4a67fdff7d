/*
 * Binds a subject row in one of two modes: a fixed "create subject" entry, or a real subject with
 * a colour avatar, an optional checked highlight and edit/delete actions. Edit and delete reach
 * the same OnActionListener by two routes, swipe-revealed buttons and an options dialog opened
 * from imgOptions. Each route checks the listener for null when tapped, not when bound, so
 * setOnActionListener may come before or after initWithSubject.
 */
package co.velvovex.klassroom.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassSubject;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.image_view.KRPlaceholderView;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;

public class KRSubjectViewHolder extends RecyclerView.ViewHolder {
    public TextView lblSubtitle;
    public TextView lblTitle;
    public KRPlaceholderView imgThumbnail;
    public ImageView imgSelected;
    public FrameLayout flSubjectRowItem;
    public TextView txtNewLabel;
    public SwipeLayout swipeLayout;
    public Button btnDelete;
    public Button btnEdit;
    public KRColorImageView imgOptions;
    private KRAvatarView krAvatarView;

    private KRSubjectViewHolder.OnActionListener onActionListener;

    private boolean isSelected;

    public KRSubjectViewHolder(View view) {
        super(view);
        lblSubtitle = view.findViewById(R.id.lblSubtitle);
        lblTitle = view.findViewById(R.id.lblTitle);
        krAvatarView = view.findViewById(R.id.krAvatarView);
        imgThumbnail = view.findViewById(R.id.imgThumbnail);
        imgSelected = view.findViewById(R.id.imgSelected);
        flSubjectRowItem = view.findViewById(R.id.flSubjectRowItem);
        btnDelete = view.findViewById(R.id.btn_delete);
        btnEdit = view.findViewById(R.id.btn_edit);
        txtNewLabel = view.findViewById(R.id.txtNewLabel);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        imgOptions = view.findViewById(R.id.imgOptions);
    }

    /**
     * Swipe is disabled so the edit and delete buttons can't be revealed. The avatar is swapped
     * for an add icon in the thumbnail, the title takes krPrimary, and the check mark and options
     * icon are hidden.
     */
    public void initWithAddSubject() {
        swipeLayout.setEnabledSwipe(false);
        lblTitle.setText(R.string.lbl_klasswork_create_subject);
        krAvatarView.setVisibility(View.GONE);
        imgThumbnail.setVisibility(View.VISIBLE);
        imgThumbnail.initWithBitmap(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_add_album), "", 0);
        flSubjectRowItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krPrimary));
        imgSelected.setVisibility(View.GONE);
        txtNewLabel.setVisibility(View.GONE);
        imgOptions.setVisibility(View.GONE);
    }

    /**
     * The row is highlighted and shows the check mark only when selectedSubject and checkbox are
     * both true. A selected subject in a list without checkboxes looks like any other row. Swipe
     * is enabled only when editable is true.
     */
    public void initWithSubject(KRKlassSubject subject, boolean selectedSubject, boolean checkbox, boolean editable) {
        isSelected = selectedSubject;
        swipeLayout.setEnabledSwipe(editable);
        lblTitle.setText(subject.getName());

        if (selectedSubject && checkbox) {
            flSubjectRowItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krTextHint));
            imgSelected.setVisibility(View.VISIBLE);
        } else {
            flSubjectRowItem.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            imgSelected.setVisibility(View.GONE);
        }
        krAvatarView.setVisibility(View.VISIBLE);
        imgThumbnail.setVisibility(View.GONE);
        imgOptions.setVisibility(View.VISIBLE);
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, such as
        // one missing the leading #, so the subject must carry a valid colour string.
        krAvatarView.initWithColor(Color.parseColor(subject.getColor()));
        lblTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));

        // Listeners are replaced on every bind so they capture the current subject; a recycled row
        // never reports the subject it showed before.
        btnDelete.setOnClickListener((view) -> {
            if (onActionListener != null)
                onActionListener.onDeleteClicked(subject);
        });

        btnEdit.setOnClickListener((view) -> {
            if (onActionListener != null)
                onActionListener.onEditClicked(subject);
        });

        // Builds a new vertical three-button dialog on each tap, titled with the subject name.
        // Edit and Delete call the same listener methods as the swipe buttons; Cancel has no click
        // action.
        imgOptions.setOnClickListener(view -> {
            ArrayList<DialogButton> buttonArrayList = new ArrayList<>();
            buttonArrayList.add(new DialogButton(itemView.getContext().getText(R.string.str_label_edit), false,
                    view1 -> {
                        if (onActionListener != null)
                            onActionListener.onEditClicked(subject);
                    })
            );
            buttonArrayList.add(new DialogButton(itemView.getContext().getText(R.string.str_label_delete), false,
                    view1 -> {
                        if (onActionListener != null)
                            onActionListener.onDeleteClicked(subject);
                    })
            );
            buttonArrayList.add(new DialogButton(itemView.getContext().getText(R.string.str_label_cancel), true, null));

            new CustomAlertDialog.Builder(itemView.getContext())
                    .setTitle(subject.getName())
                    .setButtonsVertical(buttonArrayList)
                    .setCancelable(true)
                    .show();
        });
    }

    /**
     * Read only when a button is tapped, so replacing it takes effect for rows that are already
     * bound.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onEditClicked(KRKlassSubject subject);

        void onDeleteClicked(KRKlassSubject subject);
    }
}
