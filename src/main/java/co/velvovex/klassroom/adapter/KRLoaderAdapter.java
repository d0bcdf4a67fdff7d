/*
 * Supplies a RecyclerView with exactly one row, inflated from the progress bar layout, and binds
 * no data to it.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;

import java.util.ArrayList;

public class KRLoaderAdapter extends RecyclerView.Adapter<LoaderViewHolder> {

    private Context context;
    private ArrayList<KRKlass> data = new ArrayList<>();

    public KRLoaderAdapter(Context context) {

        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull LoaderViewHolder holder, int position) {

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public LoaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated against the parent without attaching it, so the parent's layout params apply to
        // the row.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_progressbar, parent, false);
        return new LoaderViewHolder(row);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull LoaderViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        // Fixed at one, so this adapter never shows an empty list.
        return 1;
    }
}
