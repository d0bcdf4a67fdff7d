/*
 * Holds a section header row for a sectioned list and exposes its title text view for the adapter
 * to fill directly.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.TextView;

import co.velvovex.klassroom.R;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

public class SectionViewHolder extends SectionedViewHolder {
    public SectionViewHolder(View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.sectionHeader_txtTitle);
    }

    public TextView txtTitle;
}
