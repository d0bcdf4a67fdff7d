/*
 * Draws the option tabs for poll results, with one cell per poll option showing the option text
 * and its total vote count. The active cell is highlighted. Tapping a cell makes it active,
 * redraws every cell, and passes the 0-based position to the ReactionMenuListener.
 */
package co.velvovex.klassroom.activity.postpoll;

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
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import java.util.ArrayList;

public class KRPollResultsAdapter
        extends RecyclerView.Adapter<co.velvovex.klassroom.activity.postpoll.KRPollResultsAdapter.ViewHolder> {

    private ArrayList<Integer> arrReactions;
    private Context context;
    private KRPost post;
    /**
     * A 0-based position of the highlighted option, compared directly with the bind position.
     */
    private int nActiveIndex;
    private ReactionMenuListener reactionMenuListener;

    public KRPollResultsAdapter(Context context, ArrayList<Integer> mDataset, int nActiveIndex, KRPost post) {
        this.arrReactions = mDataset;
        this.context = context;
        this.nActiveIndex = nActiveIndex;
        this.post = post;
    }

    public void setReactionMenuListener(ReactionMenuListener reactionMenuListener) {
        this.reactionMenuListener = reactionMenuListener;
    }

    @Override
    public co.velvovex.klassroom.activity.postpoll.KRPollResultsAdapter.ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.column_vote, parent, false);

        return new co.velvovex.klassroom.activity.postpoll.KRPollResultsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(co.velvovex.klassroom.activity.postpoll.KRPollResultsAdapter.ViewHolder holder, final int position) {
        // Positions are 0-based while getTotalVote takes a 1-based option number. For example,
        // position 0 shows option 1's text followed by its total, such as "Yes (3)".
        holder.txtTitle.setText(post.getPoll().getOptions().get(position) + " (" + post.getPoll().getTotalVote(position + 1) + ")");

        // The active cell shows the status frame with blue text. The others hide the frame and use
        // the normal text color.
        if (position == nActiveIndex) {
            holder.frmStatus.setVisibility(View.VISIBLE);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.krBlue));
        } else {
            holder.frmStatus.setVisibility(View.GONE);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.krText));
        }

        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The highlight is updated before the listener is called, so the strip is already
                // correct when the activity rebuilds its member list.
                nActiveIndex = position;
                notifyDataSetChanged();

                if (reactionMenuListener != null)
                    reactionMenuListener.onChange(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the post's poll options, so the strip shows every option even
        // before the vote lists arrive.
        return post.getPoll().getOptions().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Moves the highlight without a tap and does not notify the listener.
     */
    public void setActiveIndex(int position) {
        nActiveIndex = position;
        notifyDataSetChanged();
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
