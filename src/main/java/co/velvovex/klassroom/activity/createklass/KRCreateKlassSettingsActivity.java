/*
 * Third of four class-creation steps: it shows and edits a KRKlass's topic, level, capacity, admin
 * position, school, language and admin role, then passes the klass on as a serialized "klass"
 * intent extra. The klass comes in through the same extra, or starts as a new KRKlass. Once a user
 * is loaded, connecting first if none is, the views are bound, filled from the klass and
 * validated, in that order. Edits stay in the text fields and in savedSchool, savedLanguage and
 * savedType until saveData copies them back to the klass, which both goNext and goBack do before
 * finishing this screen. The school is chosen in KRSchoolListActivity and comes back through
 * onActivityResult.
 */
package co.velvovex.klassroom.activity.createklass;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.school.KRSchoolListActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;

public class KRCreateKlassSettingsActivity extends BaseActivity {

    /*
        Variable
     */
    KRKlass klass = new KRKlass();
    private EditText edtLevel;
    private EditText edtCapacity;
    private Spinner spnLanguage;
    /**
     * Language picked in spnLanguage; null while the placeholder at position 0 is selected, which
     * keeps Next disabled.
     */
    private KRLanguage savedLanguage;
    /**
     * Copy of KRLanguage.languages(); initUI inserts a placeholder at index 0, so spinner
     * positions index this list directly, that entry included.
     */
    private ArrayList<KRLanguage> languages = new ArrayList<KRLanguage>(KRLanguage.languages());
    private EditText edtPosition;
    private Spinner spnRole;
    private KRMemberType savedType;
    /**
     * Roles offered by spnRole, in spinner order; filled in initUI.
     */
    private ArrayList<KRMemberType> types;
    private DoubleHintEditText edtSchool;
    /**
     * School shown in edtSchool; set from the klass in updateUI and from the picker reply in
     * onActivityResult, and written back by saveData.
     */
    private KRSchool savedSchool;
    private Button btnNext;
    private TextView txtStep;
    private EditText edtTopic;

    /*
        Override
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_klass_settings);

        initVariable();
    }

    /*
        Custom Function
     */

