// Stand-in for com.androidbuts.multispinnerfilter.SingleSpinner (library not served here): a spinner whose
// dialog picks one entry (see ChoiceSpinner).
package com.androidbuts.multispinnerfilter;

import android.content.Context;
import android.util.AttributeSet;

public class SingleSpinner extends ChoiceSpinner {
    public SingleSpinner(Context context) {
        this(context, null);
    }

    public SingleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, true, false);
    }
}
