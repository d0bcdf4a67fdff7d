// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// gets an ephemeral key for the customer from the app's server.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
