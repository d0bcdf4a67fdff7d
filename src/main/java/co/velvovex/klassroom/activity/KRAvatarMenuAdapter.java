/*
 * Backs a RecyclerView of text tabs, one per KRAvatarList entry, with at most one row highlighted
 * at a time. Binding shows the status frame and blue text on the row whose position equals
 * nActiveIndex, and hides the frame with normal text on every other row. Tapping a title moves the
 * highlight to that row, rebinds the whole list, then reports the tapped position to the optional
 * ReactionMenuListener. setActiveIndex moves the highlight the same way but does not notify the
 * listener.
 */
package co.velvovex.klassroom.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.ReactionMenuListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvatarList;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class KRAvatarMenuAdapter extends RecyclerView.Adapter<KRAvatarMenuAdapter.ViewHolder> {

    private ArrayList<KRAvatarList> objects;
    private Context context;
    /**
     * Position of the highlighted row; a value outside 0..size-1, such as -1, leaves every row
     * unhighlighted.
     */
    private int nActiveIndex;
    private ReactionMenuListener reactionMenuListener;

    public KRAvatarMenuAdapter(Context context, final ArrayList<KRAvatarList> objects, int nActiveIndex) {
        this.objects = objects;
        this.context = context;
        this.nActiveIndex = nActiveIndex;
    }

    public void setReactionMenuListener(ReactionMenuListener reactionMenuListener) {
        this.reactionMenuListener = reactionMenuListener;
    }

    @Override
    public KRAvatarMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.column_vote, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(KRAvatarMenuAdapter.ViewHolder holder, final int position) {
        holder.txtTitle.setText(StringUtils.capitalize(this.objects.get(position).getName()));

        if ( position == nActiveIndex ) {
            holder.frmStatus.setVisibility(View.VISIBLE);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.krBlue));
        }
        else {
            holder.frmStatus.setVisibility(View.GONE);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.krText));
        }

        // The position is captured when the row is bound, and each click rebinds every row, so
        // later clicks report the position as of the latest bind.
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nActiveIndex = position;
                // A full refresh is needed because the previously highlighted row must also be
                // redrawn without its highlight.
                notifyDataSetChanged();

                if ( reactionMenuListener != null )
                    reactionMenuListener.onChange(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.objects.size();
    }

    public void setActiveIndex(int idx) {
        nActiveIndex = idx;
        notifyDataSetChanged();
    }

    /**
     * Ids are simply positions, so they follow the slot and not the item's content.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout frmStatus;
        TextView txtTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            frmStatus = (FrameLayout) itemView.findViewById(R.id.frm_column_status);
            txtTitle = (TextView) itemView.findViewById(R.id.txt_column_title);
        }
    }
}
