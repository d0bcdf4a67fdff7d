/*
 * Displays a fixed list of students as member rows, sorted by last name when the adapter is
 * constructed. Binding only fills each row from its student; this adapter keeps no selection. A
 * click listener can be attached to each row view when it is created.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRSelectStudentAdapter extends RecyclerView.Adapter<MemberViewHolder> {

    private int[] colors = new int[]{
            R.color.krPurple,
            R.color.krRed,
            R.color.krLightOrange,
            R.color.krTurquoise
    };

    private int[] backgroudColors = new int[]{
            R.drawable.purple_oval_shape,
            R.drawable.red_oval_shape,
            R.drawable.yellow_oval_shape,
            R.drawable.turquoise_oval_shape
    };

    LayoutInflater inflater;
    Activity activity;
    /**
     * The caller's list itself, reordered in place by the constructor.
     */
    ArrayList<KRStudent> arrItems;

    public View.OnClickListener onItemClickListener;

    public KRSelectStudentAdapter(Activity activity, ArrayList<KRStudent> arrItems) {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrItems = arrItems;
        // Sorting happens once, on the caller's list. Collections.sort is stable, so students with
        // equal last names (ignoring case) keep their input order.
        Collections.sort(arrItems, new Comparator<KRStudent >() {
            @Override
            public int compare(KRStudent s1, KRStudent s2) {
                return s1.getLastName().compareToIgnoreCase(s2.getLastName());
            }
        });
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        KRMemberView krMemberView = new KRMemberView(viewGroup.getContext());
        MemberViewHolder viewHolder = new MemberViewHolder(krMemberView);
        // Only holders created after onItemClickListener is set receive it.
        if (onItemClickListener != null) {
            krMemberView.setOnClickListener(onItemClickListener);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        KRStudent student = arrItems.get(position);
        holder.initWithStudent(student, position);
    }

    @Override
    public int getItemCount() {
        return arrItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions.
        return position;
    }
}
