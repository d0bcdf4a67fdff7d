/*
 * Shows a row of color swatches and marks the one equal to selectedColor, where 0 means nothing is
 * marked. A tap on another color stores it, tells the listener and rebinds all swatches; a tap on
 * the marked color only sends onColorDeselected. setSelectedColor sets the mark from outside and
 * rebinds.
 */
package co.velvovex.klassroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class KRColorAdapter extends RecyclerView.Adapter<KRColorAdapter.ColorItemViewHolder> {

    public static int ITEM_WIDTH_PX = 43;

    private int[] colors = {};
    private int selectedColor;
    private OnColorSelectListener onColorSelectListener;

    public KRColorAdapter(int[] colors, int selectedColor)
    {
        this.colors = colors;
        this.selectedColor = selectedColor;
    }

    @NonNull
    @Override
    public ColorItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new ColorItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorItemViewHolder holder, int position) {
        holder.bindView(this.colors[position]);

        holder.itemView.setOnClickListener(v -> {
            // Compares by color value, so two equal entries in colors are both marked together.
            if (selectedColor != this.colors[position]) {
                selectedColor = this.colors[position];
                if (onColorSelectListener != null) {
                    // The listener is called before the rebind, so it runs while the old mark is
                    // still drawn.
                    onColorSelectListener.onColorSelected(selectedColor);
                }
                notifyDataSetChanged();
            } else {
                if (onColorSelectListener != null) {
                    // selectedColor is left unchanged here and nothing is rebound; clearing the
                    // mark is done through setSelectedColor.
                    onColorSelectListener.onColorDeselected();
                }
            }

        });
    }

    @Override
    public int getItemCount() {
        return this.colors.length;
    }

    public void setSelectedColor(int color)
    {
        this.selectedColor = color;
        notifyDataSetChanged();
    }

    class ColorItemViewHolder extends RecyclerView.ViewHolder {

        public KRColorImageView colorSelectedCircle;
        public KRColorImageView colorSelected;

        public ColorItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.colorSelectedCircle = itemView.findViewById(R.id.colorSelectedCircle);
            this.colorSelected = itemView.findViewById(R.id.colorSelected);
        }

        public void bindView(int color) {
            bindColorView(color);
        }

        private void bindColorView(int color) {
            // A selectedColor of 0 marks no swatch, even if colors contains 0.
            boolean isSelected = (selectedColor != 0 && selectedColor == color);
            this.colorSelected.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            this.colorSelectedCircle.setImgColor(color);
        }
    }

    public void setOnColorSelectListener(OnColorSelectListener onColorSelectListener)
    {
        this.onColorSelectListener = onColorSelectListener;
    }

    public interface OnColorSelectListener
    {
        void onColorSelected(int color);
        void onColorDeselected();
    }
}
