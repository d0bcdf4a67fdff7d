/*
 * Holds the search box shown as a row of the klassbook list and reconfigures it on every bind,
 * restoring the given query.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.klassbook.KRKlassbookAdapter;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.search_view.KRSearchView;

public class KRSearchViewHolder extends RecyclerView.ViewHolder {
    private final KRSearchView svSearch;

    public KRSearchViewHolder(View itemView) {
        super(itemView);

        svSearch = itemView.findViewById(R.id.svSearch);
    }

    public KRSearchView getSvSearch() {
        return svSearch;
    }

    /**
     * The adapter receives query events with no typing delay and no minimum length. setQuery with
     * false restores the text without submitting it, and clearing focus and hiding the keyboard
     * stop a rebind from popping the keyboard up.
     */
    public void initSearch(KRKlassbookAdapter adapter, String query) {
        svSearch.setOnQueryTextListener(adapter);
        svSearch.setBackground(R.drawable.search_rounded_lightgray_bordered);
        svSearch.setSearchHint(R.string.search_a_klassbook);
        svSearch.setQueryHint(R.string.search_a_klassbook);
        svSearch.setTypingTimeout(0);
        svSearch.setMinCharToSearch(0);
        svSearch.getSearchView().setQuery(query, false);
        svSearch.getSearchView().clearFocus();
        KeyboardUtil.hideKeyboard(svSearch.getContext());
    }
}
