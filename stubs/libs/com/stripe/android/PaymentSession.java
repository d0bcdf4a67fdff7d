// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here); no payment ever succeeds:
// a payment session for a fragment. It shows no payment-method screens, so its data never holds a method and no
// activity result is its own.
package com.stripe.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class PaymentSession {
    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }

    public PaymentSession(Fragment fragment, PaymentSessionConfig config) {
    }

    public void init(final PaymentSessionListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPaymentSessionDataChanged(new PaymentSessionData()));
    }

    public boolean handlePaymentData(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
