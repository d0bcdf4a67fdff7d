/*
 * Binds a class's students into member-view rows and opens a per-student options dialog from
 * either the row or its option control. The dialog always offers Details and Edit, which start
 * other activities with the student and class ids. A third entry, Link or Unlink, depends on
 * whether the student has a parent id and on the class's inSync() value. Link and unlink are not
 * performed here but are forwarded to the listener set by the host activity, which makes the API
 * calls and reloads. The host swaps the list through setData and must notify the adapter itself.
 */
package co.velvovex.klassroom.activity.attendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRStudentDetailsActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class KRManageStudentAdapter extends RecyclerView.Adapter<MemberViewHolder> {

    /**
     * The host implements this to act on the Link and Unlink choices; the adapter only hands over
     * the chosen student.
     */
    interface OnContextMenuItemClicked
    {
        void onLinkStudentClicked(KRKlassStudent student);
        void onUnlinkStudentClicked(KRKlassStudent student);
    }

    private Activity activity;
    /**
     * Rows are shown in this list's order, and getItemCount and onBindViewHolder index into it
     * directly, so it must be non-null.
     */
    ArrayList<KRKlassStudent> data;
    KRKlass klass;

    private OnContextMenuItemClicked onContextMenuItemClicked;

    public void setOnContextMenuItemClicked(OnContextMenuItemClicked onContextMenuItemClicked) {
        this.onContextMenuItemClicked = onContextMenuItemClicked;
    }

    /**
     * Applied in onCreateViewHolder, so only views created after it is assigned receive it.
     */
    public View.OnClickListener onItemClickListener;

    public KRManageStudentAdapter(Activity activity, ArrayList<KRKlassStudent> data, KRKlass klass) {
        this.activity = activity;
        this.data = data;
        this.klass = klass;

    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final KRMemberView memberView = new KRMemberView(parent.getContext());
        MemberViewHolder viewHolder =  new MemberViewHolder(memberView);

        if(onItemClickListener!=null)
        {
            memberView.setOnClickListener(onItemClickListener);
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {

        final KRKlassStudent mItem = data.get(position);

        // Check sync
        holder.initWithKlassStudent(mItem, position, mItem.getParentID() != null || klass.inSync() != 0);


        // Set Display member option
        {
            // Both the option control and the whole row open the same dialog for this row's
            // student.
            holder.setOnOptionSelect(new KRMemberView.OnOptionSelect() {
                @Override
                public void select() {
                    displayOptions(mItem);
                }
            });

        }

        // Row click also shows the options
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayOptions(mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Only the list reference is replaced; the caller must call notifyDataSetChanged for the rows
     * to update.
     */
    public void setData(ArrayList<KRKlassStudent> data) {
        this.data = data;
    }
    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }


    /**
     * Builds the options in display order, then shows them in a titled dialog whose tapped index
     * maps back into the same list.
     */
    private void displayOptions(KRKlassStudent mItem) {

        final ArrayList<DialogOptionsItem> options = new ArrayList<>();

        // --- Add options

        // Display Details
        DialogOptionsItem detailsItem = new DialogOptionsItem(activity.getString(R.string.details), new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {

                Intent intent = new Intent(activity, KRStudentDetailsActivity.class);
                intent.putExtra("isParent", false);
                intent.putExtra("klassStudentID", mItem.getId());
                intent.putExtra("klassID", mItem.getKlassID());
                intent.putExtra("navigation_root", "student");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

            }
        });
        options.add(detailsItem);



        // Edit
        DialogOptionsItem editItem = new DialogOptionsItem(activity.getString(R.string.str_label_edit), new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {

                Gson gson = new Gson();

                Intent i = new Intent(activity, KREditKlassStudentActivity.class);
                i.putExtra("studentID", mItem.getId());
                i.putExtra("klassID", mItem.getKlassID());
                i.putExtra("navigation_root", "student");
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

            }
        });
        options.add(editItem);


        {
            // A null or empty parent id counts as unlinked. For example, parent id "" with
            // inSync() 3 gives Details, Edit, Link; a set parent id gives Details, Edit, Unlink;
            // "" with inSync() 0 gives only Details and Edit.
            if (mItem.getParentID() == null || mItem.getParentID().isEmpty()){
                if(klass.inSync() > 0){
                    options.add(new DialogOptionsItem(activity.getString(R.string.str_label_link_student), () -> {
                        // If no listener was set, choosing Link does nothing.
                        if(onContextMenuItemClicked != null)
                            onContextMenuItemClicked.onLinkStudentClicked(mItem);
                    }));
                }
            } else {
                // Unlink student
                options.add(new DialogOptionsItem(activity.getString(R.string.str_label_unlink_student), () -> {
                    // As with Link, the choice is dropped when no listener is set.
                    if(onContextMenuItemClicked != null)
                        onContextMenuItemClicked.onUnlinkStudentClicked(mItem);
                }));
            }
        }


        // --- Create AlertDialog ---
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.str_dialog_options_title);

        DialogOptionsAdaper adapter = new DialogOptionsAdaper(activity, options);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into options, because the dialog adapter was built from this
                // same list in the same order.
                DialogOptionsItem selected = options.get(which);
                if(selected.clickListener != null)
                {
                    selected.clickListener.onClick();
                }
            }
        });
        builder.show();
    }
}
