/*
 * Maps a student's klasswork status to a color, a status drawable, a homework drawable and text
 * resources, all chosen once in the constructor. getFormattedDate fills the long text resource
 * with a date rendered by DateUtil. The notDo flag changes the result only for the notdo status,
 * where it picks between two drawables.
 */
package co.velvovex.klassroom.model;

import android.content.Context;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.util.DateUtil;

import java.util.Date;

public class KRKlassworkStatusManager {
    private int color;
    private int drawable;
    private int textRes;
    private int shortTextRes;
    private int homeworkDrawable;

    public KRKlassworkStatusManager(KRKlassworkStudentStatus status, boolean notDo) {
        // Set before init because draft, notdo, viewed and view_corrected never assign
        // homeworkDrawable, so they keep this to-do drawable, while corrected and done replace it
        // with ic_klasswork.
        this.homeworkDrawable = R.drawable.ic_klasswork_to_do;
        this.init(status, notDo);
    }

    private void init(KRKlassworkStudentStatus status, boolean notDo) {
        // A null status throws NullPointerException, and a status that is not listed leaves color,
        // drawable and both text ids at 0.
        switch (status) {
            case corrected:
                this.color = R.color.krBlue;
                this.drawable = R.drawable.ic_homework_sent_2;
                this.homeworkDrawable = R.drawable.ic_klasswork;
                this.textRes = R.string.corrected_at_date;
                // corrected uses the dated string for both the long and the short text.
                this.shortTextRes = R.string.corrected_at_date;
                break;
            case done:
                this.color = R.color.krBlue;
                this.drawable = R.drawable.ic_check_line;
                this.textRes = R.string.done_on_date;
                this.shortTextRes = R.string.done;
                this.homeworkDrawable = R.drawable.ic_klasswork;
                break;
            case draft:
                this.color = R.color.krOrange;
                this.drawable = R.drawable.ic_homework_tocorrect;
                this.textRes = R.string.draft_at_date;
                this.shortTextRes = R.string.draft;
                break;
            case none:
                this.color = R.color.krGrey;
                this.drawable = R.drawable.ic_options_new;
                this.homeworkDrawable = R.drawable.ic_klasswork_to_do;
                this.textRes = R.string.none;
                this.shortTextRes = R.string.none;
                break;
            case notdo:
                this.color = R.color.krRed;
                // For notdo, true selects ic_homework_notdo and false selects ic_close, while the
                // color and texts stay the same either way.
                if (notDo) {
                    this.drawable = R.drawable.ic_homework_notdo;
                } else {
                    this.drawable = R.drawable.ic_close;
                }
                this.textRes = R.string.market_not_do_at_date;
                this.shortTextRes = R.string.market_not_do;
                break;
            case sent:
                this.color = R.color.krOrange;
                this.drawable = R.drawable.ic_homework_sent;
                this.homeworkDrawable = R.drawable.ic_klasswork_to_do;
                this.textRes = R.string.sent_at_date;
                this.shortTextRes = R.string.sent;
                break;
            case viewed:
                this.color = R.color.krBlue;
                this.drawable = R.drawable.ic_eye;
                this.textRes = R.string.viewed_at_date;
                this.shortTextRes = R.string.viewed;
                break;
            case view_corrected:
                this.color = R.color.krBlue;
                this.drawable = R.drawable.ic_homework_viewed_corrected;
                this.textRes = R.string.view_corrected_at_date;
                this.shortTextRes = R.string.view_corrected;
                break;
        }
    }

    public int getColor() {
        return color;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getHomeworkDrawable() {
        return homeworkDrawable;
    }

    public String getFormattedDate(Date date, Context context) {
        // textRes is used as a format string with one argument; for done, done_on_date receives
        // DateUtil's pretty string for the given date.
        return context.getString(textRes, DateUtil.convertDateToPrettyString(date));
    }
}
