/*
 * Backs a form for editing a class's settings, such as name, level, topic, dates, school,
 * language, capacity, switches and the user's own role and position. The form only becomes active
 * once both the views exist and a klass has been given; the form is then filled from a copy of
 * that klass. Each text, switch or spinner change calls checkValid, which reports through
 * onValidationChanged whether the required fields are complete. School and dates cannot be typed:
 * they come from a school list activity and date picker dialogs. The host then calls saveKlass,
 * which writes the form into the copy, saves it, and afterwards removes or uploads the cover.
 */
package co.velvovex.klassroom.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.school.KRSchoolListActivity;
import co.velvovex.klassroom.listener.OnValidationChangeListener;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class KlassInfoFragment extends Fragment {

    private DoubleHintEditText edtFullName;
    private EditText edtLevel;
    private EditText edtTopic;
    private DoubleHintEditText edtSchool;
    private DoubleHintEditText edtFrom;
    private DoubleHintEditText edtTo;
    private Switch swtChat;
    private Switch swtKys;
    private Switch swtComment;
    private Switch swtCommentValidation;
    private Spinner spnRole;
    private Spinner spnLanguage;
    private EditText edtPosition;
    private EditText edtCapacity;
    private TextView txtHint;

    /**
     * The klass handed in through setKlass; the form never edits it directly, only the copy held
     * in klass.
     */
    KRKlass mklass;
    /**
     * Set only by initUI or the date pickers, so they stay null until a date is known; saveKlass
     * writes them as they are.
     */
    private Date dateStart, dateEnd;
    /**
     * A single calendar shared by both date pickers. Each picker reseeds it from its own date when
     * one is set; otherwise it opens on whatever the last pick left in it, or today on first use.
     */
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * The fragment's own list built from KRLanguage.languages(). initVariables may insert a
     * placeholder at index 0, so spinner positions line up with this list and not with the source
     * list.
     */
    final ArrayList<KRLanguage> languages = new ArrayList<>(KRLanguage.languages());
    private KRSchool savedSchool;
    private KRLanguage savedLanguage;
    private KRMemberType savedType;

    public interface ClassSaveListener {
        void onClassCoverRemoved();
        void onClassCoverChanged();
    }

    /**
     * Set by the host. While it is null, checkValid does nothing, so no validity is reported.
     */
    public OnValidationChangeListener onValidationChanged;

    /**
     * The working copy made in _initAfter from mklass. The pickers, onActivityResult and saveKlass
     * all read and write this object.
     */
    KRKlass klass;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * klass then has to be supplied again through setKlass.
     */
    public KlassInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_klass_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        initVariables(view);
        reloadUI();
    }

    private void initVariables(View view) {
        edtFullName = view.findViewById(R.id.edt_classsetting_fullname);
        edtLevel = view.findViewById(R.id.edt_classsetting_level);
        edtTopic = view.findViewById(R.id.edt_classsetting_topic);
        edtSchool = view.findViewById(R.id.edtSchool);
        edtFrom = view.findViewById(R.id.edt_classsetting_periodstart);
        edtTo = view.findViewById(R.id.edt_classsetting_periodend);
        swtChat = view.findViewById(R.id.swt_classsetting_chat);
        swtKys = view.findViewById(R.id.swtKys);
        swtComment = view.findViewById(R.id.swt_classsetting_comment);
        swtCommentValidation = view.findViewById(R.id.switchModerate);
        txtHint = view.findViewById(R.id.txt_classposition_hint);
        txtHint.setVisibility(View.VISIBLE);
        spnRole = view.findViewById(R.id.spn_classposition_role);
        edtPosition = view.findViewById(R.id.edt_classposition_position);
        spnLanguage = view.findViewById(R.id.spn_classsetting_postlanguage);
        edtCapacity = view.findViewById(R.id.editKlass_capacity);

        // The spinner shows these three member types in this order. onItemSelected and initUI turn
        // positions and types into each other through this same list, so its order must match the
        // adapter.
        type = new ArrayList<>();
        type.add(KRMemberType.teacher);
        type.add(KRMemberType.administration);
        type.add(KRMemberType.parentrelative);

        ArrayAdapter<KRMemberType> dataAdapter = new ArrayAdapter<> (getContext(), android.R.layout.simple_spinner_dropdown_item, type);

        spnRole.setAdapter(dataAdapter);
        spnRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                savedType = type.get(position);
                checkValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Adds a "select language" entry with a null id at the front, unless the first entry
        // already has a null id. This keeps the placeholder from being added twice when the view
        // is created again for the same fragment, because the list is a field that outlives the
        // view.
        if (languages.isEmpty() || languages.get(0).getId() != null) {
            languages.add(0, new KRLanguage(null, getString(R.string.str_select_language)));
        }
        ArrayAdapter<KRLanguage> languageDataAdapter = new ArrayAdapter<> (getContext(), android.R.layout.simple_spinner_dropdown_item, languages);
        spnLanguage.setAdapter(languageDataAdapter);
        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so it clears savedLanguage; checkValid then
                // reports the form as invalid until a real language is chosen.
                savedLanguage = position > 0 ? languages.get(position) : null;
                checkValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A shared watcher so that any edit to these fields, including text set by code on school
        // and dates, re-runs checkValid.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
            }
        };

        edtLevel.addTextChangedListener(textWatcher);
        edtCapacity.addTextChangedListener(textWatcher);
        edtPosition.addTextChangedListener(textWatcher);
        edtTopic.addTextChangedListener(textWatcher);
        edtSchool.addTextChangedListener(textWatcher);
        edtFrom.addTextChangedListener(textWatcher);
        edtTo.addTextChangedListener(textWatcher);

        // Reporting TYPE_NULL and handling no keys means no keyboard input reaches these three
        // fields. Their text comes only from setText in initUI, the date callbacks and
        // onActivityResult.
        KeyListener keyListener = new KeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_NULL;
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

        edtSchool.setKeyListener(keyListener);
        edtFrom.setKeyListener(keyListener);
        edtTo.setKeyListener(keyListener);
    }

    /**
     * The role choices filled in initVariables; it is null until that method runs.
     */
    ArrayList<KRMemberType> type;

    /**
     * Runs only through reloadUI, once views are bound and mklass is set. It wires the focus
     * pickers and then fills the form.
     */
    private void _initAfter() {

        klass = mklass.copy();

        if (klass.getLanguage() != null) {
            // Finds the spinner position by looking up the stored language id in the local list.
            // Selecting it fires onItemSelected, which sets savedLanguage.
            spnLanguage.setSelection(languages.indexOf(KRLanguage.language(klass.getLanguage())));
        }

        edtSchool.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                // Focusing the school field opens the school list instead of the keyboard. The
                // current school is sent serialized under "school", and the pick comes back in
                // onActivityResult under Constants.kSCHOOL_SELECT.
                if (hasFocus) {
                    ExtensionsKt.disableForTime(edtSchool, 1000L);
                    Intent intent = new Intent(getActivity(), KRSchoolListActivity.class);
                    if (klass.getSchool() != null) {
                        intent.putExtra("school", AppUtil.serializeObject(klass.getSchool()));
                    }
                    startActivityForResult(intent, Constants.kSCHOOL_SELECT);
                    getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    // Dropping focus lets the next tap on the field gain focus again and reopen
                    // the list.
                    edtSchool.clearFocus();
                }
            }
        });

        final DatePickerDialog.OnDateSetListener dateFrom = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Only year, month and day are replaced, so the time of day already in myCalendar
                // carries into dateStart.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateTextFieldStartDate();
            }

        };

        edtFrom.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    // Opens on the saved start date if there is one; otherwise it opens on the
                    // calendar's current value.
                    if (dateStart != null) {
                        myCalendar.setTime(dateStart);
                    }
                    new DatePickerDialog(
                            getActivity(),
                            dateFrom,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)
                    ).show();
                }
            }
        });

        final DatePickerDialog.OnDateSetListener dateTo = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateTextFieldEndDate();
            }

        };

        edtTo.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    // Like the start picker, but seeded from dateEnd. Both pickers share
                    // myCalendar, so with no end date set the dialog opens on the last start date
                    // picked.
                    if (dateEnd != null) {
                        myCalendar.setTime(dateEnd);
                    }
                    new DatePickerDialog(
                            getActivity(),
                            dateTo,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)
                    ).show();
                }
            }
        });

        initUI();
    }

    private void initUI() {

        // Setting text here fires textWatcher for level and topic, because initVariables already
        // attached it; edtFullName gets its watcher only below, after its text is set.
        edtFullName.setText(klass.getName());
        edtLevel.setText(klass.getLevel());
        edtTopic.setText(klass.getTopic());

        if (klass.getStartDate() != null) {
            dateStart = klass.getStartDate();
            edtFrom.setText(DateUtil.convertDateToShortPrettyString(getContext(), dateStart));
        }

        if (klass.getEndDate() != null) {
            dateEnd = klass.getEndDate();
            edtTo.setText(DateUtil.convertDateToShortPrettyString(getContext(), dateEnd));
        }

        // These read the copy's flags. Only chat, kys and comment get mSwitchListener below; the
        // comment-validation switch is read only at save time.
        swtChat.setChecked(klass.getMembersChat());
        swtKys.setChecked(klass.getKys());
        swtComment.setChecked(klass.getComment());
        swtCommentValidation.setChecked(klass.getCommentValidation());

        // Level, capacity and topic now carry both watchers, so each edit to them calls checkValid
        // twice; the result is the same either way.
        edtFullName.addTextChangedListener(mTextChangeListener);
        edtCapacity.addTextChangedListener(mTextChangeListener);
        edtLevel.addTextChangedListener(mTextChangeListener);
        edtTopic.addTextChangedListener(mTextChangeListener);
        swtChat.setOnCheckedChangeListener(mSwitchListener);
        swtKys.setOnCheckedChangeListener(mSwitchListener);
        swtComment.setOnCheckedChangeListener(mSwitchListener);

        if (klass.getMember() != null) {
            edtPosition.setText(klass.getMember().getPosition());
            // Selecting the role fires the spinner listener, which sets savedType from the same
            // type list.
            spnRole.setSelection(type.indexOf(klass.getMember().getType()));
        }
        // Capacity is always shown as a number, so an unset value appears as "0". That keeps the
        // form invalid until a positive value is entered.
        edtCapacity.setText(String.valueOf(klass.getCapacity()));

        // savedSchool holds the chosen school between the picker and save. checkValid and
        // saveKlass use it rather than the field text.
        savedSchool = klass.getSchool();
        if (klass.getSchool() != null) {
            edtSchool.setText(klass.getSchool().toString());
        }
        // Reports the initial state once, because some setText calls above ran before their
        // watchers were attached.
        checkValid();
    }

    CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checkValid();
        }
    };

    TextWatcher mTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkValid();
        }
    };

    /**
     * The form counts as valid only when name, level, both dates and capacity are non-empty,
     * capacity is a positive integer, and both a language and a school are chosen. Topic, position
     * and role are not checked. For example, a form with every field filled but the language
     * spinner left on its placeholder reports false.
     */
    public void checkValid() {
        if (onValidationChanged != null) {
            if (!edtFullName.getText().toString().isEmpty()
                    && !edtLevel.getText().toString().isEmpty()
                    && !edtFrom.getText().toString().isEmpty()
                    && !edtTo.getText().toString().isEmpty()
                    && !edtCapacity.getText().toString().isEmpty()
                    && isCapacityPositive()
                    && savedLanguage != null
                    && savedSchool != null) {
                onValidationChanged.valicationChanged(true);
            }
            else {
                onValidationChanged.valicationChanged(false);
            }
        }
    }

    /**
     * Trims before parsing, so " 5 " gives true; "0" or "-3" give false, and "abc" or an
     * out-of-range number throw NumberFormatException and give false.
     */
    private boolean isCapacityPositive() {
        try {
            return Integer.parseInt(edtCapacity.getText().toString().trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void updateTextFieldStartDate() {

        checkValid();
        // myCalendar was just set by the dialog callback. The second checkValid runs after the
        // field text is updated.
        dateStart = myCalendar.getTime();
        edtFrom.setText(DateUtil.convertDateToShortPrettyString(getContext(), dateStart));
        checkValid();
    }

    private void updateTextFieldEndDate() {

        checkValid();
        dateEnd = myCalendar.getTime();
        edtTo.setText(DateUtil.convertDateToShortPrettyString(getContext(), dateEnd));
        checkValid();
    }

    /**
     * Expects checkValid to have reported true: savedLanguage is dereferenced and capacity is
     * parsed with Integer.valueOf, which throws on non-numeric text. The cover step runs only
     * after the class save succeeds. removePicture wins over a new image, and when neither
     * applies, no ClassSaveListener method is called.
     */
    public void saveKlass(Bitmap savedImage, String bitmapPath, boolean removePicture, ClassSaveListener classSaveListener) {

        klass.setName(edtFullName.getText().toString().trim());
        klass.setLevel(edtLevel.getText().toString().trim());
        klass.setTopic(edtTopic.getText().toString().trim());
        // Parsed from the same trimmed text that isCapacityPositive accepted, so a valid form
        // always gives a positive value here.
        klass.setCapacity(Integer.valueOf(edtCapacity.getText().toString().trim()));
        klass.setStartDate(dateStart);
        klass.setEndDate(dateEnd);
        klass.setMembersChat(swtChat.isChecked());
        klass.setKys(swtKys.isChecked());
        klass.setCommentValidation(swtCommentValidation.isChecked());
        klass.setComment(swtComment.isChecked());
        klass.setAdminInfoPosition(edtPosition.getText().toString().trim());
        // The role and position are written through setAdminInfoType and setAdminInfoPosition.
        // savedType is whatever the role spinner last selected.
        klass.setAdminInfoType(savedType);
        klass.setSchool(savedSchool);
        klass.setLanguage(savedLanguage.getId());

        // Save class then update asset
        ProgressDlg.showProcess(getContext(), getString(R.string.str_guide_update_klass));
        klass.save(new KRApiHandler() {
            @Override
            public void onSuccess() {
                // Closes the save dialog before a cover step may open its own, so the two progress
                // dialogs never overlap.
                ProgressDlg.closeprocess(getActivity());

                if (removePicture) {
                    ProgressDlg.showProcess(getActivity(), getString(R.string.str_guide_remove_cover));
                    klass.removeCover(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(getActivity());
                            classSaveListener.onClassCoverRemoved();
                        }

                        @Override
                        public void onError(KRException error) {
                            ProgressDlg.closeprocess(getContext());
                            MessageDialog.showAlertMsg(getContext(), getString(R.string.str_title_error), error.getMessage());
                        }
                    });
                }
                else if (savedImage != null) {
                    ProgressDlg.showProcess(getActivity(), getString(R.string.str_guide_upload_cover));
                    klass.setCover(savedImage, bitmapPath, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(getActivity());
                            classSaveListener.onClassCoverChanged();
                        }

                        @Override
                        public void onError(KRException error) {
                            ProgressDlg.closeprocess(getContext());
                            MessageDialog.showAlertMsg(getContext(), getString(R.string.str_title_error), error.getMessage());
                        }
                    });
                }
            }

            // On a failed class save no cover step runs, and the form keeps the user's input.
            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(getActivity());
                MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), error.getMessage());
            }
        });
    }

    /**
     * The checks skip initialisation until initVariables has bound the views and a klass is set. This
     * lets setKlass and onViewCreated come in either order: the later of the two runs _initAfter.
     */
    private void reloadUI() {
        if (edtFullName != null && mklass != null) {
            _initAfter();
        }
    }

    /**
     * May be called before or after the view exists. Each call that finds the views bound makes a
     * fresh copy and refills the form, replacing unsaved edits.
     */
    public void setKlass(KRKlass klass) {
        this.mklass = klass;
        reloadUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the school picker's result. A cancelled pick leaves the current school
        // untouched.
        if (requestCode == Constants.kSCHOOL_SELECT && resultCode == Activity.RESULT_OK) {
            // An OK result with no "school" extra is taken as clearing the school, which also
            // makes checkValid report false.
            if (data != null && data.hasExtra("school")) {

                klass.setSchool(AppUtil.unserializeObject(data.getStringExtra("school"), KRSchool.class));
                edtSchool.setText(klass.getSchool().toString());
            } else {
                klass.setSchool(null);
                edtSchool.setText("");
            }
            savedSchool = klass.getSchool();
            checkValid();
        }
    }
}
