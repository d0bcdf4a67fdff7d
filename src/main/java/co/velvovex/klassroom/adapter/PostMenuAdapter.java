/*
 * Renders the post category tabs of a klass from a KRPostMenu list, highlighting the one at
 * selectedItem. Tapping a tab stores its position, redraws every tab and reports that entry to the
 * PostMenuListener, while setSelectedItem moves the highlight without calling the listener. The
 * request tab also carries a badge fed by the klass's unprocessed plus unread request counts.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.PostMenuListener;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.text_view.BadgeTextView;

import java.util.ArrayList;

public class PostMenuAdapter extends RecyclerView.Adapter<PostMenuAdapter.ViewHolder> {

    private ArrayList<KRPostMenu> menu;
    private Context context;
    /**
     * Index into menu of the highlighted tab; starting at 0 highlights the first entry.
     */
    private int selectedItem = 0;
    private PostMenuListener postMenuListener;
    private KRKlass klass;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mLabel;
        public FrameLayout mStatus;

        public BadgeTextView klassBadge;

        public ViewHolder(View v) {
            super(v);
            mLabel = v.findViewById(R.id.txt_column_category);
            mStatus = v.findViewById(R.id.frm_column_status);
            // Each holder gets its own badge attached to its label, built with the adapter's
            // context.
            klassBadge = new BadgeTextView(context, mLabel);
        }

        public void selected(boolean selected) {
            if (selected) {
                mLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                mStatus.setVisibility(View.VISIBLE);
            } else {
                mLabel.setTextColor(ContextCompat.getColor(context, R.color.colorTextGray));
                // INVISIBLE rather than GONE keeps the indicator's space, so tabs keep the same
                // size whether selected or not.
                mStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PostMenuAdapter(Context context, ArrayList<KRPostMenu> menu, KRKlass klass) {
        this.context = context;
        this.menu = menu;
        this.klass = klass;
    }

    public void setPostMenuListener(PostMenuListener postMenuListener) {
        this.postMenuListener = postMenuListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.column_post_category, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mLabel.setText(menu.get(position).toString());
        holder.selected(position == selectedItem);

        // Only the request entry shows a badge; with 3 unprocessed and 2 unread requests it is
        // passed 5. Every other tab hides the badge explicitly, because recycled holders may still
        // show one.
        if (menu.get(position) == KRPostMenu.request) {
            AppUtil.showBadge(holder.klassBadge, (klass.getUnprocessedRequests() + klass.getUnreadRequests()));
        } else {
            holder.klassBadge.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time, and redraws all tabs so the previously
                // selected one loses its highlight.
                selectedItem = position;
                PostMenuAdapter.this.notifyDataSetChanged();

                if (postMenuListener != null)
                    postMenuListener.onChange(menu.get(position), null, true);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return menu.size();
    }

    /**
     * Moves the highlight from code without notifying the listener.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        this.notifyDataSetChanged();
    }
}
