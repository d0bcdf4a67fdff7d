/*
 * Edits a list of lower-cased text tags, each shown as a chip in a flexbox. After initWithTags
 * binds the list, typing a comma or pressing Enter adds the typed text as a tag. Tapping chips
 * selects them, and pressing Delete removes every selected tag. Every change rebuilds all chips
 * from the tags list and clears the selection. In read-only mode the input is disabled and chips
 * cannot be selected.
 */
package co.velvovex.klassroom.views.tag;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

public class KRTagsView extends LinearLayout {

    /**
     * initWithTags replaces this by reference, so edits here change the caller's own list, and
     * getTags returns that same list.
     */
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Read in initWithTags and resetFlexboxLayout, so setEditable must be called before
     * initWithTags to take effect.
     */
    private boolean isEditable = true;
    private FlexboxLayout flexLayout;
    private KRTitleTextView txtTitle;
    private EditText txtEditTag;
    private ImageView imgIcon;
    private String title;
    /**
     * Holds the tags whose chips are toggled on; every rebuild clears it, so it never names a chip
     * that is no longer shown.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();

    public KRTagsView(Context context) {
        super(context);
        init();
    }

    public KRTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRTagsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_tags_question, this);

        txtTitle = findViewById(R.id.txtQuestion);
        flexLayout = findViewById(R.id.flexLayout);
        txtEditTag = findViewById(R.id.txtEditTag);
        imgIcon = findViewById(R.id.imgIcon);
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public void initWithTags(ArrayList<String> tags, String title, int color, int icon) {
        this.tags = tags;
        flexLayout.removeAllViews();
        txtTitle.setText(title);
        txtTitle.setWordColor(color);

        // An icon resource of 0 means no icon, so the image is hidden.
        if(icon == 0) {
            imgIcon.setVisibility(GONE);
        }
        else {
            imgIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
        }
        resetFlexboxLayout();

        // In read-only mode the input is disabled and gets the empty placeholder; once at least
        // one tag exists it is hidden entirely, leaving only the chips.
        if(!isEditable) {
            txtEditTag.setEnabled(false);
            txtEditTag.setHint(getContext().getString(R.string.st_q_tag_placeholder_empty));
            if(tags.size() > 0) {
                txtEditTag.setVisibility(GONE);
            }
            txtEditTag.setBackground(null);
        }
        else {
            txtEditTag.setHint(getContext().getString(R.string.st_q_tag_placeholder));
        }

        txtEditTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // A typed comma ends the current tag
                if(newText.contains(",")) {
                    // For example, typing "art,sc" adds "art" and leaves "sc" in the box with the
                    // cursor at the end. The setText call re-enters this method with "sc", which
                    // has no comma, so it stops there.
                    int commaIndex = newText.indexOf(",");
                    if(newText.length() > 0) {
                        String newTag = newText.substring(0, commaIndex);
                        addTag(newTag);
                    }
                    txtEditTag.setText(newText.substring(commaIndex + 1));
                    txtEditTag.setSelection(txtEditTag.getText().length());
                }

                // Text made only of whitespace, such as a lone leading space, is cleared so the
                // box never starts with blanks.
                if(newText.length() != 0 && newText.trim().length() == 0) {
                    txtEditTag.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        txtEditTag.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete removes every selected chip's tag. Returning false lets the EditText
                // handle the key as well, so a character is also deleted.
                if(keyCode == KeyEvent.KEYCODE_DEL) {
                    removeSelectedTag();
                }

                // Enter commits whatever text is in the box as a tag.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    addTag(txtEditTag.getText().toString());
                }
                return false;
            }
        });

    }

    /**
     * Tags are stored trimmed and lower-cased, and duplicates are checked in that form. For
     * example, " Math " becomes "math"; if "math" is already present, nothing is added and the
     * typed text stays in the box.
     */
    private void addTag(String newTag) {
        if(newTag.trim().length() > 0) {
            if(!tags.contains(newTag.trim().toLowerCase())) {
                tags.add(newTag.trim().toLowerCase());
                txtEditTag.setText("");

            }
        }
        // The chips are rebuilt even when nothing was added, which also clears any chip selection.
        resetFlexboxLayout();

    }

    /**
     * Does nothing when no chip is selected. Otherwise it drops each selected tag, and the rebuild
     * then empties selectedTags.
     */
    private void removeSelectedTag() {
        if(selectedTags.size() > 0) {
            for (String tag : selectedTags) {
                tags.remove(tag);
            }
            resetFlexboxLayout();
        }
    }

    private void resetFlexboxLayout() {
        flexLayout.removeAllViews();
        // Rebuilt views start unselected
        selectedTags.clear();
        for(int i=0; i< tags.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each tag gets a freshly inflated chip, with no parent at inflation; it is attached
            // to the flexbox below.
            final TextView txtTag = (TextView) inflater.inflate(R.layout.row_answer_text_view, null);
            final String tag = tags.get(i);
            txtTag.setText(tag);
            // Chips toggle selection only when the view is editable. Selecting a chip turns its
            // text white on the selected background, and deselecting restores the primary color
            // and the normal background.
            if(isEditable) {
                txtTag.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txtTag.setSelected(!txtTag.isSelected());
                        if(txtTag.isSelected()) {
                            selectedTags.add(tag);
                            txtTag.setTextColor(Color.WHITE);
                            txtTag.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_tag_selected));
                        }
                        else {
                            selectedTags.remove(tag);
                            txtTag.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            txtTag.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_tag));
                        }
                    }
                });
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margins are given in raw pixels, 8 on each side.
            layoutParams.setMargins(8,8,8,8);
            txtTag.setLayoutParams(layoutParams);
            flexLayout.addView(txtTag);
        }
    }
}
