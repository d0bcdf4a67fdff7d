/*
 * Lists students as member rows and, when a row's option control is used, opens a dialog with
 * Details and Edit entries. Each entry starts its activity with the student's id, the class id
 * when one was set through setKlass, and a navigation root, then plays a slide-up transition. The
 * list is shown as given; setData swaps it and refreshes every row.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRStudentDetailsActivity;
import co.velvovex.klassroom.activity.student.KREditStudentActivity;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class KRStudentListAdapter extends RecyclerView.Adapter<MemberViewHolder> {

    Activity activity;
    LayoutInflater inflater;
    ArrayList<KRStudent> data;
    KRKlass klass;
    /**
     * Applied only in onCreateViewHolder, so it must be set before rows are created; holders made
     * earlier don't get it.
     */
    public View.OnClickListener onItemClickListener;

    public KRStudentListAdapter(Activity activity, ArrayList<KRStudent> data) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    public void setKlass(KRKlass klass) {
        this.klass = klass;
    }

    public void setData(ArrayList<KRStudent> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        KRMemberView memberObj = new KRMemberView(parent.getContext());
        MemberViewHolder holder = new MemberViewHolder(memberObj);

        if (onItemClickListener != null) {
            memberObj.setOnClickListener(onItemClickListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {

        KRStudent mItem = data.get(position);

        holder.initWithStudent(mItem, position);
        // A new callback is set on each bind, so a recycled holder always opens options for the
        // student it now shows.
        holder.setOnOptionSelect(new KRMemberView.OnOptionSelect() {
            @Override
            public void select() {
                displayOptions(mItem);
            }
        });
    }

    /**
     * Entries are added in display order, and the same list backs the dialog adapter, so the which
     * index from a tap maps straight to its entry.
     */
    private void displayOptions(KRStudent mItem) {

        ArrayList<DialogOptionsItem> options = new ArrayList<>();
        options.add(new DialogOptionsItem(activity.getString(R.string.details), new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                KRStudent mCacheStudentObj = mItem;
                Intent detailsIntent = new Intent(activity, KRStudentDetailsActivity.class);
                // The details screen gets isParent true, which the edit path does not send.
                detailsIntent.putExtra("isParent", true);
                detailsIntent.putExtra("studentID", mCacheStudentObj.getId());

                // klassID is sent only when setKlass was called with a class; otherwise the extra
                // is absent.
                if (klass != null) {
                    detailsIntent.putExtra("klassID", klass.getId());
                }

                detailsIntent.putExtra("navigation_root", "studentdet");
                activity.startActivity(detailsIntent);
                activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

            }

        }));

        options.add(new DialogOptionsItem(activity.getString(R.string.str_label_edit), new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                KRStudent mCacheStudentObj = mItem;

                Gson gson = new Gson();

                Intent editIntent = new Intent(activity, KREditStudentActivity.class);
                editIntent.putExtra("studentID", mCacheStudentObj.getId());
                editIntent.putExtra("navigation_root", "studentdet");

                if (klass != null) {
                    editIntent.putExtra("klassID", klass.getId());
                }

                activity.startActivity(editIntent);
                activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        }));

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.str_dialog_options_title);

        DialogOptionsAdaper optionsAdapter = new DialogOptionsAdaper(activity, options);
        b.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogOptionsItem item = options.get(which);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });

        b.show();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Ids equal positions, so an id follows the slot, not the student, when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
