// Stand-in for the Google Places SDK (com.google.android.libraries.places, not usable here): asks for the place
// the device is at, with the given fields.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class FindCurrentPlaceRequest {
    private FindCurrentPlaceRequest() {
    }

    /** The stand-in only knows coordinates, whatever fields are asked for. */
    public static FindCurrentPlaceRequest newInstance(List<Place.Field> placeFields) {
        return new FindCurrentPlaceRequest();
    }
}
