/*
 * Card that prompts setting up attendance for a class. initWithKlass must run before the continue
 * button is tapped, because actionContinue reads klass. Continue opens one of three attendance
 * screens depending on the class state. The close icon opens a reminder sheet whose choice becomes
 * a number of days handed to the OnCloseListener. Starting the screens casts the context to
 * Activity, so the view must be inflated with an Activity context.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.attendance.KRAttendanceActivity;
import co.velvovex.klassroom.activity.attendance.KRAttendanceFirstStepsActivity;
import co.velvovex.klassroom.activity.attendance.KRManageStudentsActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

import java.util.ArrayList;

public class KRFirstStepsAttendanceView extends RelativeLayout {

    /**
     * Set only by initWithKlass; null until then.
     */
    private KRKlass klass;

    /**
     * Public so callers can change texts and buttons after inflation.
     */
    public TextView txtTitle;
    public TextView txtTakeInPhoto;
    public TextView txtDescription;
    public ImageView imgClose;
    public Button btnContinue;

    /**
     * Optional; when it is null, reminder choices are dropped.
     */
    private OnCloseListener onCloseListener;

    public KRFirstStepsAttendanceView(Context context) {
        super(context);
        init();
    }

    public KRFirstStepsAttendanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRFirstStepsAttendanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRFirstStepsAttendanceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called from every constructor, so the child views and both click handlers exist right after
     * construction.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_first_steps_attendance, this);

        txtTitle =                              findViewById(R.id.txtTitle);
        txtTakeInPhoto =                        findViewById(R.id.txtTakeInPhoto);
        txtDescription =                        findViewById(R.id.txtDescription);
        imgClose =                              findViewById(R.id.imgClose);
        btnContinue =                           findViewById(R.id.btnContinue);

        btnContinue.setOnClickListener(view -> {
            actionContinue();
        });

        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClose();
            }
        });

    }

    public void initWithKlass(final KRKlass klass) {
        this.klass = klass;
        // Tints the close icon blue using SRC_ATOP.
        imgClose.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * A class with attendance and inSync() equal to 0 opens KRAttendanceActivity. With attendance
     * and any other inSync() value, it opens KRManageStudentsActivity with isAttendance set.
     * Without attendance, it opens KRAttendanceFirstStepsActivity. Each route passes klassID and
     * navigation_root "attendance".
     */
    private void actionContinue() {
        if (klass.hasAttendance()) {

            if (klass.inSync() == 0) {
                Intent intent = new Intent(getContext(), KRAttendanceActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("navigation_root", "attendance");
                // The transition override that follows each start casts the context to Activity;
                // any other context makes it throw ClassCastException.
                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            } else {
                Intent intent = new Intent(getContext(), KRManageStudentsActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("isAttendance", true);
                intent.putExtra("navigation_root", "attendance");
                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }

        } else {

            Intent intent = new Intent(getContext(), KRAttendanceFirstStepsActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("navigation_root", "attendance");
            getContext().startActivity(intent);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

        }
    }

    /**
     * Tomorrow, next week and next month map to 1, 7 and 30 days, and never maps to 0. Cancel is
     * tinted red and its handler does nothing.
     */
    private void actionClose() {
        ArrayList<DialogOptionsItem> options = new ArrayList<>();
        options.add(new DialogOptionsItem(
                getContext().getString(R.string.tomorrow_actionsheet_items),
                0,
                0,
                new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        remind(1);
                    }
                }
        ));
        options.add(new DialogOptionsItem(
                getContext().getString(R.string.next_week_actionsheet_items),
                0,
                0,
                new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        remind(7);
                    }
                }
        ));
        options.add(new DialogOptionsItem(
                getContext().getString(R.string.next_month_actionsheet_items),
                0,
                0,
                new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        remind(30);
                    }
                }
        ));
        options.add(new DialogOptionsItem(
                getContext().getString(R.string.never_actionsheet_items),
                0,
                0,
                new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        remind(0);
                    }
                }
        ));
        options.add(new DialogOptionsItem(
                getContext().getString(R.string.cancel_actionsheet_items),
                0,
                R.color.krRed,
                new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {

                    }
                }
        ));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.remind_me_actionsheet_items));

        DialogOptionsAdaper dialogOptionsAdaper = new DialogOptionsAdaper(getContext(), options);
        // The tapped position is used as an index into options, so the adapter has to present the
        // items in the same order as the list.
        builder.setAdapter(dialogOptionsAdaper, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DialogOptionsItem item = options.get(i);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });

        builder.show();
    }

    /**
     * Forwards the day count to the close listener.
     */
    private void remind(int days) {
        if (onCloseListener != null) {
            onCloseListener.onClose(days);
        }
    }

    /**
     * Receives the reminder delay in days chosen from the close sheet.
     */
    public interface OnCloseListener {
        public void onClose(int days);
    }
}
