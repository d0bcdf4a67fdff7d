/*
 * Shows a klass name as a section header in the chat list, with a see-all link and a book-count
 * badge that initWithKlass hides. When no klass is given, the title falls back to the n_a string
 * resource.
 */
package co.velvovex.klassroom.viewholder.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

/**
 * Viewholder representing the separation items in the Klass section of the chat list,
 * showing the name of the klass
 */
public class KRChatSectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView txtKlassName;
    private final TextView txtSeeAll;
    private final MaterialBadgeTextView mtvBookCount;
    private OnSelectListener onSelectListener;

    public KRChatSectionHeaderViewHolder(View itemView) {
        super(itemView);

        txtKlassName = itemView.findViewById(R.id.txtKlassName);
        txtSeeAll = itemView.findViewById(R.id.txtSeeAll);
        mtvBookCount = itemView.findViewById(R.id.mtvBookCount);
    }

    public void initWithKlass(KRKlass klass) {
        setTitle(klass == null ? itemView.getContext().getString(R.string.n_a) : klass.getName());
        // Both extra views are hidden on every init, so a recycled header never keeps a link or a
        // badge from an earlier bind.
        txtSeeAll.setVisibility(View.GONE);
        mtvBookCount.setVisibility(View.GONE);
    }

    private void setCount(int count){
        mtvBookCount.setBadgeCount(count, true);
    }

    public void setTitle(String title) {
        txtKlassName.setText(title);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setOnSeeAllClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so passing null does not remove a listener set earlier; the
        // link's visibility is not touched here.
        if (listener != null && txtSeeAll != null) {
            txtSeeAll.setOnClickListener(listener);
        }
    }

    public interface OnSelectListener {
        void onBookSelected(KRKlassbookProductType productType);
    }
}
