/*
 * Renders toolbar buttons in a RecyclerView from a map keyed by button type, flattened into a list
 * ordered by each model's order value. The constructor and updateItems both rebuild that list from
 * the map's values, so the map's own order never matters; updateItems also notifies the view. Each
 * bound row draws its icon, background, tint and enabled state from its model. Taps are reported
 * to the single registered listener along with the model at that position.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRRichToolbarButtonModel;
import co.velvovex.klassroom.model.KRRichToolbarButtonType;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class KRRichToolbarButtonAdapter extends RecyclerView.Adapter<KRRichToolbarButtonAdapter.ViewHolder> {

    private Context context;
    private KRRichButtonClickListener krRichButtonClickListener;
    /**
     * Kept alongside the sorted list; rendering reads only the list.
     */
    HashMap<KRRichToolbarButtonType, KRRichToolbarButtonModel> buttonsHashMap = new HashMap<>();
    /**
     * Sorted ascending by getOrder; an index in this list is the adapter position.
     */
    ArrayList<KRRichToolbarButtonModel> buttons = new ArrayList<>();

    public static int ITEM_WIDTH_PX = 46;
    public static int ITEM_OPTION_PX = 30;

    public KRRichToolbarButtonAdapter(final Context context, HashMap<KRRichToolbarButtonType, KRRichToolbarButtonModel> buttonsHashMap) {
        this.context = context;
        this.buttonsHashMap = buttonsHashMap;
        buttons.clear();
        buttons.addAll(buttonsHashMap.values());
        // Ascending by order, so models with orders 3, 1, 2 end up as 1, 2, 3. There is no notify
        // here because no view observes the adapter yet.
        Collections.sort(buttons, new Comparator<KRRichToolbarButtonModel>() {
            @Override
            public int compare(KRRichToolbarButtonModel o1, KRRichToolbarButtonModel o2) {
                return (o1.getOrder() - o2.getOrder());
            }
        });
    }

    public void setKrRichButtonClickListener(KRRichButtonClickListener krRichButtonClickListener) {
        this.krRichButtonClickListener = krRichButtonClickListener;
    }

    public void updateItems(HashMap<KRRichToolbarButtonType, KRRichToolbarButtonModel> buttonsHashMap) {
        this.buttonsHashMap = buttonsHashMap;
        // Cleared before refilling so models from the previous map do not remain.
        buttons.clear();
        buttons.addAll(buttonsHashMap.values());
        Collections.sort(buttons, new Comparator<KRRichToolbarButtonModel>() {
            @Override
            public int compare(KRRichToolbarButtonModel o1, KRRichToolbarButtonModel o2) {
                return (o1.getOrder() - o2.getOrder());
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public KRRichToolbarButtonAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_richtoolbar_button, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final KRRichToolbarButtonAdapter.ViewHolder holder, final int position) {
        holder.initButton(buttons.get(position));
        // The listener is rebound on each bind; the model is fetched from the list at click time,
        // using the position captured here.
        holder.imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (krRichButtonClickListener != null) {
                    krRichButtonClickListener.onClick(buttons.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        KRColorImageView imgButton;
        public ViewHolder(View itemView) {
            super(itemView);
            imgButton = (KRColorImageView) itemView.findViewById(R.id.imgButton);
        }

        /**
         * Applies every visual property from the model on each bind, since a recycled holder still
         * shows the previous button.
         */
        public void initButton(KRRichToolbarButtonModel model) {
            imgButton.setImageDrawable(context.getResources().getDrawable(model.getIconRes()));
            imgButton.setBackground(context.getResources().getDrawable(model.getBackgroundRes()));

            // getColorRes is first treated as a colour resource id; if that lookup throws, the
            // same value is used directly as a colour int.
            try {
                imgButton.setImgColor(context.getResources().getColor(model.getColorRes()));
            }catch (Exception e){
                imgButton.setImgColor(model.getColorRes());
            }

            imgButton.setEnabled(model.isEnabled());
            // Disabled buttons stay visible at 30% opacity and do not take clicks.
            imgButton.setAlpha(model.isEnabled() ? 1f : 0.3f);
        }
    }

    public interface KRRichButtonClickListener {
        void onClick(KRRichToolbarButtonModel krRichToolbarButtonModel);
    }
}
