/*
 * Lets the user set a post's reply, signature and scheduled-send options. The starting values come
 * from intent extras, and the chosen values go back to the caller as the activity result when the
 * header back button is pressed. onCreate binds views and reads the extras. Once the klass is in
 * the client cache, or has been fetched, initUI wires the back handler and updateUI syncs the
 * switches, icons and pickers. The reply and signature switches turn each other off. Scheduling
 * shows a date picker and then a time picker, and both write into one shared Calendar whose time
 * becomes scheduleDate.
 */
package co.velvovex.klassroom.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KRKlassAdvancedSettingsActivity extends BaseActivity {

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    KRColorImageView imgReply ;
    KRColorImageView imgSignature;
    KRColorImageView imgSchedule;
    Switch switchSchedule;
    Switch switchWithReply;
    Switch switchSignature;
    LinearLayout scheduleDateContainer;
    LinearLayout withReplyContainer;
    LinearLayout withSignatureContainer;
    LinearLayout viewScheduleDate;
    TextView scheduleDay;

    /**
     * Starting switch states read from the intent; once updateUI runs, the switches themselves
     * hold the live values and these fields are not updated again.
     */
    boolean withReply = false;
    boolean withSignature = false;

    KRKlass klass;
    /**
     * Null means no schedule has been chosen; it is set either from the scheduleDate extra or by
     * the time picker through updateTextFieldDate.
     */
    Date scheduleDate;
    KRPostType krPostType;

    /**
     * Shared by both picker listeners: the date listener stores the day fields, then the time
     * listener adds hour and minute on top, so the calendar carries state across the two dialogs.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_advanced_settings);

        initVariables();

    }


    private void initVariables(){
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        imgReply = findViewById(R.id.imgReply);
        imgSignature= findViewById(R.id.imgSignature);
        imgSchedule= findViewById(R.id.imgSchedule);
        withReplyContainer = findViewById(R.id.ll_with_reply);
        withSignatureContainer = findViewById(R.id.ll_with_signature);
        scheduleDateContainer = findViewById(R.id.ll_schedule_post);
        viewScheduleDate = findViewById(R.id.viewScheduleDate);
        switchSchedule = findViewById(R.id.switchSchedule);
        switchWithReply = findViewById(R.id.switchWithReply);
        switchSignature = findViewById(R.id.switchSignature);
        scheduleDay = findViewById(R.id.scheduleDay);


        String strKlassID = getIntent().getStringExtra("klassID");
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);

        withReply = getIntent().getBooleanExtra("withReply", false);
        withSignature = getIntent().getBooleanExtra("withSignature", false);

        krPostType = (KRPostType) getIntent().getSerializableExtra("post_type");

        // Zero is the "no schedule" sentinel because it is also getLongExtra's default, so a
        // missing extra and an explicit 0 are treated alike.
        long scheduleDateLong = getIntent().getLongExtra("scheduleDate", 0);
        if(scheduleDateLong != 0){
            scheduleDate = new Date();
            scheduleDate.setTime(scheduleDateLong);
            scheduleDay.setText(DateUtil.convertDateToPrettyString(this, scheduleDate));
        }

        // UI setup waits for the klass fetch when the cache misses; initUI and updateUI do not
        // read klass, so they run even if the lookup still returns null.
        if(klass == null ){
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRKlassAdvancedSettingsActivity.this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else
            _initAfter();
    }

    /**
     * initUI must run before updateUI so the header is set up first; both need the views bound in
     * initVariables.
     */
    public void _initAfter(){
        initUI();
        updateUI();
    }

    private void initUI(){
        navigationHeaderView.lblTitle.setText(R.string.str_guide_createclass_setting_advanced);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                Intent intentReturn = new Intent();
                // The schedule is returned only when a date exists and the switch is on, so
                // switching scheduling off drops a date that was already picked. The reply and
                // signature values are always returned, under keys that differ from the input
                // extras.
                if(scheduleDate != null && switchSchedule.isChecked())
                    intentReturn.putExtra("scheduleDate",  scheduleDate.getTime());
                intentReturn.putExtra("withReplyValue", switchWithReply.isChecked());
                intentReturn.putExtra("withSignatureValue", switchSignature.isChecked());
                setResult(RESULT_OK, intentReturn);
                finish();
                // Called after finish so the closing animation replaces the default exit
                // transition.
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });
    }

    private void updateUI(){
        TimePickerDialog.OnTimeSetListener timePicker = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hour);
                myCalendar.set(Calendar.MINUTE, min);
                // Seconds and milliseconds are cleared so the schedule falls on a whole minute,
                // e.g. picking 14:30 at 09:12:47.512 gives 14:30:00.000.
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);
                updateTextFieldDate();
            }
        };

        DatePickerDialog.OnDateSetListener datePicker =  new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // After a date is chosen, the time picker opens at the calendar's current hour and
                // minute, which come from the existing scheduleDate or from the moment the
                // calendar was created.
                TimePickerDialog.OnTimeSetListener listener = timePicker;
                int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = myCalendar.get(Calendar.MINUTE);
                // The time picker follows the device's 12/24-hour setting.
                boolean is24Hour = DateFormat.is24HourFormat(KRKlassAdvancedSettingsActivity.this);

                new TimePickerDialog(KRKlassAdvancedSettingsActivity.this, listener, hour, minute, is24Hour).show();
            }

        };

        // These states are set before any change listener is attached, so they fire no callbacks;
        // the icons are coloured explicitly at the end of this method.
        switchWithReply.setChecked(withReply);
        switchSignature.setChecked(withSignature);
        switchSchedule.setChecked(scheduleDate != null);
        scheduleDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar is seeded from the saved date so the dialog opens on it; otherwise
                // it keeps whatever was last picked.
                if(scheduleDate != null)
                    myCalendar.setTime(scheduleDate);

                DatePickerDialog.OnDateSetListener listener = datePicker;
                int year = myCalendar.get(Calendar.YEAR);
                int month = myCalendar.get(Calendar.MONTH);
                int day = myCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(KRKlassAdvancedSettingsActivity.this, listener, year, month, day);
                // past dates cannot be picked
                dialog.getDatePicker().setMinDate(new Date().getTime() - 1000L);
                dialog.show();
            }
        });
        // Toggling the schedule only shows or hides the date row and recolours it; scheduleDate is
        // kept, and initUI's back handler decides whether to return it.
        switchSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSwitchSchedule();
            }
        });

        switchWithReply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setImagesChecked(imgReply, switchWithReply, switchWithReply.isChecked());
                // Reply and signature cannot both be on. Unchecking the signature switch fires its
                // own listener, which recolours it and, because its isChecked is false, does not
                // uncheck this one in turn.
                if(isChecked && switchSignature.isChecked())
                    switchSignature.setChecked(false);
            }
        });

        switchSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setImagesChecked(imgSignature, switchSignature, switchSignature.isChecked());
                if(isChecked && switchWithReply.isChecked())
                    switchWithReply.setChecked(false);

            }
        });

        // Applies the initial visibility and colours, because the setChecked calls above ran
        // before the listeners existed.
        updateSwitchSchedule();
        setImagesChecked(imgReply, switchWithReply, switchWithReply.isChecked());
        setImagesChecked(imgSignature, switchSignature, switchSignature.isChecked());
        ckechPostType();
    }

    private void ckechPostType(){
        // Only message posts make the three option rows visible; for other post types they keep
        // the visibility set in the layout.
        if(krPostType == KRPostType.message){
            updateMessagePostType();
        }
    }


    private void updateMessagePostType(){
        scheduleDateContainer.setVisibility(View.VISIBLE);
        withSignatureContainer.setVisibility(View.VISIBLE);
        withReplyContainer.setVisibility(View.VISIBLE);
    }

    private void updateSwitchSchedule(){


        if(switchSchedule.isChecked())
            viewScheduleDate.setVisibility(View.VISIBLE);
        else
            viewScheduleDate.setVisibility(View.GONE);

        setImagesChecked(imgSchedule, switchSchedule, switchSchedule.isChecked());
    }

    private void updateTextFieldDate(){
        // Copies the calendar into scheduleDate and shows it as formatted text, so the date row
        // always matches what onBack returns.
        scheduleDate = myCalendar.getTime();
        scheduleDay.setText(DateUtil.convertDateToPrettyString(this, scheduleDate));

    }

    /**
     * A checked switch gets the primary colour on both its icon and its label; an unchecked one
     * gets the disabled colour on the icon and the normal text colour on the label.
     */
    private void setImagesChecked(KRColorImageView img, Switch txt, boolean isChecked){
        if(isChecked) {
            img.setImgColor(ContextCompat.getColor(this, R.color.krPrimary));
            txt.setTextColor(ContextCompat.getColor(this, R.color.krPrimary));
        }else{
            img.setImgColor(ContextCompat.getColor(this, R.color.krDisabled));
            txt.setTextColor(ContextCompat.getColor(this, R.color.krText));
        }
    }

}
