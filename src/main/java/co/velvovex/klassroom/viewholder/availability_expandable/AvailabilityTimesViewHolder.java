/*
 * Binds the child row under an expanded day as a nested three-column grid of time chips, one per
 * availability, built fresh on every bind. The isSender flag given at bind time sets the mode of
 * the whole grid. In parent mode each chip is selectable; otherwise chips can be deleted and an
 * add cell follows them. Every chip click goes to the single listener stored on the outer holder.
 */
package co.velvovex.klassroom.viewholder.availability_expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.util.DateUtil;

import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

import java.util.ArrayList;

/**
 * Represents the viewholder of each row inside the ExpandableRecyclerView
 */

public class AvailabilityTimesViewHolder extends ChildViewHolder {

    private RecyclerView recyclerView;
    /**
     * Each click reads this field when it happens, so a listener set or replaced after onBind
     * still takes effect; clicks with no listener set are ignored.
     */
    private OnAddButtonClickedListener onAddButtonClickedListener;

    public AvailabilityTimesViewHolder(View itemView) {
        super(itemView);
        recyclerView = (RecyclerView)itemView.findViewById(R.id.rv_availability_expand_item);
    }

    public void setAddClickLIstener(OnAddButtonClickedListener listener){
        this.onAddButtonClickedListener = listener;
    }

    public void onBind(ArrayList<KRAvailability> krAvailabilities, boolean isSender) {
        // A new layout manager and adapter are created on each bind, so a recycled row never keeps
        // the chips of a previous day.
        recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
        recyclerView.setAdapter(new CustomAdapter(itemView.getContext(), krAvailabilities, isSender));
    }

    /**
     * Adapter for the set of buttons representing the availability objects,
     * each row has 3 items
     */
    public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private LayoutInflater inflater;
        private ArrayList<KRAvailability> availabilities;
        private Context context;
        /**
         * Receives the isSender value from onBind; true removes the add cell and the delete icons
         * and makes chips selectable.
         */
        private boolean isParent;

        public CustomAdapter(Context context, ArrayList<KRAvailability> availabilities, boolean isParent) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.availabilities = availabilities;
            this.isParent = isParent;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position in non-parent mode is the add cell, type 1. Example: 4
            // availabilities, not parent, give 5 items, so position 4 is type 1 and positions 0 to
            // 3 are time chips.
            if (position == getItemCount() - 1 && !isParent)
                return 1;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.row_availability_time_item, parent, false);
                return new MyViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.row_availability_add_item, parent, false);
                return new MyAddViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                final KRAvailability availability = availabilities.get(position);
                MyViewHolder timeHolder = (MyViewHolder) holder;
                // The chip text is the start time in 24-hour form, followed in parentheses by the
                // duration formatted through the short_d_minutes string resource.
                timeHolder.serial_number.setText(String.format("%s (%s)", DateUtil.convertTimeToString24H(holder.itemView.getContext(), availability.getStartDate()), holder.itemView.getContext().getResources().getString(R.string.short_d_minutes, availability.getDuration())));
                // An availability with a request ID gets a tinted card outside parent mode; one
                // without a request ID loses its delete icon.
                if (availability.getRequestID() != null){
                    if (!isParent) //do not set background color for parents
                        ((CardView)timeHolder.itemView).setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.krBlueTransperent));
                } else {
                    timeHolder.imgDelete.setVisibility(View.GONE);
                }
                // The delete listener is attached even when the icon is hidden, and passes this
                // chip's availability to onDeleteButtonClicked.
                timeHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onAddButtonClickedListener != null)
                            onAddButtonClickedListener.onDeleteButtonClicked(availability);
                    }
                });
                // Parent mode always hides the delete icon and makes the whole chip call
                // onButtonClicked instead.
                if (isParent){
                    timeHolder.imgDelete.setVisibility(View.GONE);
                    timeHolder.itemView.setOnClickListener(view -> {
                        if (onAddButtonClickedListener != null)
                            onAddButtonClickedListener.onButtonClicked(availability);
                    });
                }
            } else {
                // The add cell has no availability of its own, so it hands the last availability
                // in the list to onAddButtonClicked.
                final KRAvailability availability = availabilities.get(availabilities.size() - 1);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (availability != null)
                            if (onAddButtonClickedListener != null)
                                onAddButtonClickedListener.onAddButtonClicked(availability);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Parent mode shows exactly one cell per availability; otherwise one extra cell is
            // counted for the add button, which getItemViewType places last.
            return isParent ? availabilities.size() : availabilities.size() + 1;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            public ImageView imgDelete;
            public TextView serial_number;

            public MyViewHolder(View itemView) {
                super(itemView);
                serial_number = itemView.findViewById(R.id.tvSerialNum);
                imgDelete = itemView.findViewById(R.id.imgIcon);
            }
        }

        class MyAddViewHolder extends RecyclerView.ViewHolder {

            TextView serial_number;

            public MyAddViewHolder(View itemView) {
                super(itemView);
                serial_number = itemView.findViewById(R.id.tvSerialNum);
            }
        }
    }

    /**
     * Callback for the three chip actions: selecting a chip in parent mode, pressing the add cell,
     * and pressing a chip's delete icon.
     */
    public interface OnAddButtonClickedListener{
        void onButtonClicked(KRAvailability availability);
        void onAddButtonClicked(KRAvailability availability);
        void onDeleteButtonClicked(KRAvailability availability);
    }

}
