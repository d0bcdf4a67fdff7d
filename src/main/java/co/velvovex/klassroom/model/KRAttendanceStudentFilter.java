/*
 * Attendance filter choices, each pairing a string resource with a mutable count that is shown in
 * its label.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRAttendanceStudentFilter {
    all(R.string.lbl_klasswork_all),
    absent(R.string.absent),
    tardies(R.string.retard),
    present(R.string.present);

    private final int textRes;
    /**
     * Each enum constant is a single shared instance, so setCount changes the count for every user
     * of that constant.
     */
    private int count;

    KRAttendanceStudentFilter(int textRes) {
        this.textRes = textRes;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // For a label L and a count of 3 this gives "L (3)".
        return KRClient.getInstance().getApplication().getString(textRes) + " (" + String.valueOf(count) + ")";
    }
}
