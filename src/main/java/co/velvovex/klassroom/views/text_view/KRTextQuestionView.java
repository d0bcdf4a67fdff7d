/*
 * Shows one question row from the row_text_question layout: a title, an icon and an editable
 * answer field. setEditable only stores a flag, and initWithTitle applies it together with the
 * title, answer, icon and matching hint, so setEditable must come before initWithTitle to take
 * effect.
 */
package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;

public class KRTextQuestionView extends LinearLayout {
    private KRTitleTextView txtTitle;
    private EditText txtAnswer;
    private ImageView imgIcon;
    private boolean isEditable = true;

    public KRTextQuestionView(Context context) {
        super(context);
        init();
    }

    public KRTextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRTextQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }


    public KRTextQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Gives callers direct access to the answer field, for reading what was typed.
     */
    public EditText getTxtAnswer() {
        return txtAnswer;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_text_question, this);
        txtTitle = findViewById(R.id.txtQuestion);
        txtAnswer = findViewById(R.id.txtAnswer);
        imgIcon = findViewById(R.id.imgIcon);
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTitleWordColor(int color) {
        // Takes a color resource id and resolves it, whereas initWithTitle passes its titleColor
        // straight to setWordColor as a color value.
        txtTitle.setWordColor(ContextCompat.getColor(getContext(), color));
    }

    public void initWithTitle(String title, String answer, int titleColor, int iconResourceId) {
        // An id of 0 hides the icon; any other id only sets the image and does not make the icon
        // visible again.
        if (iconResourceId == 0)
            imgIcon.setVisibility(GONE);
        else
            imgIcon.setImageResource(iconResourceId);


        txtTitle.setText(title);
        txtAnswer.setEnabled(isEditable);
        txtAnswer.setText(answer);
        txtTitle.setWordColor(titleColor);


        // The hint depends on editability: a read-only field shows the empty-answer placeholder
        // and an editable one shows the input prompt.
        if (!isEditable) {
            txtAnswer.setEnabled(false);
            txtAnswer.setHint(getContext().getString(R.string.st_q_tag_placeholder_empty));
        } else {
            txtAnswer.setHint(getContext().getString(R.string.st_q_text_placeholder));
        }
    }


}
