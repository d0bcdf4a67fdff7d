/*
 * Shows a list of strings as numbered rows, with an optional cap on how many rows appear.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import java.util.ArrayList;

public class KRListElementAdapter extends RecyclerView.Adapter<KRListElementAdapter.ViewHolder> {

    private Context context;
    private KRPost post;
    private ArrayList<String> arrItems;
    /**
     * Zero, the default, means no cap; setMax changes it and redraws every row.
     */
    private int max;

    public KRListElementAdapter(Context context, ArrayList<String> arrItems, KRPost post){
        this.post = post;
        this.context = context;
        this.arrItems = arrItems;
    }

    public void setMax(int count){
        this.max = count;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attach_list_element, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        String item = arrItems.get(position);
        // Row numbers are one-based, so position 0 shows 1.
        holder.txtNumber.setText(String.valueOf(position+1));
        holder.txtName.setText(item);
    }

    @Override
    public int getItemCount() {
        // With five items, max 3 gives three rows, max 10 gives five, and max 0 gives all five.
        return max==0? arrItems.size(): Math.min(arrItems.size(), max);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNumber;
        TextView txtName;

        /**
         * Looks up the number and name views once, so binding only has to set their text.
         */
        public ViewHolder(View v) {
            super(v);

            txtNumber = v.findViewById(R.id.txtNumber);
            txtName = v.findViewById(R.id.txtName);
        }

    }
}
