/*
 * A text view that hands its plain text to TextUtil.strongify for a highlight color, both when
 * attributes are read and after every later text change. setAttributes reads the highlight
 * options, colors the initial text, and only then registers the view as its own TextWatcher.
 * afterTextChanged reapplies the coloring, and it unregisters around that call because colorify
 * itself calls setText.
 */
package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.TextUtil;

public class KRTitleTextView extends AppCompatTextView implements TextWatcher {

    private boolean isStart = true;
    private int wordColor = 0;
    private String separator = null;
    private String stringToColor = null;

    /**
     * Reads no attributes and registers no watcher, so text set on a view built this way is never
     * recolored automatically.
     */
    public KRTitleTextView(Context context) {
        super(context);
    }

    public KRTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public KRTitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    public int getWordColor() {
        return wordColor;
    }

    /**
     * Only stores the flag; the new value takes effect at the next colorify, triggered by a text
     * change or setWordColor.
     */
    public void setStart(boolean start) {
        isStart = start;
    }

    public void setWordColor(int wordColor) {
        this.wordColor = wordColor;
        colorify();
    }

    public boolean isStart() {
        return isStart;
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.KRTitleTextView);
        isStart = array.getBoolean(R.styleable.KRTitleTextView_titleTextStart, true);
        // The fields stay null unless the attribute is present, and colorify uses that null to
        // pick which strongify variant runs.
        if (array.hasValue(R.styleable.KRTitleTextView_titleTextSeparator)) {
            separator = array.getString(R.styleable.KRTitleTextView_titleTextSeparator);
        }
        if (array.hasValue(R.styleable.KRTitleTextView_titleTextStringToColor)) {
            stringToColor = array.getString(R.styleable.KRTitleTextView_titleTextStringToColor);
        }
        if (wordColor == 0) {
            // Without titleTextWordColor the word color starts as the current text color.
            wordColor = array.getInt(R.styleable.KRTitleTextView_titleTextWordColor, getCurrentTextColor());
        }
        array.recycle();
        // Runs before the listener is attached, so this first setText cannot re-enter
        // afterTextChanged.
        colorify();
        addTextChangedListener(this);

    }

    /**
     * A separator takes precedence over stringToColor. Converting the text with toString drops
     * earlier spans, so each pass starts from plain characters.
     */
    private void colorify() {
        if (separator == null) {
            if (stringToColor == null) {
                setText(TextUtil.strongify(super.getText().toString(), wordColor, isStart));
            } else setText(TextUtil.strongify(super.getText().toString(), wordColor, stringToColor));
        } else {
            setText(TextUtil.strongify(super.getText().toString(), wordColor, isStart, separator));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detach while recoloring so the setText in colorify does not re-trigger this watcher
        removeTextChangedListener(this);
        colorify();
        addTextChangedListener(this);
    }
}
