// Stand-in for the Google Places SDK (com.google.android.libraries.places, not usable here): finds the current
// place from the last location the device's own providers (GPS first, then network) know, without asking any
// server; with no known location the answer lists no place.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.ArrayList;
import java.util.List;

public class PlacesClient {
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        List<PlaceLikelihood> places = new ArrayList<>();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (location == null && manager != null) {
                    location = manager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        if (location != null) {
            places.add(new PlaceLikelihood(new Place(new LatLng(location.getLatitude(), location.getLongitude()))));
        }
        return Tasks.forResult(new FindCurrentPlaceResponse(places));
    }
}
