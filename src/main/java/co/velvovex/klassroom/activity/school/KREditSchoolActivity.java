/*
 * A form for entering a school's name, street, city, state, zip and country and saving it to the
 * server. The Save button is visible only while name, city and zip are non-blank and a real
 * country is selected. The country defaults to the school's own country, or else the signed-in
 * user's country. On success the saved school is serialized into the "school" extra with
 * RESULT_OK, and the screen closes.
 */
package co.velvovex.klassroom.activity.school;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;

public class KREditSchoolActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Position 0 is replaced by a placeholder entry in initUI, so spinner positions line up with
     * this list, not with the raw country list.
     */
    private ArrayList<Country> countries = Country.countries();
    private EditText edtName, edtStreet, edtCity, edtState, edtZip;
    private Button btnSave;
    private Spinner spnCountry;
    /**
     * Null means no country is chosen, which hides Save; it is set from the user, the school or
     * the spinner.
     */
    private Country savedCountry;
    private KRSchool school = new KRSchool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shool);

        initVariable();
        initUI();
        updateUI();
        checkValid();
    }

    public void initVariable() {
        // Only the name can be prefilled from the intent; the other fields start empty.
        if (getIntent().hasExtra("name")) {
            school.setName(getIntent().getStringExtra("name"));
        }
        if (KRClient.getInstance().getUser() != null) {
            savedCountry = Country.loadCountryByCode(KRClient.getInstance().getUser().getCountry());
        }
    }

    public void initUI()
    {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        edtCity = (EditText) findViewById(R.id.edtSchoolCity);
        edtName = (EditText) findViewById(R.id.edtSchoolName);
        edtState = (EditText) findViewById(R.id.edtSchoolState);
        edtZip = (EditText) findViewById(R.id.edtSchoolZip);
        edtStreet = (EditText) findViewById(R.id.edtSchoolStreet);
        spnCountry = (Spinner) findViewById(R.id.spnSchoolCountry);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Rechecks on every keystroke. Street and state get no watcher because checkValid
                // does not require them.
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        edtCity.addTextChangedListener(textWatcher);
        edtName.addTextChangedListener(textWatcher);
        edtZip.addTextChangedListener(textWatcher);

        navigationHeaderView.lblTitle.setText(R.string.add_school);
        navigationHeaderView.enableCloseButton();

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        // The placeholder has no code; selecting it sets savedCountry to null, which hides Save.
        countries.add(0, new Country(KREditSchoolActivity.this.getString(R.string.str_select_country),null, null));
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(KREditSchoolActivity.this, android.R.layout.simple_spinner_dropdown_item, countries);
        spnCountry.setAdapter(adapter);
        spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the placeholder, so only positions above 0 give a country.
                savedCountry = position > 0 ? countries.get(position): null;
                checkValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void updateUI()
    {
        edtName.setText(school.getName());
        edtStreet.setText(school.getStreet());
        edtCity.setText(school.getCity());
        edtZip.setText(school.getZip());
        edtState.setText(school.getStateID());
        // The school's own country takes priority over the user's, replacing the value set in
        // initVariable.
        if(school.getCountryID() != null) {
            savedCountry = Country.loadCountryByCode(school.getCountryID());
        } else if (KRClient.getInstance().getUser() != null) {
            savedCountry= Country.loadCountryByCode(KRClient.getInstance().getUser().getCountry());
        }
        // Selecting this index also fires the listener, which sets savedCountry again from the
        // spinner position.
        spnCountry.setSelection(countries.indexOf(savedCountry));
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            saveSchool();
        }
    }

    public void goBack() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    public void saveSchool() {
        school.setName(edtName.getText().toString());
        school.setStreet(edtStreet.getText().toString());
        school.setStateID(edtState.getText().toString());
        // savedCountry is non-null here because Save is only visible when checkValid finds a
        // selected country.
        school.setCountryID(savedCountry.getCode());
        school.setZip(edtZip.getText().toString());
        school.setCity(edtCity.getText().toString());
        // Disabled until the callback runs, so a second tap cannot send another save.
        btnSave.setEnabled(false);
        ProgressDlg.showProcess(KREditSchoolActivity.this, getString(R.string.str_guide_saveschool));
        school.save(new KRApiHandler() {
            @Override
            public void onSuccess() {
                btnSave.setEnabled(true);
                ProgressDlg.closeprocess(KREditSchoolActivity.this);
                Intent intent = new Intent();
                // The caller reads the saved school from this extra, and goBack then closes the
                // screen with the result set.
                intent.putExtra("school", AppUtil.serializeObject(school));
                setResult(RESULT_OK, intent);
                goBack();
            }

            @Override
            public void onError(KRException e) {
                btnSave.setEnabled(true);
                ProgressDlg.closeprocess(KREditSchoolActivity.this);
                MessageDialog.showErrorAlert(KREditSchoolActivity.this, e);
            }
        });
    }

    public void checkValid() {
        if (edtName.getText().toString().trim().isEmpty()
                || edtCity.getText().toString().trim().isEmpty() || edtZip.getText().toString().trim().isEmpty()
                ||savedCountry == null) {
            // Save is hidden rather than disabled; whitespace-only text counts as empty because of
            // trim.
            btnSave.setVisibility(View.GONE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
        }
    }
}
