/*
 * Holds the title text of a section header row in a sectioned RecyclerView; the adapter sets
 * sectionTitle directly.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.TextView;

import co.velvovex.klassroom.R;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

public class KRSectionDateViewHolder extends SectionedViewHolder {
    public TextView sectionTitle;

    public KRSectionDateViewHolder(View itemView) {
        super(itemView);
        sectionTitle = itemView.findViewById(R.id.sectionTitle);
    }
}
