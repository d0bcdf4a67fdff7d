package co.velvovex.klassroom.util;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link taps work as with LinkMovementMethod, but a press held for a long press does not open the
 * link when it is released, so the long press can show the view's own options instead.
 */
public class NoLongClickMovementMethod extends LinkMovementMethod {

    private static NoLongClickMovementMethod instance;

    private long downTime;

    public static NoLongClickMovementMethod getInstance() {
        if (instance == null) {
            instance = new NoLongClickMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
        } else if (action == MotionEvent.ACTION_UP
                && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
