/*
 * Lists calls in a plain ListView-style adapter, showing only each call's title in the
 * help-question row layout.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;

import java.util.ArrayList;
import java.util.List;

public class KRCallAdapter extends ArrayAdapter<KRCall> {
    private Context mContext;
    private List<KRCall> callList = new ArrayList<KRCall>();

    public KRCallAdapter(@NonNull Context context, ArrayList<KRCall> list) {
        // Resource 0 is passed because getView inflates its own layout; the superclass and
        // callList hold the same list object.
        super(context, 0, list);
        mContext = context;
        callList = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;

        // Inflates a row only when there is no recycled view to reuse.
        if(listItem == null)
            listItem = LayoutInflater.from(mContext).inflate(R.layout.view_help_questions_item, parent,false);

        KRCall callSelected = callList.get(position);

        TextView question = listItem.findViewById(R.id.txt_help_quest);
        question.setText(callSelected.getTitle());

        return listItem;
    }
}
