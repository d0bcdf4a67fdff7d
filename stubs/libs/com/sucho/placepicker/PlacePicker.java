// Stand-in for the PlacePicker library (com.sucho:placepicker, not served here): builds the intent that opens
// PlacePickerActivity on the given coordinates. The map and search-bar settings are taken and left unused, as
// the stand-in picker shows no map and searches nothing.
package com.sucho.placepicker;

import android.app.Activity;
import android.content.Intent;

public class PlacePicker {
    /** The result extra holding the picked AddressData. */
    public static final String ADDRESS_INTENT = "ADDRESS_INTENT";

    public static class IntentBuilder {
        private double latitude;
        private double longitude;
        private boolean showLatLong;
        private boolean addressRequired;

        public IntentBuilder setLatLong(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public IntentBuilder showLatLong(boolean show) {
            showLatLong = show;
            return this;
        }

        public IntentBuilder setMapZoom(float zoom) {
            return this;
        }

        /** Whether a place is only picked once an address is found for it. */
        public IntentBuilder setAddressRequired(boolean required) {
            addressRequired = required;
            return this;
        }

        public IntentBuilder hideMarkerShadow(boolean hide) {
            return this;
        }

        public IntentBuilder setMapType(MapType mapType) {
            return this;
        }

        public IntentBuilder onlyCoordinates(boolean onlyCoordinates) {
            return this;
        }

        public IntentBuilder hideLocationButton(boolean hide) {
            return this;
        }

        public IntentBuilder disableMarkerAnimation(boolean disable) {
            return this;
        }

        public IntentBuilder setMarkerDrawable(int drawable) {
            return this;
        }

        public IntentBuilder setPlaceSearchBar(boolean show, String apiKey) {
            return this;
        }

        public Intent build(Activity activity) {
            return new Intent(activity, PlacePickerActivity.class)
                    .putExtra(PlacePickerActivity.EXTRA_LATITUDE, latitude)
                    .putExtra(PlacePickerActivity.EXTRA_LONGITUDE, longitude)
                    .putExtra(PlacePickerActivity.EXTRA_SHOW_LAT_LONG, showLatLong)
                    .putExtra(PlacePickerActivity.EXTRA_ADDRESS_REQUIRED, addressRequired);
        }
    }
}
