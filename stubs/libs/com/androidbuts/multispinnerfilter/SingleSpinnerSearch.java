// Stand-in for com.androidbuts.multispinnerfilter.SingleSpinnerSearch (library not served here): a spinner whose
// dialog picks one entry, with a search field (see ChoiceSpinner).
package com.androidbuts.multispinnerfilter;

import android.content.Context;
import android.util.AttributeSet;

public class SingleSpinnerSearch extends ChoiceSpinner {
    public SingleSpinnerSearch(Context context) {
        this(context, null);
    }

    public SingleSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs, true, true);
    }
}
