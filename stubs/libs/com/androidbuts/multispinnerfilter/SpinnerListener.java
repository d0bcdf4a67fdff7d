// Stand-in for com.androidbuts.multispinnerfilter (library not served here): told the whole entry list, with the
// selected flags updated, once the user has chosen.
package com.androidbuts.multispinnerfilter;

import java.util.List;

public interface SpinnerListener {
    void onItemsSelected(List<KeyPairBoolData> items);
}
