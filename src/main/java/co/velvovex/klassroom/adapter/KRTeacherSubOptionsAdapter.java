/*
 * Shows a list of labels, each with a small icon. The icon is a check mark when the option set is
 * free and a plus otherwise, always tinted blue. The labels are string resource ids, not text.
 * Icon size, margin, text size and padding are set again on every bind.
 */
package co.velvovex.klassroom.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class KRTeacherSubOptionsAdapter extends RecyclerView.Adapter<KRTeacherSubOptionsAdapter.KRTeacherSubOptionsViewHolder> {
    /**
     * String resource ids; setText(int) resolves each one to text.
     */
    private int[] data;
    private Activity activity;
    /**
     * Stays false until setData runs, so rows built from the constructor alone show plus icons.
     */
    private boolean isFree;

    private static LayoutInflater inflater = null;

    public KRTeacherSubOptionsAdapter(Activity activity, int[] data) {
        this.activity = activity;
        this.data = data;
    }

    public void setData(int[] data, boolean isFree) {
        this.data = data;
        this.isFree = isFree;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KRTeacherSubOptionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_icon_text, parent, false);
        return new KRTeacherSubOptionsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull KRTeacherSubOptionsViewHolder holder, int position) {
        holder.txtText.setText(data[position]);

        // The cast requires the icon's parent to be a ConstraintLayout; any other parent throws
        // ClassCastException.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.imgIcon.getLayoutParams();
        layoutParams.height = MetricsHelper.dpToPx(16);
        layoutParams.width = MetricsHelper.dpToPx(16);
        // A 4dp right margin spaces the 16dp icon from its label.
        layoutParams.setMargins(0, 0, MetricsHelper.dpToPx(4), 0);

        holder.imgIcon.setLayoutParams(layoutParams);

        holder.txtText.setTextSize(14f);

        // Adds 10dp of vertical padding to every row.
        holder.itemView.setPadding(0, MetricsHelper.dpToPx(10), 0, MetricsHelper.dpToPx(10));

        if (isFree) {
            holder.imgIcon.setImageResource(R.drawable.ic_check_line);
        } else {
            holder.imgIcon.setImageResource(R.drawable.ic_plus);
        }

        // The tint is set after the image on every bind, so recycled rows always end up blue.
        holder.imgIcon.setImgColor(activity.getResources().getColor(R.color.krBlue));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    class KRTeacherSubOptionsViewHolder extends RecyclerView.ViewHolder {
        TextView txtText;
        KRColorImageView imgIcon;

        public KRTeacherSubOptionsViewHolder(View itemView) {
            super(itemView);

            txtText = itemView.findViewById(R.id.txtText);
            imgIcon = itemView.findViewById(R.id.imgIcon);
        }
    }
}
