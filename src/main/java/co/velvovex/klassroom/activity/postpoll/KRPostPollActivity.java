/*
 * An Android screen that builds a poll from a question, a list of options, four switches and an
 * end date and time, or edits one that already exists. onCreate first sets an empty poll.
 * initVariable may replace it with one from the intent, initUI binds the views and listeners, and
 * updateUI copies the poll into those views. checkValid then decides whether Save is enabled. The
 * date picker, the time picker and updateTextFieldSchedule all share myCalendar, and only
 * updateTextFieldSchedule sets dateEnds. save writes the views back into the poll. It then either
 * returns the poll to the caller as a serialized result or resends the existing post that owns it.
 */
package co.velvovex.klassroom.activity.postpoll;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRPostListAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.SimpleItemTouchHelperCallback;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class KRPostPollActivity extends BaseActivity {

    private RecyclerView listItems;
    private LinearLayout viewAddItem;
    private KRPostListAdapter adpItem;
    private Button btnSave;
    private EditText edtTitle;
    private LinearLayout viewPollEnds;
    private TextView edtDate;
    /**
     * Stays null until an end time is loaded or picked, and while it is null checkValid keeps Save
     * disabled.
     */
    private Date dateEnds;

    Switch switchParticipate;
    Switch switchAnonymous;
    Switch switchMultiple;
    Switch switchResults;

    /**
     * This is the poll object being edited, and save writes the view state back into it before the
     * poll leaves the screen.
     */
    private KRPostPoll poll;

    private KRKlass klass;
    /**
     * It is set only when the intent carries both klassID and postID, and being non-null sends
     * save down the resend path instead of returning a result.
     */
    private KRPost post;

    boolean editMode = false;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_poll);

        // A default poll is created so updateUI has one to read when the intent carries no poll
        // extras.
        poll = new KRPostPoll();
        initVariable();
        initUI();
        // updateUI runs before checkValid so that validation sees the options, title and end date
        // that were just loaded.
        updateUI();
        checkValid();
    }

    public void initVariable() {

        if (getIntent().hasExtra("poll")) {
            poll = AppUtil.unserializeObject(getIntent().getStringExtra("poll"), KRPostPoll.class);
        }

        if (getIntent().hasExtra("klassID")) {
            klass = KRClient.getInstance().getKlasses().get(getIntent().getStringExtra("klassID"));
        }

        // When a postID is given, the poll comes from that post and replaces any poll unserialized
        // from the "poll" extra above.
        if (getIntent().hasExtra("klassID") && getIntent().hasExtra("postID")) {
            klass = KRClient.getInstance().getKlasses().get(getIntent().getStringExtra("klassID"));
            post = klass.getPosts().get(getIntent().getStringExtra("postID"));
            poll = post.getPoll();
        }

        // In the shown code, editMode only picks the header title in initUI.
        editMode = getIntent().getBooleanExtra("editMode", false);

    }


    private void initUI() {

        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        if (editMode)
            navigationHeaderView.lblTitle.setText(R.string.edit_poll);
        else
            navigationHeaderView.lblTitle.setText(R.string.new_poll);


        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });
        navigationHeaderView.enableCloseButton();

        viewAddItem = findViewById(R.id.viewAddItem);
        btnSave = findViewById(R.id.btnSave);
        edtTitle = findViewById(R.id.edtTitle);
        switchParticipate = findViewById(R.id.switchParticipate);
        switchAnonymous= findViewById(R.id.switchAnonymous);
        switchMultiple = findViewById(R.id.switchMultiple);
        switchResults = findViewById(R.id.switchResults);
        edtDate = findViewById(R.id.edtDate);
        viewPollEnds = findViewById(R.id.viewPollEnds);

        // The adapter starts empty, and updateUI later fills it with the poll's options.
        adpItem = new KRPostListAdapter(this, new ArrayList<String>(), false);
        adpItem.setOnClickListener(new KRPostListAdapter.OnClickListener() {
            @Override
            public void onUpdate() {
                // Whenever the adapter reports an update, Save is re-evaluated so that option
                // edits enable or disable it.
                checkValid();
            }

        });
        listItems = findViewById(R.id.listItems);
        listItems.setAdapter(adpItem);
        listItems.setNestedScrollingEnabled(false);


        VerticalMenuLayoutManager layoutManager;
        layoutManager = new VerticalMenuLayoutManager(this);
        layoutManager.isAutoMeasureEnabled();
        listItems.setLayoutManager(layoutManager);
        listItems.setSoundEffectsEnabled(false);
        viewAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });


        // Multiple choice is only kept when the klass rules allow it
        switchMultiple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching on is checked, and switching off needs no rule check. This
                // listener dereferences klass, so the intent must have supplied a klassID. Because
                // it is attached before updateUI runs, loading a poll with multiple set also runs
                // this check.
                if (isChecked) {
                    if (!AppUtil.verifyKlassWithAlert(klass, KRPostPollActivity.this, "postPollActivity", navigationName, !klass.getRules().getBool(KRRuleParameter.poll_multichoice))) {
                        switchMultiple.setChecked(false);
                    }
                }
            }
        });


        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the title re-runs validation, which is what enables Save once
                // the question is typed.
                checkValid();
            }

        };

        KeyListener keyListener = new KeyListener() {
            @Override
            public int getInputType() {
                return 0;
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {

            }
        };

        edtTitle.addTextChangedListener(textWatcher);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // The touch helper works on the same adapter, so gesture changes act directly on the items
        // that save later reads.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adpItem);

        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(listItems);


        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Seconds and milliseconds are cleared so the stored end time falls on a whole
                // minute, for example 14:30:00.000.
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);

                // Writing the label, dateEnds and validation happens only after the time is
                // chosen. Picking just a date therefore changes myCalendar but not dateEnds.
                updateTextFieldSchedule();
            }
        };

        // After the date is picked, the time picker follows
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The time picker opens on the calendar's current hour and minute and follows the
                // device's 24-hour setting.
                TimePickerDialog timePickerDialog = new TimePickerDialog(KRPostPollActivity.this,
                        time, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(KRPostPollActivity.this));
                timePickerDialog.show();

            }
        };
        viewPollEnds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date picker is seeded from myCalendar, so it shows the loaded or last chosen
                // end date. Otherwise it shows the date when the activity was created.
                DatePickerDialog dialog = new DatePickerDialog(KRPostPollActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                edtDate.clearFocus();

            }
        });
    }

    private void updateUI() {
        ArrayList<String> items = new ArrayList<>();
        // The options are copied into a new list, so the adapter holds its own list rather than
        // the poll's.
        for (String item : poll.getOptions()) {
            items.add(item);
        }
        edtTitle.setText(poll.getQuestion());
        switchParticipate.setChecked(poll.isSelfParticipate());
        switchResults.setChecked(poll.isShowResults());
        switchAnonymous.setChecked(poll.isAnonymous());
        switchMultiple.setChecked(poll.isMultiple());
        // Without an end date, dateEnds stays null and Save stays off until the user picks one.
        if (poll.getEnds() != null) {
            myCalendar.setTime(poll.getEnds());
            updateTextFieldSchedule();
        }

        adpItem.setItems(items);
        adpItem.reload();


    }

    /**
     * It is initialised to the current time when the activity is constructed, so it is ready
     * before onCreate uses it.
     */
    final Calendar myCalendar = Calendar.getInstance();

    private void updateTextFieldSchedule() {
        // The label, dateEnds and validation are updated together here, which keeps them in step.
        dateEnds = myCalendar.getTime();
        edtDate.setText(DateUtil.convertDateToPrettyString(myCalendar.getTime()));
        checkValid();
    }

    public void addItem() {

        // Once the list holds 20 entries, tapping add shows an alert and leaves the list
        // unchanged. With 3 entries, a fourth blank one is appended.
        if (adpItem.getItemCount() >= 20) {
            MessageDialog.showAlertMsg(KRPostPollActivity.this, getString(R.string.app_name), getString(R.string.str_dialog_content_maxoptions, 5));
        } else {
            ArrayList<String> items = adpItem.getItems();
            // The new blank entry counts as empty in checkValid, so the next validation turns Save
            // off until it is filled.
            items.add("");
            adpItem.setItems(items);
            adpItem.reload();
        }

    }

    // Save is enabled only with a question, an end date and at least one option, none of them empty
    public void checkValid() {

        boolean hasEmpty = false;

        // The loop stops at the first null or empty option. For example, options of "Yes" and ""
        // give hasEmpty true, and Save is disabled even when the title and date are set.
        for (String item : adpItem.getItems()) {
            if (TextUtil.isNullOrEmpty(item)) {
                hasEmpty = true;
                break;
            }
        }

        // The title is checked after trimming, as save() trims it, so a title of only spaces
        // does not pass here.
        if (adpItem.getItemCount() == 0 || hasEmpty || edtTitle.getText().toString().trim().isEmpty() || dateEnds == null) {
            btnSave.setEnabled(false);
            btnSave.setTextColor(Color.GRAY);

            return;
        }

        btnSave.setEnabled(true);
        btnSave.setTextColor(Color.WHITE);
    }

    public void save() {

        // Only the question is trimmed here, and the options are stored exactly as typed.
        poll.setQuestion(edtTitle.getText().toString().trim());
        poll.setAnonymous(switchAnonymous.isChecked());
        poll.setMultiple(switchMultiple.isChecked());
        poll.setSelfParticipate(switchParticipate.isChecked());
        poll.setShowResults(switchResults.isChecked());
        ArrayList<String> items = new ArrayList<>();
        // Null or empty options are dropped, so only filled entries reach the poll.
        for (String item : adpItem.getItems()) {
            if (!TextUtil.isNullOrEmpty(item)) {
                items.add(item);
            }
        }
        poll.setEnds(dateEnds);
        poll.setOptions(items);

        // For an existing post, the yes/no answer only sets the remind type, and both answers go
        // on to send the post.
        if (post != null) {
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.remind_update_post), R.string.str_label_yes, R.string.str_label_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _finish(true);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _finish(false);
                }
            });
        } else {
            Intent intent = new Intent();
            // The result uses the same "poll" key and serialization that initVariable reads, so
            // the caller can pass the poll straight back in later.
            intent.putExtra("poll", AppUtil.serializeObject(poll));
            setResult(RESULT_OK, intent);
            goBack();
        }
    }

    private void _finish(boolean isNeedToRemind) {
        // Answering yes marks the post to remind with the poll type, while answering no clears any
        // remind type.
        if (isNeedToRemind)
            post.setRemindType(KRPostType.poll);
        else
            post.setRemindType(null);
        post.setPoll(poll);
        // Save stays disabled while the request is in flight so a second tap cannot send the post
        // again, and only the error path turns it back on.
        btnSave.setEnabled(false);
        post.send(null, new KRApiHandler() {
            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onSuccess() {
                // The progress dialog is closed on both success and error before the screen either
                // leaves or shows the error message.
                ProgressDlg.closeprocess(KRPostPollActivity.this);
                goBack();
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRPostPollActivity.this);
                btnSave.setEnabled(true);
                MessageDialog.showAlertMsg(KRPostPollActivity.this, KRPostPollActivity.this.getString(R.string.str_title_error), e.getMessage());
            }
        });
    }

    private void goBack() {
        // The screen is finished first and then the exit animation is set. Back, saving a new poll
        // and a successful send all leave through here.
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