    public void initVariable(){

        // Without the extra, the default new KRKlass() stays and the form starts from its values.
        if(getIntent().hasExtra("klass")){
            //get klass
            klass = AppUtil.unserializeObject(getIntent().getStringExtra("klass"), KRKlass.class);

        }

        //connect if no user is loaded yet
        if(KRClient.getInstance().getUser() == null){
            // updateUI may read the user's post language, so nothing is built until connect
            // reports success.
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {

                    _initAfter();

                }
            });
        }else{

            _initAfter();

        }

    }

    /**
     * initUI must run first because updateUI writes into the views it looks up; checkValid then
     * reads those views and the saved fields that updateUI filled, setting the Next button's first
     * state.
     */
    private void _initAfter(){

        initUI();

        updateUI();

        checkValid();

    }

    private void initUI(){

        //navigationHeaderView
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_class_create);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {

                goBack();

            }

        });

        //step
        txtStep = (TextView) findViewById(R.id.txt_step);
        //btnNext
        btnNext = (Button) findViewById(R.id.btnNext);

        // One watcher shared by the text fields, so every edit re-runs checkValid; btnNext is
        // looked up above, so those calls never meet a null button.
        final TextWatcher txtChanged = new TextWatcher() {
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

        //btnNext
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goNext();

            }
        });
        //level
        edtLevel = (EditText) findViewById(R.id.edtLevel);
        //capacity
        edtCapacity = (EditText) findViewById(R.id.edtCapacity);
        //position
        edtPosition = (EditText) findViewById(R.id.edtPosition);
        //topic
        edtTopic = (EditText) findViewById(R.id.edtTopic);
        //school
        edtSchool  = (DoubleHintEditText) findViewById(R.id.edtSchool);
        //language
        spnLanguage = (Spinner) findViewById(R.id.spnLanguage);
        //role
        spnRole = (Spinner) findViewById(R.id.spnRole);

        //add text change listener for button next
        edtLevel.addTextChangedListener(txtChanged);
        edtCapacity.addTextChangedListener(txtChanged);
        edtPosition.addTextChangedListener(txtChanged);
        edtTopic.addTextChangedListener(txtChanged);
        // Its text only changes through setText with the chosen school, which still fires the
        // watcher.
        edtSchool.addTextChangedListener(txtChanged);

        //edtSchool
        edtSchool.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                // TYPE_NULL together with the false returns below means the field is not edited by
                // typing.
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

        });

        //edtSchool
        edtSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The school picker opens on gaining focus rather than from the empty click listener
        // above.
        edtSchool.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {

            @Override
            public void onFocusChanged(boolean focused) {

                // Only a gain of focus opens the picker; a loss of focus does nothing.
                if(focused == false)
                    return;

                ExtensionsKt.disableForTime(edtSchool, 1000L);

                Intent intent = new Intent(KRCreateKlassSettingsActivity.this, KRSchoolListActivity.class);

                // The current school, if any, goes along serialized under "school"; the reply is
                // read under the same key in onActivityResult.
                if(klass.getSchool() != null){
                    intent.putExtra("school", AppUtil.serializeObject(klass.getSchool()));
                }

                startActivityForResult(intent, Constants.kSCHOOL_SELECT);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                // Dropping focus lets the next tap on the field gain focus again and reopen the
                // picker.
                edtSchool.clearFocus();

            }

        });

        //spnRole
        types = new ArrayList<>();
        // Only these three roles are offered; a klass role outside them leaves the spinner's
        // selection unchanged in updateUI.
        types.add(KRMemberType.teacher);
        types.add(KRMemberType.administration);
        types.add(KRMemberType.parentrelative);
        ArrayAdapter<KRMemberType> typeAdapter = new ArrayAdapter<KRMemberType>(this, android.R.layout.simple_spinner_dropdown_item, types);
        spnRole.setAdapter(typeAdapter);
        spnRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // position indexes types directly because the adapter is built from that list.
                savedType = types.get(position);
                checkValid();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //spnLanguage
        languages.add(0, new KRLanguage(null, getString(R.string.str_select_language)));
        // The placeholder inserted just above has a null id and sits at position 0, so the adapter
        // lists it first.
        ArrayAdapter<KRLanguage> languageAdapter = new ArrayAdapter<KRLanguage>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        spnLanguage.setAdapter(languageAdapter);
        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Example: position 0 gives null and Next stays disabled; position 2 gives
                // languages.get(2), the second real language.
                savedLanguage = position > 0?languages.get(position):null;
                checkValid();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * savedLanguage is not set here: setSelection fires the spinner callback, which sets it, so
     * the shown language and savedLanguage stay in step.
     */
    private void updateUI(){

        //step
        txtStep.setText(getString(R.string.str_step, 3, 4).toUpperCase());
        //topic
        edtTopic.setText(klass.getTopic());
        //level
        edtLevel.setText(klass.getLevel());
        //capacity
        edtCapacity.setText(String.valueOf(klass.getCapacity()));
        //position
        edtPosition.setText(klass.getAdminInfoPosition());
        //school
        savedSchool = klass.getSchool();
        //type
        savedType = klass.getAdminInfoType();
        // indexOf is used only after contains succeeds, so a null role or one outside types leaves
        // the spinner as it is.
        if(types.contains(savedType)) spnRole.setSelection(types.indexOf(savedType));


        //language
        if(klass.getLanguage() != null){

            spnLanguage.setSelection(languages.indexOf(KRLanguage.language(klass.getLanguage())));

        }else{

            // Without a klass language the user's post language is preselected, which needs a
            // loaded user.
            spnLanguage.setSelection(languages.indexOf(KRLanguage.language(KRClient.getInstance().getUser().getPostLanguage())));

        }

        if(klass.getSchool() != null){
            edtSchool.setText(klass.getSchool().toString());
        }

    }

    /**
     * Trims every text field before storing. Capacity: empty text stores 0, text parseCapacity
     * rejects such as "12a" also stores 0, and "25" stores 25. Language is stored by id, null for
     * the placeholder.
     */
    private void saveData(){

        //topic
        klass.setTopic(edtTopic.getText().toString().trim());
        //level
        klass.setLevel(edtLevel.getText().toString().trim());
        //capacity
        klass.setCapacity(edtCapacity.getText().toString().trim().isEmpty()?0: parseCapacity(edtCapacity.getText().toString().trim()));
        //school
        klass.setSchool(savedSchool);
        //language
        klass.setLanguage(savedLanguage != null ? savedLanguage.getId() : null);
        //admintype
        klass.setAdminInfoType(savedType);
        //adminposition
        klass.setAdminInfoPosition(edtPosition.getText().toString().trim());

    }

    /**
     * Saves first so the serialized klass carries the edits, then hands it to the date step and
     * finishes this screen.
     */
    private void goNext(){

        saveData();

        Intent intent = new Intent(this, KRCreateKlassDateActivity.class);
        intent.putExtra("klass", AppUtil.serializeObject(klass));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);

    }

    /**
     * Next is enabled only when a school, a language and a role are set, the level is non-blank,
     * and the capacity is non-blank, parses to a nonzero int and passes TextUtil.isNumber on the
     * untrimmed text. Example: capacity "0" or "abc" parses to 0 and disables; "30" with level "5"
     * and all three picks enables. Topic and position are not checked.
     */
    public void checkValid(){

        if(savedSchool != null && savedLanguage != null && savedType != null &&!edtCapacity.getText().toString().trim().isEmpty() && parseCapacity(edtCapacity.getText().toString().trim()) != 0 && !edtLevel.getText().toString().trim().isEmpty() && TextUtil.isNumber(edtCapacity.getText().toString())){

            btnNext.setEnabled(true);
            btnNext.setTextColor(Color.WHITE);

        }else{

            btnNext.setEnabled(false);
            btnNext.setTextColor(Color.GRAY);

        }

    }

    /**
     * Any text Integer.parseInt rejects, including values past int range such as "3000000000",
     * gives 0, which checkValid treats as invalid.
     */
    private static int parseCapacity(String text){
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Saves the form as it stands, valid or not, so the name step gets the edits back in the
     * klass.
     */
    private void goBack(){

        saveData();

        Intent intent = new Intent(this, KRCreateKlassNameActivity.class);
        intent.putExtra("klass", AppUtil.serializeObject(klass));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);

    }

    /*
        Override
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a kSCHOOL_SELECT reply with RESULT_OK changes the school: with a "school" extra it
        // is unserialized and shown, without one the school is cleared; any other result keeps the
        // current school.
        switch (requestCode){
            //see if person change school
            case Constants.kSCHOOL_SELECT:
                if(resultCode == RESULT_OK){
                    if(data != null && data.hasExtra("school")){
                        klass.setSchool(AppUtil.unserializeObject(data.getStringExtra("school"), KRSchool.class));
                        edtSchool.setText(klass.getSchool().toString());
                    }else{
                        klass.setSchool(null);
                        edtSchool.setText("");
                    }

                    // savedSchool must follow the klass because checkValid and saveData read
                    // savedSchool, not the klass.
                    savedSchool = klass.getSchool();

                }
                break;
        }

        // Runs for every request code, so Next reflects the possibly changed school.
        checkValid();

    }
}
