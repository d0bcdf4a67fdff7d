/*
 * Shows an editable form with a student's first name, last name, gender, birthday and
 * relationship, prefilled from the cached student record. The klass and student are looked up from
 * the "klassID" and "studentID" arguments when the view is created. initVariables binds the views
 * and copies gender, birthday and relationship into fields, and updateUI then pushes those fields
 * back into the widgets. User edits update the fields, not the student object.
 */
package co.velvovex.klassroom.fragment;

import android.app.DatePickerDialog;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.edit_text.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class KRStudentInfoDetailsFragment extends Fragment {

    KRKlass klass;
    /**
     * Starts as an empty student but is replaced in onViewCreated by the cached student from the
     * arguments.
     */
    KRStudent mStudent = new KRStudent();

    private EditText edtFirstName;
    private EditText edtLastName;
    private RadioGroup rgGender;
    private RadioButton rbMale;
    private RadioButton rbFemale;
    private DoubleHintEditText edtBirthday;
    private FloatLabeledEditText viewBirthday;
    private Spinner spnRelation;
    private LinearLayout layoutRole;

    /**
     * Working copies of the form state; the spinner, date picker and radio buttons write here.
     */
    private KRRelationship savedRelationship;
    private Date dateBirthday;
    private boolean isMale = true;

    private TextView txtHint;


    public KRStudentInfoDetailsFragment(){
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_student_details_info, container, false);
    }

    /**
     * Requires arguments holding both IDs, and a klass already in the client's cache that contains
     * that student. initVariables must run before updateUI, because updateUI reads isMale and
     * dateBirthday, which initVariables derives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle basket = getArguments();
        String klassID = basket.getString("klassID");
        klass = KRClient.getInstance().getKlasses().get(klassID);
        String studentID = basket.getString("studentID");
        mStudent = klass.getStudents().get(studentID);

        initVariables(view );
        _initAfter();
        updateUI();
    }

    private void initVariables(View view){
        edtFirstName = view.findViewById(R.id.edt_addstudent_firstname);
        edtLastName = view.findViewById(R.id.edt_addstudent_lastname);
        rgGender = view.findViewById(R.id.rg_addstudent_gender);
        rbMale = view.findViewById(R.id.rg_addstudent_male);
        rbFemale = view.findViewById(R.id.rg_addstudent_female);
        edtBirthday = view.findViewById(R.id.edt_addstudent_birthday);
        viewBirthday = view.findViewById(R.id.viewBirthday);
        spnRelation = view.findViewById(R.id.spn_addstudent_relation);
        layoutRole = view.findViewById(R.id.layout_editstudent_role);
        savedRelationship = mStudent.getRelationship();
        // A missing date of birth defaults to today, so the picker and the text field always have
        // a date to show.
        dateBirthday = mStudent.getDob() != null ? mStudent.getDob() : new Date();
        // Gender "m" or "M" counts as male; any other value is treated as female.
        isMale = mStudent.getGender().equalsIgnoreCase("m") ? true : false;

        edtBirthday.setInputType(InputType.TYPE_NULL);
        // Focusing the birthday field opens a date picker seeded with the current birthday.
        // Picking a date stores it and rewrites the field text.
        edtBirthday.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean bFocus) {
                if( bFocus ) {
                    final Calendar c = Calendar.getInstance();
                    if( dateBirthday != null ){
                        c.setTime(dateBirthday);
                    }
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // Launch Date Picker Dialog
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            dateBirthday = DateUtil.convertIntToDate(month, dayOfMonth, year);
                            edtBirthday.setText(DateUtil.convertDateToShortPrettyString(getActivity(), dateBirthday));
                        }
                    }, mYear, mMonth, mDay);
                    dpd.show();
                }
            }
        });
        // The spinner offers every relationship except self, in enum order; the same list is used
        // to map positions back to values.
        final ArrayList<KRRelationship> relationship = new ArrayList<>();
        for (KRRelationship relation: KRRelationship.values()) {
            if(relation != KRRelationship.self){
                relationship.add(relation);
            }
        }
        ArrayAdapter relationAdapter = new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item,relationship);
        spnRelation.setAdapter(relationAdapter);

        if( savedRelationship != null ){
            // Preselects the student's saved relationship by finding its position in the filtered
            // list.
            spnRelation.setSelection(relationship.indexOf(savedRelationship));
        }

        spnRelation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                savedRelationship = relationship.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both radio listeners write isMale. Checking Female also unchecks Male, so both callbacks
        // agree on false, and the reverse gives true.
        rbMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMale = isChecked;
            }
        });
        rbFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMale = !isChecked;
            }
        });

        // The shared watcher calls checkValid on every text change, including text set in code by
        // updateUI and the date picker.
        TextWatcher textW = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        edtFirstName.addTextChangedListener(textW);
        edtBirthday.addTextChangedListener(textW);
        edtLastName.addTextChangedListener(textW);

        edtBirthday.setInputType(InputType.TYPE_NULL);
        //disable keyboard input

        edtBirthday.setKeyListener(new KeyListener() {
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
        });
    }

    public void checkValid(){

    }
    private void _initAfter(){
    }

    /**
     * Pushes the working state into the widgets. Setting the radio buttons fires their listeners,
     * which write back the same isMale value, and setting the birthday text fires the text
     * watcher.
     */
    public void updateUI(){
        edtFirstName.setText(mStudent.getFirstName());
        edtLastName.setText(mStudent.getLastName());

        rbMale.setChecked(isMale);
        rbFemale.setChecked(!isMale);
        if( dateBirthday != null ) {
            edtBirthday.setText(DateUtil.convertDateToShortPrettyString(getActivity(), dateBirthday));
        }
        layoutRole.setVisibility(View.VISIBLE);
    }

}
