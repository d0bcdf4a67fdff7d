/*
 * Base RecyclerView adapter whose list callbacks return empty defaults (no holders, zero items, a
 * null item list) and whose typed updateItem overloads do nothing, so each subclass overrides just
 * the hooks its list needs. It also tracks at most one open reaction picker view, which both
 * removeReactions overloads hide and forget.
 */
package co.velvovex.klassroom.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendanceItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.PostAddReactionsView;

import java.util.ArrayList;

public class ListContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reaction picker currently on screen, assigned from outside this class; the removeReactions
     * methods set it back to null after hiding it, so a second call finds nothing to do.
     */
    public PostAddReactionsView addReactionsInstance;
    public ArrayList<String> readMoreCache = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public void updateItem(int index){

    }

    public void updateItem(KRKlasswork item) {
    }

    public void updateItem(KRPost item) {
    }

    public void updateItem(KRRequest item) {
    }

    public void updateItem(KRChatMessage item) {
    }

    public void updateItem(KRComment item){
    }

    public void updateItems() {
    }

    public ArrayList getItems(){
        return null;
    }

    public void updateItem(KRStudent item) {
    }

    public void updateItem(KRKlassAttendanceItem item) {
    }

    //REACTION Methods
    public void removeReactions() {
        if (addReactionsInstance != null) {
            addReactionsInstance.setVisibility(View.GONE);
            addReactionsInstance = null;
        }
    }

    /**
     * Closes the picker only when the given point falls outside it according to
     * AppUtil.isViewContains; a touch inside the picker leaves it open and still referenced.
     */
    public void removeReactions(int parentX, int parentY) {
        if (addReactionsInstance != null
                && !AppUtil.isViewContains(addReactionsInstance, parentX, parentY)) {
            addReactionsInstance.setVisibility(View.GONE);
            addReactionsInstance = null;
        }
    }
}
