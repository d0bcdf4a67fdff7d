// Stand-in for the Google Places SDK (com.google.android.libraries.places, not usable here): the places the
// device may be at, most likely first.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.List;

public class FindCurrentPlaceResponse {
    private final List<PlaceLikelihood> placeLikelihoods;

    FindCurrentPlaceResponse(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = placeLikelihoods;
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }
}
