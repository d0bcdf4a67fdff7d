/*
 * Provides a form that creates a delivery address or edits an existing one, chosen by whether an
 * "addressId" extra is present; a "groupOrder" extra switches the field hints to teacher and
 * school wording. In add mode the country starts as US and is replaced by the server-reported
 * country when that code resolves. Every edit runs checkValid, which enables the header's save
 * action only when the required fields are filled, with the state field required only when
 * setCountry shows it for US or CA. saveAddress copies the fields into the address object and
 * submits it. The back path asks for confirmation when non-empty fields differ from the stored
 * address, and countries are picked in CountryListActivity through onActivityResult.
 */
package co.velvovex.klassroom.activity.klassbook.devilery_address;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.CountryListActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.spinner.KRFloatLabeledSpinner;

import java.util.ArrayList;
import java.util.List;

public class KRAddAddressActivity extends BaseActivity {

    private KRFloatLabeledEditText fledtFirstName;
    private KRFloatLabeledEditText fledtLastName;
    private KRFloatLabeledEditText fledtStreetAddress;
    private KRFloatLabeledEditText fledtAdressLine;
    private KRFloatLabeledEditText fledtPostalCode;
    private KRFloatLabeledEditText fledtState;
    private KRFloatLabeledEditText fledtCity;

    private KRFloatLabeledSpinner spnCountry;

    /**
     * Null means add mode and non-null means edit mode. saveAddress creates the object on the
     * first save attempt, so from then on haveChanges and checkOnBack treat the screen as editing
     * that object.
     */
    private KRDeliveryAddress address;
    private String addressId;
    private boolean isGroupOrder;

    private Country country;

