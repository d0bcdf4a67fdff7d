/*
 * Feeds a spinner-style list of question items, with an optional hint row at position 0 that
 * shifts every real item down by one. getCount, getItem and both view builders apply the same
 * offset, so they must change together: with items [A, B] and a hint, the count is 3, position 0
 * shows the hint and position 2 shows B. The closed view reuses convertView and always hides the
 * divider. The drop-down view inflates a fresh row each time and hides the divider only on the
 * last row.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.velvovex.klassroom.R;

import java.util.ArrayList;

public class KRHelpQuestionsAdapter<T> extends ArrayAdapter<T> {
    private final LayoutInflater inflater;
    private ArrayList<T> items;
    private String hint;
    private boolean canBeEmpty = true;

    /**
     * -1 means no color was set, so the layout's own text color is kept.
     */
    private int textColor = -1;
    private int disabledItemPosition;

    public void setCanBeEmpty(boolean canBeEmpty){
        this.canBeEmpty = canBeEmpty;
    }

    public KRHelpQuestionsAdapter(Context context, ArrayList<T> items){
        // The list is not handed to the superclass, so the base ArrayAdapter holds no items and
        // the overrides below read items directly.
        super(context, -1, -1);
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.hint = null;
    }

    public KRHelpQuestionsAdapter(Context context, ArrayList<T> items, String hint){
        super(context, -1, -1);
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.hint = hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setTextColor(int textColor){
        this.textColor = textColor;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return items.size() + (hint != null ? 1 :0);
    }

    @Override
    public T getItem(int position) {
        if (hint != null) {
            // Returns null for the hint row, so callers must handle a null selection.
            return position == 0 ? null : items.get(position - 1);
        }
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemViewCollapsed(position, convertView, parent);
    }


    private View createItemViewCollapsed(int position, View convertView, ViewGroup parent){
        if (convertView == null){
            convertView = View.inflate(getContext(),R.layout.view_help_questions_item_collapsed,null);
        }

        TextView txtHelpQuest = (TextView) convertView.findViewById(R.id.txt_help_quest);

        if(hint !=null) {
            if(position == 0){
                txtHelpQuest.setText(hint);
            }else{
                txtHelpQuest.setText(items.get(position - 1).toString());
            }
        } else {
            txtHelpQuest.setText(items.get(position).toString());
        }

        if(textColor != -1){
            txtHelpQuest.setTextColor(textColor);
        }

        View v = convertView.findViewById(R.id.v_quest_divider);
        v.setVisibility(View.INVISIBLE);

        return convertView;
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        View mView = inflater.inflate(R.layout.view_help_questions_item, parent,false);

        TextView txtHelpQuest = mView.findViewById(R.id.txt_help_quest);
        View v = mView.findViewById(R.id.v_quest_divider);

        if (hint != null){
            if(position == 0){
                txtHelpQuest.setText("");
                txtHelpQuest.setHint(hint);
                txtHelpQuest.setAlpha(0.5f);
                // The row's enabled state follows canBeEmpty, but isEnabled below still returns
                // false for this position while a hint exists.
                mView.setEnabled(canBeEmpty);

            } else {
                txtHelpQuest.setText(items.get(position - 1).toString());
            }
        }else{
            txtHelpQuest.setText(items.get(position).toString());
        }

        // getCount includes the hint row, so this matches the last real item in both cases.
        if(position == getCount()-1){
            v.setVisibility(View.INVISIBLE);
        }

        return mView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the hint row is disabled; without a hint every position can be picked.
        return hint == null || position != 0;
    }

    public ArrayList<T> getItems() {
        return this.items;
    }

    public void setDisabledItem(int disabledItemPosition) {
    }
}
