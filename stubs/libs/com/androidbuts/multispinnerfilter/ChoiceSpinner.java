// Stand-in for com.androidbuts.multispinnerfilter (library not served here): the spinner under SingleSpinner,
// SingleSpinnerSearch and MultiSpinnerSearch. It shows the selected names; a click opens a dialog listing the
// entries (with a search field that filters them by name when searchable), where one entry is picked (single)
// or several are ticked and confirmed with OK (multiple, at most the set limit).
package com.androidbuts.multispinnerfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The caller's KeyPairBoolData list is kept, not copied, and its selected flags are changed in
 * place; the collapsed spinner shows one row, the selected names joined by commas or the title
 * when none. performClick saves every flag before opening the dialog so Cancel can restore them,
 * and the search filters a separate shown list, so tap positions map to shown while counts and
 * notifications use the full list.
 */
abstract class ChoiceSpinner extends AppCompatSpinner {
    private final boolean searchable;
    boolean single;
    int limit = -1;
    MultiSpinnerSearch.LimitExceedListener limitListener;
    private List<KeyPairBoolData> items = Collections.emptyList();
    private SpinnerListener listener;
    private String title;
    private boolean colorableRows;

    ChoiceSpinner(Context context, AttributeSet attrs, boolean single, boolean searchable) {
        super(context, attrs, android.R.attr.spinnerStyle, android.widget.Spinner.MODE_DIALOG);
        this.single = single;
        this.searchable = searchable;
        showSelection();
    }

    /**
     * position, when 0 or more, is the entry selected from the start.
     */
    public void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        if (position >= 0 && position < items.size()) {
            if (single) {
                for (KeyPairBoolData item : items) {
                    item.setSelected(false);
                }
            }
            items.get(position).setSelected(true);
        }
        showSelection();
    }

    public void setSpinnerTitle(String title) {
        this.title = title;
        showSelection();
    }

    /**
     * With colorable rows the selected entries of the dialog are shaded.
     */
    public void setCorollableRows(boolean colorableRows) {
        this.colorableRows = colorableRows;
    }

    @Override
    public boolean performClick() {
        if (!isEnabled() || !isClickable()) {
            return false;
        }
        final boolean[] before = new boolean[items.size()];
        for (int i = 0; i < before.length; i++) {
            before[i] = items.get(i).isSelected();
        }
        final List<KeyPairBoolData> shown = new ArrayList<>(items);
        final ListView list = new ListView(getContext());
        list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        final ArrayAdapter<KeyPairBoolData> adapter = new ArrayAdapter<KeyPairBoolData>(getContext(),
                single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((android.widget.TextView) row).setText(getItem(position).getName());
                boolean selected = getItem(position).isSelected();
                list.setItemChecked(position, selected);
                row.setBackgroundColor(colorableRows && selected ? Color.parseColor("#E3F2FD") : Color.TRANSPARENT);
                return row;
            }
        };
        list.setAdapter(adapter);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (searchable) {
            EditText search = new EditText(getContext());
            search.setSingleLine(true);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String query = s.toString().trim().toLowerCase();
                    shown.clear();
                    for (KeyPairBoolData item : items) {
                        if (item.getName() != null && item.getName().toLowerCase().contains(query)) {
                            shown.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            content.addView(search);
        }
        content.addView(list);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title).setView(content);
        if (!single) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> chosen());
        }
        final AlertDialog dialog = builder.setNegativeButton(android.R.string.cancel, (d, which) -> {
            for (int i = 0; i < before.length; i++) {
                items.get(i).setSelected(before[i]);
            }
        }).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            KeyPairBoolData item = shown.get(position);
            if (single) {
                for (KeyPairBoolData other : items) {
                    other.setSelected(other == item);
                }
                dialog.dismiss();
                chosen();
                return;
            }
            if (!item.isSelected() && limit >= 0 && selectedCount() >= limit) {
                list.setItemChecked(position, false);
                if (limitListener != null) {
                    limitListener.onLimitListener(item);
                }
                return;
            }
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();
        });
        dialog.show();
        return true;
    }

    private int selectedCount() {
        int count = 0;
        for (KeyPairBoolData item : items) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void chosen() {
        showSelection();
        if (listener != null) {
            listener.onItemsSelected(items);
        }
    }

    private void showSelection() {
        List<String> names = new ArrayList<>();
        for (KeyPairBoolData item : items) {
            if (item.isSelected()) {
                names.add(item.getName());
            }
        }
        String text = names.isEmpty() ? (title != null ? title : "") : TextUtils.join(", ", names);
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Collections.singletonList(text)));
    }
}
