// Stand-in for the Google Places SDK (com.google.android.libraries.places, whose served versions need libraries
// far newer than this build's): no Google service is asked. The client finds the current place from the
// device's own last known location.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {
    public static void initialize(Context context, String apiKey) {
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient(context.getApplicationContext());
    }
}
