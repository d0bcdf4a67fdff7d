/*
 * Renders the rows of an options dialog, each with a label and an optional icon taken from a
 * DialogOptionsItem. A zero icon or color means it is not set. When an icon is set, the color
 * tints the icon. When there is no icon, the icon view is hidden and the color goes to the label
 * text instead.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.DialogOptionsItem;

import java.util.ArrayList;

public class DialogOptionsAdaper extends BaseAdapter {
    private ArrayList<DialogOptionsItem> arrItem;
    private LayoutInflater inflater;
    private Context context;

    public DialogOptionsAdaper(Context c, ArrayList<DialogOptionsItem> items) {
        context = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrItem = items;
    }

    @Override
    public int getCount() {
        return arrItem.size();
    }

    @Override
    public Object getItem(int position) {
        return arrItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogOptionsItem item = (DialogOptionsItem) getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_dialog_options, null);
        }

        ImageView imgIcon = convertView.findViewById(R.id.img_dialogoption_icon);
        TextView txtLabel = convertView.findViewById(R.id.txt_dialogoption_label);

        txtLabel.setText(item.text);
        // The default color is applied first because a recycled row may still carry the color of
        // an earlier item that had no icon.
        txtLabel.setTextColor(ContextCompat.getColor(context, R.color.krText));

        // Example: icon and color both set gives a tinted icon and a default-colored label. Icon 0
        // with a color gives no icon and a colored label. Both 0 give a plain label.
        if (item.icon != 0) {
            imgIcon.setVisibility(View.VISIBLE);
            imgIcon.setImageResource(item.icon);

            if (item.color != 0) {
                // SRC_ATOP keeps the icon's shape and replaces its colors with the tint.
                imgIcon.getDrawable().setColorFilter(ContextCompat.getColor(context, item.color), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            imgIcon.setVisibility(View.GONE);

            if (item.color != 0) {
                txtLabel.setTextColor(ContextCompat.getColor(context, item.color));
            }
        }

        return convertView;
    }
}
