/*
 * Fills the placeholder row shown when a list has nothing to display. The message comes from the
 * empty-post or empty-search format string, or is used as given for chat, where the separator
 * image is also hidden.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRPostMenu;

public class EmptyPostViewHolder extends RecyclerView.ViewHolder {
    public TextView subTitle;
    public ImageView imgPostSeparator;


    public EmptyPostViewHolder(View v) {
        super(v);
        subTitle = (TextView) v.findViewById(R.id.subTitle);
        imgPostSeparator = v.findViewById(R.id.imgPostSeparator);
        // Made visible once here, because no init method changes its visibility.
        subTitle.setVisibility(View.VISIBLE);
    }

    public void initWithMenu(KRPostMenu menu) {
        subTitle.setText(itemView.getContext().getString(R.string.empty_post, menu.toString()));
    }

    public void initWithText(String msg) {
        subTitle.setText(itemView.getContext().getString(R.string.empty_post, msg));
    }

    public void initWithSearchText(String msg){
        subTitle.setText(itemView.getContext().getString(R.string.empty_search_result,msg));
    }

    /**
     * Hides the separator and shows the string unformatted. The other init methods never show the
     * separator again, so a recycled holder keeps it hidden.
     */
    public void initChatEmpty(String str){
        imgPostSeparator.setVisibility(View.GONE);
        subTitle.setText(str);
    }
}
