/*
 * Shows a class's attendance list as rows filtered by a search text and a status category, and
 * lets the teacher change each student's status and add, view, edit or delete a note. The full
 * list lives in data. updateItems derives dataToShow from it and sorts it, and every position the
 * view asks for indexes dataToShow. The search box and the category menu each store their value
 * and rerun updateItems. studentID marks the student currently picked for a note: while it is set,
 * rows show that pick and ignore clicks. The host learns of loads, status changes and note picks
 * through AdapterEventListener.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.KRAttendanceStudentFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassAttendanceStatus;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendanceItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.KRAttendanceUserViewHolder;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.skydoves.balloon.ArrowConstraints;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRStudentAttendanceAdapter extends ListContainerAdapter implements SearchView.OnQueryTextListener{


    /**
     * Id of the student picked for a note; null means no pick, and that is the only state in which
     * row and note clicks act.
     */
    private String studentID = null;
    /**
     * Search text from the SearchView; null or empty means no name filter.
     */
    private String filter;
    /**
     * Category chosen in the menu. While it is still null, updateItems takes the filtered branch
     * and matches no item, because statusToMenuConverter never returns null.
     */
    private KRAttendanceStudentFilter selectedMenu;
    private final Context context;
    private AdapterEventListener adapterEventListener;
    /**
     * Filtered, sorted view of data that positions index into. It stays null until updateItems
     * first runs, so setData, setSelectedMenu or a query must come before the list asks for a
     * count.
     */
    ArrayList<KRKlassAttendanceItem> dataToShow;
    /**
     * Full unfiltered list. The first constructor leaves it null, so setData must be called before
     * anything triggers updateItems.
     */
    ArrayList<KRKlassAttendanceItem> data;


    public KRStudentAttendanceAdapter(Context context, String studentID) {
        this.context = context;
        this.studentID = studentID;
    }

    public KRStudentAttendanceAdapter(Context context, ArrayList<KRKlassAttendanceItem> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public void updateItems() {
        updateItems(true);
    }

    /**
     * The notify flag only gates onAdapterLoaded; the rows are refreshed either way. A row passes
     * when the filter is empty or the student's full name contains the filter ignoring case, e.g.
     * filter "an" keeps "Ana Ruiz" and "Dan Lee". Outside the all category its status must also
     * map to selectedMenu.
     */
    public void updateItems(boolean notify) {
        dataToShow = new ArrayList<>();
        if (selectedMenu == KRAttendanceStudentFilter.all) {
            for (KRKlassAttendanceItem item : data) {
                if (TextUtil.isNullOrEmpty(filter) || (item.getStudent().getFullName().toLowerCase().contains(filter.toLowerCase()))) {
                    dataToShow.add(item);
                }
            }
        } else {
            for (KRKlassAttendanceItem item : data) {
                if (TextUtil.isNullOrEmpty(filter) || (item.getStudent().getFullName().toLowerCase().contains(filter.toLowerCase()))) {
                    if (statusToMenuConverter(item.getStatus()) == selectedMenu) {
                        dataToShow.add(item);
                    }
                }
            }
        }

        // Orders rows by last name with String.compareTo, which is case-sensitive, so "Zed" sorts
        // before "adams" because capitals come first. Equal last names keep their earlier order,
        // since Collections.sort is stable.
        Collections.sort(dataToShow, new Comparator<KRKlassAttendanceItem>() {
            @Override
            public int compare(KRKlassAttendanceItem item1, KRKlassAttendanceItem item2) {
                KRKlassStudent user1 = item1.getStudent();
                KRKlassStudent user2 = item2.getStudent();
                return user1.getLastName().compareTo(user2.getLastName());
            }
        });

        if (adapterEventListener != null && notify) {
            // Reports whether the result is empty, together with the current filter and the picked
            // student.
            adapterEventListener.onAdapterLoaded(dataToShow.size() == 0, filter, studentID);
        }
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<KRKlassAttendanceItem> getItems() {
        return dataToShow;
    }

    @Override
    public void updateItem(int index) {
        notifyItemChanged(index);
    }

    /**
     * Finds the row with equals on dataToShow, so an item that is filtered out, or equals no shown
     * item, is ignored.
     */
    @Override
    public void updateItem(KRKlassAttendanceItem user) {
        int position = dataToShow.indexOf(user);
        if (position >= 0) {
            updateItem(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflated without a parent, so layout attributes on the item layout's root are not
        // applied.
        View view = View.inflate(context, R.layout.item_klasswork_user, null);
        return new KRAttendanceUserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dataToShow.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        KRAttendanceUserViewHolder userViewHolder = (KRAttendanceUserViewHolder) holder;
        userViewHolder.initWithAttendance(dataToShow.get(position));
        // With a student picked, only that row is marked selected. Otherwise the holder is put
        // into its nothing-selected state.
        if (studentID != null) {
            boolean isSelected = dataToShow.get(position).getStudentID().equalsIgnoreCase(studentID);
            userViewHolder.setSelected(false);
            userViewHolder.setSelected(isSelected);
        } else {
            userViewHolder.setNothingSelected(true);
        }

        // The position is captured at bind time. Each rebuild of dataToShow ends in
        // notifyDataSetChanged, so rows are rebound before the captured value can go stale.
        userViewHolder.itemView.setOnClickListener(v -> {
            if (studentID == null) {
                handleItemClick(position, ((KRAttendanceUserViewHolder) holder).getNoteIconView());
            }
        });

        userViewHolder.setOnNoteItemClick(v -> {
            if (studentID == null) {
                handleNoteItemClick(position, ((KRAttendanceUserViewHolder) holder).getNoteIconView());
            }
        });
    }

    /**
     * Both callbacks return false, so the SearchView still runs its default action. Filtering runs
     * on every keystroke, not only on submit.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        this.filter = s;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        this.filter = s;
        updateItems();
        return false;
    }

    public void setSelectedMenu(KRAttendanceStudentFilter menu) {
        selectedMenu = menu;
        updateItems();
    }

    /**
     * Replaces the full list and rebuilds it, notifying the host through onAdapterLoaded.
     */
    public void setData(ArrayList<KRKlassAttendanceItem> data) {
        this.data = data;
        updateItems(true);
    }

    public void setOnAdapterEventListener(AdapterEventListener adapterEventListener) {
        this.adapterEventListener = adapterEventListener;
    }

    /**
     * Only sets the pick; rows are not rebound here, so callers outside the balloon flow need to
     * refresh the list themselves.
     */
    public void setSelectedAttendance(KRKlassAttendanceItem item) {
        if (item != null) {
            studentID = item.getStudentID();
        } else {
            studentID = null;
        }
    }

    /**
     * Maps a status to its menu category: late goes to tardies, and both justified and unjustified
     * absences go to absent. Any other status maps to all, so such an item can appear only under
     * the all category, which updateItems handles without calling this.
     */
    private KRAttendanceStudentFilter statusToMenuConverter(KRKlassAttendanceStatus status) {
        switch (status) {
            case present:
                return KRAttendanceStudentFilter.present;
            case late:
                return KRAttendanceStudentFilter.tardies;
            case unjustified:
                return KRAttendanceStudentFilter.absent;
            case justified:
                return KRAttendanceStudentFilter.absent;
        }
        return KRAttendanceStudentFilter.all;
    }

    /**
     * Shows the row's note in a balloon above the note icon, at full screen width on phones and
     * 55% of it otherwise. The context must be a LifecycleOwner, or the cast throws.
     */
    private void handleNoteItemClick(int position, KRColorImageView anchor) {
        KRKlassStudent mAttendedStudent = dataToShow.get(position).getStudent();
        Balloon balloon = new Balloon.Builder(context)
                .setArrowSize(10)
                .setArrowConstraints(ArrowConstraints.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setArrowVisible(true)
                .setArrowOrientation(ArrowOrientation.BOTTOM)
                .setCornerRadius(10f)
                .setWidthRatio(ScreenConfig.isPhone(context) ? 1f : 0.55f)
                .setLayout(R.layout.view_attendance_note)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner((LifecycleOwner) context)
                .build();
        balloon.showAlignTop(anchor);


        // Once the balloon content exists, this row becomes the picked one and the host gets
        // onItemSelected with isNewItem false, unlike the add and edit paths, which pass true.
        balloon.setOnBalloonInitializedListener(contentView -> {
            KRColorImageView imgEditIcon = contentView.findViewById(R.id.imgEditColor);
            KRColorImageView imgDeleteIcon = contentView.findViewById(R.id.imgDeleteColor);
            TextView txtNote = contentView.findViewById(R.id.txtNote);


            imgEditIcon.setOnClickListener(v -> {
                balloon.dismiss();
                handleEditNoteOptionClick(position);
            });

            // Delete clears the pick and the note before dismissing; the dismiss listener then
            // clears the pick again and rebinds all rows.
            imgDeleteIcon.setOnClickListener(v -> {
                setSelectedAttendance(null);
                handleDeleteNoteOptionClick(position);
                balloon.dismiss();
            });

            txtNote.setText(dataToShow.get(position).getNote());
            studentID = mAttendedStudent.getId();
            if (adapterEventListener != null) {
                adapterEventListener.onItemSelected(dataToShow.get(position), position, false);
            }
        });

        // On dismissal the pick is cleared and every row is rebound, so row clicks act again.
        balloon.setOnBalloonDismissListener(() -> {
            setSelectedAttendance(null);
            notifyDataSetChanged();
        });
    }


    /**
     * Builds a vertical dialog of four status choices, then either Add note or View note depending
     * on whether the row already has a note, then Cancel. View note reuses the row's note icon as
     * the balloon anchor.
     */
    private void handleItemClick(int position, KRColorImageView anchor) {
        ArrayList<DialogButton> buttonList = new ArrayList<>();

        buttonList.add(new DialogButton(TextUtil.capitalizeFirstLetter(context.getString(R.string.kr_attendance_present)), false, v -> handleAttTypeClick(position, KRKlassAttendanceStatus.present)));
        buttonList.add(new DialogButton(TextUtil.capitalizeFirstLetter(context.getString(R.string.kr_attendance_late)), false, v -> handleAttTypeClick(position, KRKlassAttendanceStatus.late)));
        buttonList.add(new DialogButton(context.getText(R.string.kr_attendance_justified_absence), false, v -> handleAttTypeClick(position, KRKlassAttendanceStatus.justified)));
        buttonList.add(new DialogButton(context.getText(R.string.kr_attendance_unjustified_absence), false, v -> handleAttTypeClick(position, KRKlassAttendanceStatus.unjustified)));

        if (TextUtil.isNullOrEmpty(dataToShow.get(position).getNote())) {
            buttonList.add(new DialogButton(context.getText(R.string.lbl_attandance_dialog_add_note), false, v -> handleAddNodeOptionClick(position)));
        } else {
            buttonList.add(new DialogButton(context.getText(R.string.lbl_attandance_dialog_view_note), false, v -> handleNoteItemClick(position, anchor)));
        }

        buttonList.add(new DialogButton(context.getText(R.string.cancel), true, null));

        new CustomAlertDialog.Builder(context)
                .setTitle(R.string.st_tab_attendance)
                .setDescription(R.string.lbl_attandance_dialog_title)
                .setButtonsVertical(buttonList)
                .setCancelable(true)
                .show();
    }

    /**
     * Changes the item in place without rerunning updateItems, so a row whose new status no longer
     * matches the chosen category stays visible until the next rebuild.
     */
    private void handleAttTypeClick(int position, KRKlassAttendanceStatus status) {
        dataToShow.get(position).setStatus(status);
        if (adapterEventListener != null) {
            adapterEventListener.onDataChanged();
        }
        notifyItemChanged(position);
    }

    /**
     * Picks the row and tells the host with isNewItem true. Rebinding every row shows the pick and
     * blocks further clicks until the pick is cleared.
     */
    private void handleAddNodeOptionClick(int position) {
        studentID = dataToShow.get(position).getStudentID();
        if (adapterEventListener != null) {
            adapterEventListener.onItemSelected(dataToShow.get(position), position, true);
        }
        notifyDataSetChanged();
    }


    /**
     * Same steps as the add path, reached from the balloon's edit icon.
     */
    private void handleEditNoteOptionClick(int position) {
        studentID = dataToShow.get(position).getStudentID();
        if (adapterEventListener != null) {
            adapterEventListener.onItemSelected(dataToShow.get(position), position, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the note in place. Unlike a status change, the host gets no onDataChanged call.
     */
    private void handleDeleteNoteOptionClick(int position) {
        dataToShow.get(position).setNote(null);
        notifyDataSetChanged();
    }


    /**
     * Callbacks to the host: onAdapterLoaded after each notifying rebuild, onDataChanged after a
     * status change, and onItemSelected when a row is picked for a note.
     */
    public interface AdapterEventListener {
        void onAdapterLoaded(boolean isEmpty, String filter, String studentID);

        void onDataChanged();

        void onItemSelected(KRKlassAttendanceItem item, int index, boolean isNewItem);
    }
}
