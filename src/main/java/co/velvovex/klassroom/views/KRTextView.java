/*
 * Text view that can mark a field as required by adding an asterisk to its text. When the view is
 * inflated from XML, the flag is read from the first KRTextView attribute and applied to the
 * initial text. updateText adds the asterisk to any text set later, while setText leaves the text
 * as it is.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import co.velvovex.klassroom.R;

public class KRTextView extends AppCompatTextView {

    private boolean isRequired = false;

    public KRTextView(Context context) {
        super(context);
    }

    public KRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public KRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    private void setAttributes(AttributeSet attrs) {

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.KRTextView);

        // Index 0 is the first attribute of the KRTextView styleable, and it defaults to not
        // required.
        isRequired = ta.getBoolean(0, false);

        ta.recycle();

        // Only the XML constructors reach this point, so a view built with the one-argument
        // constructor never gets the asterisk at creation.
        this.setText(isRequired ? super.getText() + "*" : super.getText());

    }

    public void updateText(CharSequence text) {
        super.setText(isRequired ? text + "*" : text);
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        // The text already shown does not change; the flag only affects the next updateText call.
        // For example, "Name" becomes "Name*".
        isRequired = required;
    }
}
