/*
 * Shows a header with a title and a description; initWithText takes two string resource ids and
 * resolves them through the item view's context.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.text_view.KRTextView;

public class TextHeaderViewHolder extends RecyclerView.ViewHolder {

    public KRTextView txtTitle;
    public KRTextView txtDescription;


    public TextHeaderViewHolder(View layout) {
        super(layout);
        txtTitle = layout.findViewById(R.id.txtTitle);
        txtDescription = layout.findViewById(R.id.txtDescription);
    }

    /**
     * Both arguments must be valid string resource ids, not raw text.
     */
    public void initWithText(int title, int desc) {
        txtTitle.setText(itemView.getContext().getString(title));
        txtDescription.setText(itemView.getContext().getString(desc));
    }
}
