// Stand-in for com.androidbuts.multispinnerfilter.MultiSpinnerSearch (library not served here): a spinner whose
// dialog ticks several entries, with a search field, at most the set limit (see ChoiceSpinner).
package com.androidbuts.multispinnerfilter;

import android.content.Context;
import android.util.AttributeSet;

public class MultiSpinnerSearch extends ChoiceSpinner {
    public interface LimitExceedListener {
        void onLimitListener(KeyPairBoolData data);
    }

    public MultiSpinnerSearch(Context context) {
        this(context, null);
    }

    public MultiSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs, false, true);
    }

    /**
     * Ticking more than limit entries is refused and told to limitListener.
     */
    public void setLimit(int limit, LimitExceedListener limitListener) {
        this.limit = limit;
        this.limitListener = limitListener;
    }

    /**
     * A single spinner picks one entry instead of ticking several.
     */
    public void setSingle(boolean single) {
        this.single = single;
    }
}
