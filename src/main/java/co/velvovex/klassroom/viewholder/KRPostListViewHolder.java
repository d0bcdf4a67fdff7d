/*
 * Holds one editable row of a list or options editor: a text field plus remove and move handles.
 * Every text change passes through one TextWatcher to the OnActionListener. User edits produce
 * onUpdateItem, and every change, including programmatic ones, produces onTextChange. initWith
 * loads text without firing onUpdateItem by clearing the update flag first. Touch-helper drag
 * start and end are forwarded as onSelected and onDrop.
 */
package co.velvovex.klassroom.viewholder;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.ItemTouchHelperViewHolder;

public class KRPostListViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    public ImageView btnRemove;
    public ImageView btnMove;
    public EditText edtItem;
    /**
     * Set only by initWith, so the remove and text callbacks report the position from the most
     * recent bind.
     */
    public int position;
    /**
     * False only between initWith and the next afterTextChanged, which suppresses onUpdateItem for
     * that one change.
     */
    public boolean update = true;
    TextWatcher txtWatcher;
    /**
     * Chooses the hint wording: list items when true, options when false.
     */
    boolean isList;
    public interface OnActionListener {
        void onRemove(int position);
        void onUpdateItem(int position,String txt);
        void onTextChange(int position, String txt);
        void onSelected ();
        void onDrop();
    }


    OnActionListener onActionListener;

    public KRPostListViewHolder(View itemView, boolean isList) {
        super(itemView);

        this.isList = isList;

        btnRemove = (ImageView) itemView.findViewById(R.id.btnRemove);
        btnMove = (ImageView) itemView.findViewById(R.id.btnMove);
        edtItem = (EditText) itemView.findViewById(R.id.edtItem);

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onActionListener!=null) {
                    onActionListener.onRemove(position);
                }
            }
        });

        if (txtWatcher==null) {
            txtWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Skips onUpdateItem once after initWith's setText, so loading a row's text is
                    // not reported as an edit.
                    if (update) {
                        if (onActionListener != null) {
                            onActionListener.onUpdateItem(position, edtItem.getText().toString().trim());
                        }
                    }
                    // Re-arms the flag so the next change, a real edit, is reported.
                    update = true;

                    if (onActionListener!=null) {
                        // Fires for every change, including the programmatic one skipped above.
                        // Both callbacks receive the text with leading and trailing whitespace
                        // trimmed.
                        onActionListener.onTextChange(position, edtItem.getText().toString().trim());
                    }
                }
            };
            edtItem.addTextChangedListener(txtWatcher);
        }
    }

    public void initWith(int position, String value) {
        this.position = position;
        // the setText below must not be reported as a user edit
        this.update = false;

        edtItem.setText(value);
        if (isList) {
            // Hints are numbered from 1, so the row at position 0 shows 1.
            edtItem.setHint(itemView.getContext().getString(R.string.str_dialog_content_items, (position + 1)));
        }
        else
            edtItem.setHint(itemView.getContext().getString(R.string.str_dialog_content_options, (position + 1)));
    }


    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void onItemSelected() {
        if (onActionListener!=null)
            onActionListener.onSelected();
    }

    @Override
    public void onItemClear() {
        if (onActionListener!=null)
            onActionListener.onDrop();
    }
}