    /**
     * Kept in step with the state field's visibility by setCountry, and read by checkValid to
     * decide whether the state is required.
     */
    private boolean showState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_add_delivery_address);

        // initUI comes first because initVariable calls setCountry, which writes to spnCountry and
        // fledtState.
        initUI();
        initVariable();
    }

    private void initVariable(){
        Intent i = getIntent();
        if(i != null){
            isGroupOrder = i.getBooleanExtra("groupOrder", false);
            if(i.hasExtra("addressId")){
                addressId = i.getStringExtra("addressId");
                // The stored address is looked up by id; if this yields null, the screen continues
                // in add mode below.
                address = KRBookManager.getInstance().getDeliveryAddresses(this).get(addressId);
            } else {
                address = null;
            }
        }

        // This branch is also taken when there is no intent, since address then keeps its default
        // of null.
        if(address == null){
            // default country until the server-side country arrives
            setCountry(Country.loadCountryByCode("US"));
            _initAfter();

            // The UI is built at once. A code from the server that Country can resolve replaces
            // the US default; otherwise the default stays.
            KRClient.getInstance().country(new KRApiHandler<String>() {
                @Override
                public void onSuccess(String country) {
                    // A server code that Country cannot resolve gives null, and the US default set
                    // above stays.
                    Country c = Country.loadCountryByCode(country);
                    if(c != null){
                        KRAddAddressActivity.this.setCountry(c);
                    }
                }
            });
        } else {
            // In edit mode the country comes from the stored code, and no server lookup is made.
            setCountry(Country.loadCountryByCode(address.getCountyCode()));
            _initAfter();
        }
    }

    private void _initAfter(){
        updateUI();
    }

    private void initUI(){
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        spnCountry = findViewById(R.id.spnCountry);
        fledtFirstName = findViewById(R.id.fledtFirstName);
        fledtLastName = findViewById(R.id.fledtLastName);
        fledtStreetAddress = findViewById(R.id.fledtStreetAddress);
        fledtAdressLine = findViewById(R.id.fledtAdressLine);
        fledtPostalCode = findViewById(R.id.fledtPostalCode);
        fledtState = findViewById(R.id.fledtState);
        fledtCity = findViewById(R.id.fledtCity);
    }

    public void updateUI(){
        navigationHeaderView.lblTitle.setText(getString(R.string.lbl_kb_delivery_address));
        if(address == null){
            navigationHeaderView.setSubTitle(getString(R.string.lbl_kb_add_new_address), false);
        } else {
            navigationHeaderView.setSubTitle(getString(R.string.lbl_kb_edit_address), false);
        }
        
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                saveAddress();
            }
        });
        navigationHeaderView.setActionText(R.string.save);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                checkOnBack();
            }
        });

        // One watcher is shared by every text field and the country spinner, so any edit,
        // including a country change, re-runs validation.
        TextWatcher txtWatcher = new TextWatcher() {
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

        fledtLastName.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        fledtFirstName.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        fledtStreetAddress.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        fledtAdressLine.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        fledtPostalCode.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        fledtCity.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        fledtState.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));

        fledtLastName.addTextChangedListener(txtWatcher);
        fledtFirstName.addTextChangedListener(txtWatcher);
        fledtStreetAddress.addTextChangedListener(txtWatcher);
        fledtAdressLine.addTextChangedListener(txtWatcher);
        fledtPostalCode.addTextChangedListener(txtWatcher);
        fledtCity.addTextChangedListener(txtWatcher);
        fledtState.addTextChangedListener(txtWatcher);
        spnCountry.addTextChangedListener(txtWatcher);


        // Each setText here also fires the watcher; the final checkValid call below still sets the
        // state of the save action after the hints are applied.
        if(address != null){
            fledtFirstName.setText(address.getFirstName());
            fledtLastName.setText(address.getLastName());
            fledtStreetAddress.setText(address.getStreetAddress());
            fledtAdressLine.setText(address.getAddressLine2());
            fledtPostalCode.setText(address.getPostalCode());
            fledtState.setText(address.getState());
            fledtCity.setText(address.getCity());
        }

        initSpinner();
        initFileHintsForGroupOrder();
        checkValid();
    }

    private void initFileHintsForGroupOrder() {
        // For group orders the name fields ask for the teacher and the two address fields ask for
        // the school name and address.
        fledtFirstName.setHint(getString(isGroupOrder ? R.string.str_teacher_first_name : R.string.str_first_name));
        fledtLastName.setHint(getString(isGroupOrder ? R.string.str_teacher_last_name : R.string.str_last_name));
        fledtStreetAddress.setHint(getString(isGroupOrder ? R.string.str_school_name : R.string.str_street_address));
        fledtAdressLine.setHint(getString(isGroupOrder ? R.string.str_school_address : R.string.str_address_line_2));
    }

    private void checkOnBack(){
        if(!(fledtLastName.getText().isEmpty() && fledtFirstName.getText().isEmpty()
                && fledtStreetAddress.getText().isEmpty() && fledtPostalCode.getText().isEmpty() && fledtCity.getText().isEmpty()) && haveChanges()
        ){
            // When editing, the dialog offers keep editing or discard; when adding, it also offers
            // a save button that runs saveAddress.
            if(address != null){
                ArrayList<DialogButton> btnList  = new ArrayList<DialogButton>();
                btnList.add(new DialogButton(getText(R.string.lbl_keep_editing), false, null));
                btnList.add(new DialogButton(getText(R.string.lbl_discard_changes), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationContoller.getInstance().pop(navigationName, KRAddAddressActivity.this);
                    }
                }));
                (new CustomAlertDialog.Builder(this)).setTitle(R.string.str_leave_without_save)
                        .setDescription(R.string.lbl_kb_save_address)
                        .setButtonsVertical(btnList)
                        .setCancelable(true)
                        .show();
            } else{
                ArrayList<DialogButton> btnList  = new ArrayList<DialogButton>();

                btnList.add(new DialogButton(getText(R.string.str_btn_save), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAddress();
                    }
                }));
                btnList.add(new DialogButton(getText(R.string.lbl_keep_editing), false, null));
                btnList.add(new DialogButton(getText(R.string.lbl_discard_changes), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationContoller.getInstance().pop(navigationName, KRAddAddressActivity.this);
                    }
                }));
                (new CustomAlertDialog.Builder(this)).setTitle(R.string.str_leave_without_save)
                        .setDescription(R.string.lbl_kb_save_address)
                        .setButtonsVertical(btnList)
                        .setCancelable(true)
                        .show();
            }
        } else {
            // Nothing to lose, so the screen is popped directly.
            NavigationContoller.getInstance().pop(navigationName, this);
        }
    }

    /**
     * The check is case-insensitive and always true when address is null. The state field is not
     * compared.
     */
    private boolean haveChanges(){
        // Edit-mode example: a stored city "Paris" and a typed "PARIS" count as unchanged. The
        // country is compared by the name of the Country resolved from the stored code, so that
        // lookup must resolve.
        return address == null ||
                (!fledtFirstName.getText().equalsIgnoreCase(address.getFirstName())
                        || !fledtLastName.getText().equalsIgnoreCase(address.getLastName())
                        || !fledtStreetAddress.getText().equalsIgnoreCase(address.getStreetAddress())
                        || !fledtPostalCode.getText().equalsIgnoreCase(address.getPostalCode())
                        || !fledtCity.getText().equalsIgnoreCase(address.getCity())
                        || !fledtAdressLine.getText().equalsIgnoreCase(address.getAddressLine2())
                        || !this.country.getName().equalsIgnoreCase(Country.loadCountryByCode(address.getCountyCode()).getName()) );
    }

    private void saveAddress(){
        // A failed save still leaves this new object in place, with the form's values copied into
        // it.
        if(address == null){
            address = new KRDeliveryAddress();
        }
        String firstName = fledtFirstName.getText();
        String lastName = fledtLastName.getText();
        String streetAddress = fledtStreetAddress.getText();
        String addressLine = fledtAdressLine.getText();
        String postalCode = fledtPostalCode.getText();
        // When the state field is hidden, setCountry has cleared it, so an empty string is stored
        // here.
        String statePostCode = fledtState.getText();
        String city = fledtCity.getText();
        String countryCode = this.country.getCode();

        address.setStreetAddress(streetAddress);
        address.setFirstName(firstName);
        address.setLastName(lastName);
        address.setPostalCode(postalCode);
        address.setCountyCode(countryCode);
        address.setCity(city);
        address.setState(statePostCode);
        address.setAddressLine2(addressLine);
        // Relies on KRClient already holding a user; this screen does not connect first.
        address.setUserId(KRClient.getInstance().getUser().getId());

        // The same addAddress call is used for both new and edited addresses.
        address.addAddress(this, new KRApiHandler() {
            @Override
            public void onSuccess() {
                // The fields are cleared before checkOnBack so that its emptiness test fails and
                // the screen is popped without a dialog. The RESULT_OK is set first so the caller
                // receives it on return.
                fledtFirstName.setText("");
                fledtLastName.setText("");
                fledtStreetAddress.setText("");
                fledtAdressLine.setText("");
                fledtPostalCode.setText("");
                fledtState.setText("");
                fledtCity.setText("");

                setResult(RESULT_OK);
                checkOnBack();
            }

            @Override
            public void onError(KRException ex) {
                ProgressDlg.closeprocess(KRAddAddressActivity.this);
                // The server's message is shown, and the form keeps its values so the user can try
                // again.
                MessageDialog.showAlertMsg(KRAddAddressActivity.this, getString(R.string.str_title_error), ex.getMessage());
            }
        });
    }

    private void checkValid(){

        if(fledtFirstName.getText().isEmpty() || fledtLastName.getText().isEmpty() || fledtStreetAddress.getText().isEmpty()
            || fledtPostalCode.getText().isEmpty() || fledtCity.getText().isEmpty() || spnCountry.getText().isEmpty()
                || (fledtState.getText().isEmpty() && showState)){
            navigationHeaderView.setActionButtonEnabled(false);

        } else {
            navigationHeaderView.setActionButtonEnabled(true);
        }
    }

    private void initSpinner(){

        spnCountry.setBackground(ContextCompat.getDrawable(this, R.drawable.background_rounded_card_gray_border_grey));
        spnCountry.initEmptySpinner(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000L);
                chooseCountry();
            }
        });
    }

    public void chooseCountry() {
        // The current country is passed to the list, and the code column is hidden. The pick comes
        // back through onActivityResult with request kCOUNTRY_CODE.
        Intent intent    = new Intent(this, CountryListActivity.class);
        intent.putExtra("country", country);
        intent.putExtra("isCodeVisible", false);
        startActivityForResult(intent, Constants.kCOUNTRY_CODE);

        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }


    private void setCountry(Country c){
        // c must be non-null because its name and code are read at once. The server path checks
        // for null, but the US default and the edit path do not.
        country = c;
        spnCountry.setText(country.getName());

        // the state field is only used for Canada and the US
        showState = (country.getCode().equalsIgnoreCase("CA") || country.getCode().equalsIgnoreCase("US"));
        fledtState.setVisibility(showState ? View.VISIBLE : View.GONE);
        // Hiding the state also clears both the field and any state on the edited address, so a
        // switch from US to another country drops the old value.
        if(!showState) {
            fledtState.setText("");
            if (address != null) {
                address.setState(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the current country as it is. An accepted result is expected to
        // carry a "country" parcelable.
        if(requestCode == Constants.kCOUNTRY_CODE && resultCode == RESULT_OK){
            this.setCountry(data.getExtras().getParcelable("country"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
