/*
 * Lets the user pick a school, searching by name within a chosen country, and returns the choice
 * to the caller as a serialized "school" extra. The current selection arrives in the launch intent
 * and is shown in a "your school" block. Search text is debounced through a main-thread Handler
 * before the adapter is queried, and the adapter reports result counts back through onLoad.
 * Country and school-edit screens are opened for results, and the returned values change the
 * search country or finish this screen with the new school.
 */
package co.velvovex.klassroom.activity.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.CountryListActivity;
import co.velvovex.klassroom.adapter.KRSchoolAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ExtensionsKt;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class KRSchoolListActivity extends BaseActivity {
    /**
     * Shows results from adpSchools; its layout manager and adapter are attached in initUI.
     */
    private RecyclerView lstSchools;
    private TextView txtSchoolName, txtSchoolInfo, txtSchoolFound, txtCountryName;
    private LinearLayout blockYourSchool, blockSchools, blockCountry;
    private EditText edtSearchSchool;
    private ImageView imgCountryFlag;
    ImageView btnRemove;
    private ConstraintLayout clCountry;

    /**
     * True while a debounced search is pending; searchSchool runs a query only once this is false.
     */
    private boolean isTyping;
    /**
     * Delay in milliseconds between the last qualifying keystroke and the automatic search.
     */
    private final int TYPING_TIMEOUT = 1000;
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, the main
     * thread, so the delayed search runs on the UI thread.
     */
    private final Handler timeoutHandler = new Handler();

    /**
     * Country whose code scopes every search; set at the end of initUI and replaced when
     * CountryListActivity returns.
     */
    private Country country;
    /**
     * School passed in by the caller, or null when the intent had no "school" extra.
     */
    private KRSchool selectedSchool;
    private KRSchoolAdapter adpSchools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list);

        // initVariable must run first so updateUI can show the incoming school, and initUI must
        // create the views before updateUI touches them.
        initVariable();
        initUI();
        updateUI();
    }

    public void initVariable() {
        if (getIntent().hasExtra("school")) {
            // The extra is a string, so the caller must encode it with AppUtil.serializeObject, as
            // onSelect does when returning a school.
            selectedSchool = AppUtil.unserializeObject(getIntent().getStringExtra("school"), KRSchool.class);
        }
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.school_list_title);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        lstSchools = findViewById(R.id.lstSchools);
        txtSchoolName = findViewById(R.id.txtSchoolName);
        txtSchoolInfo = findViewById(R.id.txtSchoolInfo);
        txtSchoolFound = findViewById(R.id.txtSchoolFound);
        blockYourSchool = findViewById(R.id.blockYourSchool);
        blockSchools = findViewById(R.id.blockSchools);
        blockCountry = findViewById(R.id.blockCountry);
        edtSearchSchool = findViewById(R.id.edtSearchSchool);
        imgCountryFlag = findViewById(R.id.imgCountryFlag);
        clCountry = findViewById(R.id.clCountry);
        blockCountry.setVisibility(View.GONE);
        txtCountryName = findViewById(R.id.txt_registerphone_countryname);
        txtCountryName.setOnClickListener(view -> {
            ExtensionsKt.disableForTime(view, 1000L);
            chooseCountry();});
        // The flag layout and the country-name text both open the country picker, so whichever one
        // setCountry leaves visible still works.
        clCountry.setOnClickListener(view -> {
            ExtensionsKt.disableForTime(view, 1000L);
            chooseCountry();});
        // Timer body for the debounce: clearing isTyping before the call lets searchSchool go
        // ahead.
        Runnable typingTimeout = new Runnable() {
            @Override
            public void run() {
                isTyping = false;
                searchSchool();
            }
        };

        TextWatcher edtFullTextChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit cancels the pending search, so typing "Lakes" quickly gives one query
                // about one second after the "s", not one per key.
                timeoutHandler.removeCallbacks(typingTimeout);
                // Only text of four or more characters starts the timer; "abc" or a cleared field
                // runs no automatic search, and any pending one was cancelled above.
                if (editable.toString().length() > 3) {
                    isTyping = true;
                    timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                } else {
                    isTyping = false;
                }
            }
        };

        edtSearchSchool.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key queries at once with whatever text is present,
                // regardless of length.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    adpSchools.searchSchools(edtSearchSchool.getText().toString(), country.getCode());
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtSearchSchool.getWindowToken(), 0);
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            }
        });
        edtSearchSchool.addTextChangedListener(edtFullTextChangeWatcher);

        adpSchools = new KRSchoolAdapter(this);
        adpSchools.setOnClickListener(new KRSchoolAdapter.OnClickListener() {
            @Override
            public void onCreate(String schoolName) {
                Intent editSchool = new Intent(KRSchoolListActivity.this, KREditSchoolActivity.class);
                editSchool.putExtra("name", schoolName);
                startActivityForResult(editSchool, Constants.kSCHOOL_EDIT);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }

            @Override
            public void onSelect(KRSchool school) {
                Intent data = new Intent();
                // Finishes with the tapped school serialized under the same "school" key this
                // screen reads in initVariable.
                data.putExtra("school", AppUtil.serializeObject(school));
                setResult(Activity.RESULT_OK, data);
                goBack();
            }

            @Override
            public void onLoad(int count) {
                // The adapter reports how many schools the last search found, which updates the
                // results header.
                setSchoolList(count);
            }
        });
        lstSchools.setAdapter(adpSchools);
        // Sound effects and nested scrolling are both turned off for the list.
        lstSchools.setSoundEffectsEnabled(false);
        lstSchools.setNestedScrollingEnabled(false);
        lstSchools.setLayoutManager(new VerticalMenuLayoutManager(this));

        btnRemove = findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK without a "school" extra, unlike a selection, which always carries
                // one.
                setResult(Activity.RESULT_OK);
                goBack();
            }
        });

        // The user's stored country code is used when a user exists; otherwise the search starts
        // with "US".
        if (KRClient.getInstance().getUser() != null) {
            setCountry(Country.loadCountryByCode(KRClient.getInstance().getUser().getCountry()));
        } else {
            setCountry(Country.loadCountryByCode("US"));
        }
    }

    /**
     * Called only by the debounce timer; the search key calls the adapter directly.
     */
    private void searchSchool() {
        if (!isTyping) {
            adpSchools.searchSchools(edtSearchSchool.getText().toString(), country.getCode());
        }
    }

    public void chooseCountry() {
        Intent intent = new Intent(this, CountryListActivity.class);
        // The current country travels as a Parcelable so the picker knows the present choice; it
        // returns under kCOUNTRY_CODE.
        intent.putExtra("country", country);
        startActivityForResult(intent, Constants.kCOUNTRY_CODE);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    public void updateUI() {
        setSelectedSchool(selectedSchool);
        // Starts the header at zero results; the adapter's onLoad replaces the count later.
        setSchoolList(0);
    }

    public void setSelectedSchool(KRSchool school) {
        selectedSchool = school;
        if (school != null) {
            txtSchoolName.setText(school.getName());
            txtSchoolInfo.setText(school.getInfo());
            blockYourSchool.setVisibility(View.VISIBLE);
        } else {
            blockYourSchool.setVisibility(View.GONE);
        }
    }

    public void setSchoolList(int count) {
        // The count fills the school_list_results format string, for example 0 before any search
        // and 12 after one that finds twelve schools.
        txtSchoolFound.setText(getString(R.string.school_list_results, count));
        // The results block is shown only while the search field has text, so clearing the field
        // hides it even when the count is not zero.
        if (edtSearchSchool.getText() != null && edtSearchSchool.getText().length() > 0) {
            blockSchools.setVisibility(View.VISIBLE);
        } else {
            blockSchools.setVisibility(View.GONE);
        }
    }

    private void goBack() {
        // The exit animation is set right after finish so the screen slides down instead of using
        // the default transition.
        finish();
        this.overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A school created in KREditSchoolActivity is passed on unchanged to this screen's caller,
        // and this screen closes, so the caller never sees the edit screen's result directly.
        if (requestCode == Constants.kSCHOOL_EDIT && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("school")) {
            Intent returnData = new Intent();
            returnData.putExtra("school", data.getStringExtra("school"));
            setResult(Activity.RESULT_OK, returnData);
            goBack();
        }

        if(requestCode == Constants.kCOUNTRY_CODE && resultCode == Activity.RESULT_OK){
            // The new country only affects later searches; results already in the adapter are not
            // refreshed here.
            setCountry(data.getExtras().getParcelable("country"));
        }
    }

    private void setCountry(Country country){
        // Stored before the image request because the failure listener reads this.country for the
        // fallback name.
        this.country = country;
        RequestListener<Drawable> mRequestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // No flag image available: show the country name block instead
                blockCountry.setVisibility(View.VISIBLE);
                clCountry.setVisibility(View.GONE);
                txtCountryName.setText(KRSchoolListActivity.this.country.getName());

                // Returning false lets Glide go on to show the error drawable in imgCountryFlag.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // A flag loaded, so the flag layout replaces the country-name block.
                blockCountry.setVisibility(View.GONE);
                clCountry.setVisibility(View.VISIBLE);
                // Returning false lets Glide set the loaded image on the target as usual.
                return false;
            }
        };
        // The flag image URL is built from the country code.
        String imgUrl ="https://www.countryflags.io/" + country.getCode() + "/flat/64.png";

        Glide.with(this)
                .load(imgUrl).listener(mRequestListener)
                .error(R.drawable.icon_danger)
                .into(imgCountryFlag);
    }
}
