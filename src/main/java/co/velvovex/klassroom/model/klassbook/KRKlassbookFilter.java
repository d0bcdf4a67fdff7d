/*
 * Klassbook list tabs whose labels carry an item count. Because enum constants are single shared
 * instances, the count and the zero-count flag set on a constant persist and are seen by every
 * later toString of it.
 */
package co.velvovex.klassroom.model.klassbook;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRKlassbookFilter {
    discover(R.string.lbl_klassbook_discover),
    saved(R.string.lbl_klassbook_saved),
    to_order(R.string.lbl_klassbook_to_order),
    purchased(R.string.lbl_klassbook_purchased),
    shared(R.string.lbl_klassbook_shared),
    trash(R.string.lbl_klassbook_trash);

    private final int textRes;
    private int count;

    /**
     * Defaults to true, so a fresh constant shows "(0)"; showCountWhenZero returns the constant so
     * it can be chained before setCount.
     */
    private boolean showCountWhenZero = true;

    KRKlassbookFilter(int textRes) {
        this.textRes = textRes;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public KRKlassbookFilter showCountWhenZero(boolean showCountWhenZero) {
        this.showCountWhenZero = showCountWhenZero;
        return this;
    }

    /**
     * The count is appended, giving "label (0)" or "label (3)", except that a zero count is left
     * out when showCountWhenZero is false.
     */
    @Override
    public String toString() {
        Application application = KRClient.getInstance().getApplication();
        String text = application.getString(textRes);
        return showCountWhenZero || count != 0 ?  text + " (" + count + ")" : text;
    }
}
