/*
 * Maps an attendance status to a color resource id and a drawable resource id, chosen once in the
 * constructor and then read through the two getters.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassAttendanceStatus;

public class KRAttendanceStatusManager {
    private int color;
    private int drawable;

    public KRAttendanceStatusManager(KRKlassAttendanceStatus status) {
        this.init(status);
    }

    private void init(KRKlassAttendanceStatus status) {
        // A null status throws NullPointerException here, and a status that is not listed leaves
        // both ids at 0.
        switch (status) {
            // justified and unjustified share the coral color and differ only in their icon.
            case justified:
                this.color = R.color.krCoral;
                this.drawable = R.drawable.ic_close;
                break;
            case late:
                this.color = R.color.krLightOrange;
                this.drawable = R.drawable.ic_delay;
                break;
            case present:
                this.color = R.color.krGreenLight;
                this.drawable = R.drawable.ic_check_line;
                break;
            case unjustified:
                this.color = R.color.krCoral;
                this.drawable = R.drawable.ic_question_alt;
                break;
        }
    }

    public int getColor() {
        return color;
    }

    public int getDrawable() {
        return drawable;
    }
}
