/*
 * Last step, 4 of 4, of class creation: the user picks start and end dates and then saves the
 * class. A KRKlass arrives as a serialized "klass" string extra, has the two dates copied into it,
 * and is saved through KRClient. Any cover bitmap kept under the key "cover" in KlassroomManager
 * is uploaded next. After that, the flow moves on to the congratulations screen with the new class
 * id. The back button serializes the klass again and returns to the settings step, so the chosen
 * dates carry over. Both date pickers share one Calendar, and the Next button is enabled only
 * while both dates are set.
 */
package co.velvovex.klassroom.activity.createklass;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.Calendar;
import java.util.Date;

public class KRCreateKlassDateActivity extends BaseActivity {
    private DoubleHintEditText edtKlassStart;
    private DoubleHintEditText edtKlassEnd;
    private Button btnNext;
    private TextView txtStep;

    /**
     * Starts as an empty class and is replaced by the deserialized extra when one is present, so
     * the fields filled in earlier steps carry through.
     */
    KRKlass klass = new KRKlass();
    /**
     * dateStart and dateEnd, not the text fields, are what checkValid tests and what goNext writes
     * into the klass.
     */
    private Date dateStart;
    private Date dateEnd;
    /**
     * Shared by both pickers. Each picker seeds it from its own field's date when opened, so the
     * dialog opens on that date. Only year, month and day are changed on set, so the time of day
     * is kept: a start of the 3rd at 14:30 re-picked as the 10th becomes the 10th at 14:30.
     */
    final Calendar myCalendar = Calendar.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_klass_date);
        // initVariable must come before updateUI, because updateUI reads the klass dates. initUI
        // must also come before it, because updateUI writes to the views.
        initVariable();
        this.initUI();
        this.updateUI();
        // Both dates are non-null by this point, so Next starts enabled.
        this.checkValid();
    }

    public void initVariable() {
        // The klass travels between steps as a string produced by AppUtil.serializeObject, so it
        // is decoded here with the matching unserializeObject.
        if (getIntent().hasExtra("klass")) {
            klass = AppUtil.unserializeObject(getIntent().getStringExtra("klass"), KRKlass.class);
        }
    }

    private void initUI(){
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_class_create);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        txtStep = findViewById(R.id.txt_step);
        edtKlassStart = findViewById(R.id.edtKlassStart);
        edtKlassEnd = findViewById(R.id.edtKlassEnd);
        btnNext    = findViewById(R.id.btnNext);
        // One watcher serves both fields. Any text change re-runs checkValid, which looks only at
        // the stored dates and not at the text.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        };

        edtKlassStart.addTextChangedListener(textWatcher);
        edtKlassEnd.addTextChangedListener(textWatcher);

        // Input type 0 keeps the keyboard from editing the date fields; dates come from the picker
        KeyListener mKeyListener = new KeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_NULL;
            }

            @Override
            public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable editable, int i) {

            }
        };
        edtKlassStart.setKeyListener(mKeyListener);
        edtKlassEnd.setKeyListener(mKeyListener);



        // Calendar and DatePickerDialog both count months from zero, so monthOfYear can be stored
        // without adjustment.
        final DatePickerDialog.OnDateSetListener dateStartPicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateTextFieldStartDate();
            }
        };

        // The picker opens whenever the field gains focus; typing has no effect because of the key
        // listener above.
        edtKlassStart.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    if (dateStart != null) {
                        myCalendar.setTime(dateStart);
                    }
                    new DatePickerDialog(KRCreateKlassDateActivity.this, dateStartPicker, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });


        final DatePickerDialog.OnDateSetListener dateEndPicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateTextFieldEndDate();
            }
        };
        edtKlassEnd.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    if (dateEnd != null) {
                        myCalendar.setTime(dateEnd);
                    }
                    new DatePickerDialog(KRCreateKlassDateActivity.this, dateEndPicker, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

    }
    /**
     * Falls back to the current date and time for any date the klass lacks, so on a new class both
     * fields first show today.
     */
    private void updateUI() {
        if (klass.getStartDate() != null) {
            dateStart = klass.getStartDate();
        } else {
            dateStart = new Date();
        }
        edtKlassStart.setText(DateUtil.convertDateToShortPrettyString(this, dateStart));

        if (klass.getEndDate() != null) {
            dateEnd = klass.getEndDate();
        } else {
            dateEnd = new Date();
        }
        edtKlassEnd.setText(DateUtil.convertDateToShortPrettyString(this, dateEnd));

        // Fills the step label with 4 and 4 in upper case.
        txtStep.setText(getString(R.string.str_step, 4, 4).toUpperCase());


    }

    /**
     * The new date is taken from the calendar before it is formatted. setText also fires the text
     * watcher, which checks the state again.
     */
    private void updateTextFieldStartDate() {
        checkValid();
        dateStart = myCalendar.getTime();
        edtKlassStart.setText(DateUtil.convertDateToShortPrettyString(this, dateStart));
        checkValid();
    }

    /**
     * Same sequence as the start date, for the end field.
     */
    private void updateTextFieldEndDate() {
        checkValid();
        dateEnd = myCalendar.getTime();
        edtKlassEnd.setText(DateUtil.convertDateToShortPrettyString(this, dateEnd));
        checkValid();
    }


    /**
     * Next is disabled while the save is in flight, so repeated taps cannot start a second save.
     * Either error path re-runs checkValid, and since both dates are still set, this enables the
     * button again.
     */
    private void goNext() {
        this.klass.setStartDate(this.dateStart);
        this.klass.setEndDate(this.dateEnd);

        btnNext.setEnabled(false);
        ProgressDlg.showProcess(KRCreateKlassDateActivity.this, getString(R.string.str_guide_create_klass));
        klass.save(new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRCreateKlassDateActivity.this);
                Bitmap cover = null;
                KRFile fileCover = null;
                // The cover bitmap and its file are looked up under the same "cover" key in
                // KlassroomManager's two maps; only the bitmap decides whether an upload happens.
                if (KlassroomManager.getInstance().getBitmapManager().containsKey("cover")) {
                    cover = KlassroomManager.getInstance().getBitmapManager().get("cover");
                }
                if (KlassroomManager.getInstance().getFileManager().containsKey("cover")) {
                    fileCover = KlassroomManager.getInstance().getFileManager().get("cover");
                }

                if (cover == null) {
                    gotoFinish();
                } else {
                    ProgressDlg.showProcess(KRCreateKlassDateActivity.this, getString(R.string.str_guide_upload_cover));
                    klass.setCover(cover,
                            fileCover.getPath(),
                            new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(KRCreateKlassDateActivity.this);
                                    // Both "cover" entries are removed only after a successful
                                    // upload, so a later class creation does not pick them up
                                    // again.
                                    KlassroomManager.getInstance().getBitmapManager().remove("cover");
                                    KlassroomManager.getInstance().getFileManager().remove("cover");
                                    gotoFinish();
                                }

                                @Override
                                public void onError(KRException error) {
                                    ProgressDlg.closeprocess(KRCreateKlassDateActivity.this);
                                    MessageDialog.showAlertMsg(KRCreateKlassDateActivity.this, KRCreateKlassDateActivity.this.getString(R.string.str_title_error), error.getMessage());
                                    checkValid();
                                }
                            });
                }

            }

            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(KRCreateKlassDateActivity.this);
                MessageDialog.showAlertMsg(KRCreateKlassDateActivity.this, getString(R.string.str_title_error), error.getMessage());
                checkValid();
            }
        });
    }

    /**
     * The congratulations screen reads the "klassID" extra. Calling finish takes this step off the
     * back stack, and the slide animation runs in the forward direction.
     */
    private void gotoFinish(){
        Intent nextActivity = new Intent(KRCreateKlassDateActivity.this, KRCreateKlassCongratActivity.class);
        nextActivity.putExtra("klassID", klass.getId());
        startActivity(nextActivity);
        finish();
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Enabled with white text only when both dates are set; otherwise the button is disabled with
     * grey text. Nothing here compares the two dates.
     */
    public void checkValid() {
        if (dateStart != null && dateEnd != null) {
            btnNext.setEnabled(true);
            btnNext.setTextColor(Color.WHITE);
        } else {
            btnNext.setEnabled(false);
            btnNext.setTextColor(Color.GRAY);
        }
    }

    /**
     * Copies the dates into the local klass only; nothing is sent to the server.
     */
    private void saveData() {
        this.klass.setStartDate(this.dateStart);
        this.klass.setEndDate(this.dateEnd);
    }

    /**
     * Saves the chosen dates into the klass before serializing it, so the settings step and any
     * later return here see them. The slide animation runs opposite to gotoFinish.
     */
    private void goBack() {
        saveData();

        Intent nextActivity = new Intent(KRCreateKlassDateActivity.this, KRCreateKlassSettingsActivity.class);
        nextActivity.putExtra("klass", AppUtil.serializeObject(klass));
        startActivity(nextActivity);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
