/*
 * Builds country picker rows showing each country's name and, optionally, its dial code. A check
 * mark appears on the entry whose name equals the selected name given at construction, and
 * matching is by exact name string. setCodeVisible toggles the dial code on every row and redraws.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.Country;

import java.util.ArrayList;

public class CountryAdapter extends ArrayAdapter<Country> {

    private ArrayList<Country> arrItem;
    private LayoutInflater inflater;
    private Context context;
    private String strSelectedName;
    /**
     * The constructor always overwrites this default.
     */
    private boolean isCodeVisible = true;

    public CountryAdapter(Context context, int resource, ArrayList<Country> objects, String selectedName, boolean isCodeVisible) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrItem = objects;
        this.strSelectedName = selectedName;
        this.isCodeVisible = isCodeVisible;
    }

    @Override
    public int getCount() {
        // The count comes from the same list object that was handed to the ArrayAdapter
        // superclass.
        return arrItem.size();
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_country, null);
        }

        TextView txtName = convertView.findViewById(R.id.txt_rowcountry_name);
        txtName.setText(arrItem.get(pos).getName());

        TextView txtCode = convertView.findViewById(R.id.txt_rowcountry_code);
        txtCode.setText(arrItem.get(pos).getDialCode());
        // Visibility is set on every bind because a recycled row may come from a time when the
        // code was hidden.
        txtCode.setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);

        ImageView imgCheck = convertView.findViewById(R.id.img_rowcountry_check);
        if (strSelectedName.equals(arrItem.get(pos).getName())) {
            imgCheck.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned
            // whether or not a row is selected.
            imgCheck.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setCodeVisible(boolean isVisible) {
        this.isCodeVisible = isVisible;
        notifyDataSetChanged();
    }
}
