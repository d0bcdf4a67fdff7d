/*
 * Text view whose text is always passed through TextUtil.strongify, using a word color and a start
 * flag read from XML attributes. When the view is inflated, the initial text is styled, and the
 * view then registers itself as its own TextWatcher. afterTextChanged then restyles the text after
 * each change. The one-argument constructor skips all of this, so a view built that way is never
 * styled and has no watcher.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.TextUtil;

public class KRTitleTextView extends AppCompatTextView implements TextWatcher{

    private boolean isStart = true;

    private int wordColor = 0;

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

    private void setAttributes(AttributeSet attrs) {

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.KRTitleTextView);

        isStart = ta.getBoolean(0, true);
        // If the attribute is not set, the color falls back to the view's current text color.
        wordColor = ta.getInt(1, getCurrentTextColor());

        ta.recycle();

        CharSequence text = TextUtil.strongify(super.getText().toString(), wordColor, isStart);

        this.setText(text);
        // The watcher is added after the first setText, so the initial styling does not trigger
        // afterTextChanged.
        this.addTextChangedListener(this);

    }

    public int getWordColor() {
        return wordColor;
    }

    public void setStart(boolean start) {
        isStart = start;
    }

    /**
     * Neither setter restyles the text now; the new value is applied at the next text change.
     */
    public void setWordColor(int wordColor) {
        this.wordColor = wordColor;
    }

    public boolean isStart() {
        return isStart;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // The watcher is removed while this view sets its own text; otherwise this setText would
        // call afterTextChanged again, without end.
        this.removeTextChangedListener(this);

        // The styling starts again from the plain string, so spans from an earlier pass are
        // dropped before the new ones are applied.
        CharSequence text = TextUtil.strongify(super.getText().toString(), wordColor, isStart);

        this.setText(text);
        this.addTextChangedListener(this);

    }
}
