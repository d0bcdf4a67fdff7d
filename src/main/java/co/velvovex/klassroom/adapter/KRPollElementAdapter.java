/*
 * Lists the options of a post's poll as buttons the user can toggle while the poll is still open.
 * The chosen options are kept in a map the caller reads through getSelectedIndex. Each toggle
 * recolors its row and tells the listener the 1-based option number.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import java.util.Date;
import java.util.HashMap;

public class KRPollElementAdapter extends RecyclerView.Adapter<KRPollElementAdapter.ViewHolder> {

    private KRPost post;
    private Context context;
    private OnSelectListener onSelectListener;
    /**
     * Keys are 1-based option numbers (position + 1). A key that is present means the option is
     * selected, and its value is always true.
     */
    private HashMap<Integer, Boolean> selectedIndex = new HashMap<>();

    public KRPollElementAdapter(Context context, KRPost post) {
        this.post = post;
        this.context = context;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }


    /**
     * Returns the map itself, so later toggles show up in what the caller holds.
     */
    public HashMap<Integer, Boolean> getSelectedIndex() {
        return selectedIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attach_poll_options, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.btnOption.setText(post.getPoll().getOptions().get(position));

        // Blue marks an unselected option and green a selected one.
        if (!selectedIndex.containsKey(position + 1)) {
            holder.btnOption.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_rounded_blue));
        } else {
            holder.btnOption.setBackground(ContextCompat.getDrawable(this.context, R.drawable.button_rounded_green));

        }

        // Rows get a click listener only while the poll's end is in the future. After that,
        // options are shown but cannot be toggled.
        if (post.getPoll().getEnds().getTime() > new Date().getTime()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: tapping the first row adds key 1 and tapping it again removes it.
                    // The listener gets 1 both times, so it must check the map to learn the new
                    // state.
                    if (selectedIndex.containsKey(position + 1)) {
                        selectedIndex.remove(position + 1);
                    } else {
                        selectedIndex.put(position + 1, true);
                    }
                    notifyItemChanged(position);
                    if (onSelectListener != null)
                        onSelectListener.onSelect(position + 1);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return post.getPoll().getOptions().size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView btnOption;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            btnOption = itemView.findViewById(R.id.btnOption);
        }
    }

    public interface OnSelectListener {
        void onSelect(int index);
    }
}
