/*
 * Each constant pairs a string resource with a mutable count, so a list of filters can show
 * entries such as a label followed by a number in parentheses.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRStudentStatusFilter {

    all(R.string.lbl_klasswork_all),
    corrected(R.string.lbl_klasswork_corrected),
    to_correct(R.string.lbl_klasswork_to_correct),
    draft(R.string.lbl_klasswork_draft),
    not_received(R.string.lbl_klasswork_not_received);

    private final int textRes;
    /**
     * Each enum constant exists once per process, so a count set here is shared by every place
     * that shows this filter.
     */
    private int count;

    KRStudentStatusFilter(int textRes) {
        this.textRes = textRes;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Resolves the label through KRClient's application on every call, so a count of 3 renders
        // as the label text followed by " (3)".
        return KRClient.getInstance().getApplication().getString(textRes) + " (" + String.valueOf(count) + ")";
    }
}
