// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// a method that paid, with its card. The stand-in never makes one, as no payment succeeds.
package com.stripe.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentMethod implements Parcelable {
    public final Card card;

    public PaymentMethod(Card card) {
        this.card = card;
    }

    public static class Card {
        public final CardBrand brand;
        public final String last4;
        public final Integer expiryMonth;
        public final Integer expiryYear;

        public Card(CardBrand brand, String last4, Integer expiryMonth, Integer expiryYear) {
            this.brand = brand;
            this.last4 = last4;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the card is written, as its brand's name, last four digits and expiry; the SDK's
        // PaymentMethod carries more, such as its id and type.
        dest.writeValue(card != null ? new Object[]{card.brand.name(), card.last4, card.expiryMonth, card.expiryYear} : null);
    }

    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            Object[] card = (Object[]) in.readValue(PaymentMethod.class.getClassLoader());
            return new PaymentMethod(card == null ? null
                    : new Card(CardBrand.valueOf((String) card[0]), (String) card[1], (Integer) card[2], (Integer) card[3]));
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
