// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// told the outcome of a Stripe call.
package com.stripe.android;

public interface ApiResultCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
