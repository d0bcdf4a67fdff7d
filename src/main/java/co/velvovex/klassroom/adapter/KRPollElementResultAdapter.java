/*
 * Shows a poll's results: each option's label, whether the current user's vote includes it, a bar
 * with a percentage, and the vote count. Which numbers are visible depends on the poll's
 * show-results setting, ownership and multiple-choice mode. While the poll is open, a user with a
 * recorded vote can tap a row and confirm undoing that vote through post.vote.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.util.Date;

public class KRPollElementResultAdapter extends RecyclerView.Adapter<KRPollElementResultAdapter.ViewHolder> {

    private KRPost post;
    private Context context;

    public KRPollElementResultAdapter(Context context, KRPost post) {
        this.post = post;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attach_poll_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        KRPostPoll postPoll = post.getPoll();
        holder.txtOption.setText(post.getPoll().getOptions().get(position));
        // A row is checked when the decimal text of the user's poll value contains the option
        // number as text; for example, a value of 23 checks the rows for options 2 and 3.
        if (String.valueOf(post.getUserPoll()).contains(String.valueOf(position + 1))) {
            holder.imgChecked.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.icon_check_round));
        } else {
            holder.imgChecked.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.icon_uncheck));
        }
        // Percentages are rounded to whole numbers; for example, 33.4 becomes 33.
        int valuePercent = (int) Math.round(postPoll.getPercentVotes(position + 1));
        holder.txtResult.setText(valuePercent + "%");
        // The bar's width is a layout weight equal to the percentage but at least 1, so an option
        // with 0% still shows a thin bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, valuePercent));
        // The percentage is shown only to the owner or when results are public, and never for
        // multiple-choice polls. The vote count follows the same public-or-owner rule without the
        // multiple-choice exception.
        holder.txtResult.setVisibility((postPoll.isShowResults() || post.isOwner()) && !postPoll.isMultiple() ? View.VISIBLE : View.GONE);
        holder.txtVotes.setVisibility(!postPoll.isShowResults() && !post.isOwner() ? View.GONE : View.VISIBLE);
        // The plural string is used for more than one vote. Both 0 and 1 use the singular string.
        holder.txtVotes.setText(this.context.getString(postPoll.getTotalVote(position + 1) > 1 ? R.string.votes : R.string.vote, postPoll.getTotalVote(position + 1)));
        holder.line.setLayoutParams(layoutParams);
        // Undo is offered to non-owners, or to owners who take part in their own poll. It is never
        // offered when the post's klass is marked ghost.
        if ((!post.isOwner() || postPoll.isSelfParticipate()) && (post.getKlass() == null || !post.getKlass().isGhost())) {
            // Undo is offered only while the poll is still open and the user has a non-zero
            // recorded vote.
            if (postPoll.getEnds().getTime() > new Date().getTime() && post.getUserPoll() != 0) {
                final KRPollElementResultAdapter.ViewHolder me = holder;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDialog.showAlertMsg(me.itemView.getContext(), me.itemView.getContext().getString(R.string.app_name),
                                me.itemView.getContext().getString(R.string.str_dialog_title_undo_vote), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming withdraws the user's whole recorded vote;
                                        // cancelling does nothing.
                                        post.vote(post.getUserPoll(), false, null);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                });
            } else {
                // Clears any listener left on a recycled row, so a tap does nothing when the poll
                // has ended or the user has no vote.
                holder.itemView.setOnClickListener(null);
            }
        }

    }

    @Override
    public int getItemCount() {
        return post.getPoll().getOptions().size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtOption, txtResult, txtVotes;
        ImageView imgChecked;
        FrameLayout line;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtResult = itemView.findViewById(R.id.txtResult);
            txtOption = itemView.findViewById(R.id.txtOption);
            imgChecked = itemView.findViewById(R.id.imgChecked);
            line = itemView.findViewById(R.id.line);
            txtVotes = itemView.findViewById(R.id.txtVotes);
        }
    }
}
