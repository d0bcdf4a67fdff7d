// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// confirming a payment intent reaches no server and always ends declined: the fragment gets an activity result
// that onPaymentResult turns into a payment intent still requiring a payment method.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

public class Stripe {
    /** The request code of a payment confirmation's result. */
    public static final int PAYMENT_REQUEST_CODE = 50000;

    public Stripe(Context context, String publishableKey) {
    }

    public void confirmPayment(final Fragment fragment, ConfirmPaymentIntentParams params) {
        final Intent data = new Intent().putExtra("client_secret", params.getClientSecret());
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data));
    }

    /** Whether the result was a payment confirmation's, which the callback then gets. */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE) {
            return false;
        }
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(StripeIntent.Status.RequiresPaymentMethod)));
        return true;
    }
}
