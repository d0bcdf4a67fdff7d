// Stand-in for the PlacePicker library (com.sucho:placepicker, not served here): the picker screen, without a
// map. It shows the place's coordinates (editable when showLatLong is set) and the address the device's Geocoder
// finds for them; Select returns them as AddressData under ADDRESS_INTENT with RESULT_OK (not before an address
// is found when one is required).
package com.sucho.placepicker;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PlacePickerActivity extends Activity {
    static final String EXTRA_LATITUDE = "latitude";
    static final String EXTRA_LONGITUDE = "longitude";
    static final String EXTRA_SHOW_LAT_LONG = "showLatLong";
    static final String EXTRA_ADDRESS_REQUIRED = "addressRequired";

    private EditText latitude;
    private EditText longitude;
    private TextView address;
    private List<Address> addresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showLatLong = getIntent().getBooleanExtra(EXTRA_SHOW_LAT_LONG, false);
        final boolean addressRequired = getIntent().getBooleanExtra(EXTRA_ADDRESS_REQUIRED, false);
        latitude = coordinate(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0), showLatLong);
        longitude = coordinate(getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0), showLatLong);
        address = new TextView(this);
        Button find = new Button(this);
        find.setText("\u21BB");
        find.setOnClickListener(v -> findAddress());
        Button select = new Button(this);
        select.setText(android.R.string.ok);
        select.setOnClickListener(v -> {
            if (addressRequired && addresses == null) {
                findAddress();
                if (addresses == null) {
                    return;
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(PlacePicker.ADDRESS_INTENT,
                    new AddressData(value(latitude), value(longitude), addresses)));
            finish();
        });
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(latitude);
        column.addView(longitude);
        column.addView(address);
        column.addView(find);
        column.addView(select);
        setContentView(column);
        findAddress();
    }

    private EditText coordinate(double value, boolean editable) {
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(String.format(Locale.US, "%.6f", value));
        field.setEnabled(editable);
        return field;
    }

    private static double value(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void findAddress() {
        addresses = null;
        try {
            List<Address> found = new Geocoder(this).getFromLocation(value(latitude), value(longitude), 1);
            if (found != null && !found.isEmpty()) {
                addresses = found;
            }
        } catch (IOException | IllegalArgumentException e) {
            // no address for these coordinates
        }
        address.setText(addresses != null ? addresses.get(0).getAddressLine(0) : "");
    }
}
