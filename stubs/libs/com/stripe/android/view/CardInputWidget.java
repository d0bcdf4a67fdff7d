// Stand-in for the Stripe Android SDK (com.stripe:stripe-android, whose closure is not served here):
// the card fields: number (checked with the Luhn sum, 13 to 19 digits), expiry MM/YY (not past) and CVC (3 or 4
// digits). Each change tells the valid callback; the entered card is given only when all three are valid.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;

public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;
    private CardValidCallback callback;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        number = field(context, "1234 1234 1234 1234", 3);
        expiry = field(context, "MM/YY", 1);
        cvc = field(context, "CVC", 1);
    }

    private EditText field(Context context, String hint, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_DATETIME);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (callback != null) {
                    Set<CardValidCallback.Fields> invalid = invalidFields();
                    callback.onInputChanged(invalid.isEmpty(), invalid);
                }
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public void setCardValidCallback(CardValidCallback callback) {
        this.callback = callback;
        if (callback != null) {
            Set<CardValidCallback.Fields> invalid = invalidFields();
            callback.onInputChanged(invalid.isEmpty(), invalid);
        }
    }

    /** The entered card, or null while it is incomplete or invalid. */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        if (!invalidFields().isEmpty()) {
            return null;
        }
        int[] monthYear = expiry();
        return PaymentMethodCreateParams.createCard(digits(number), monthYear[0], monthYear[1], digits(cvc));
    }

    private Set<CardValidCallback.Fields> invalidFields() {
        Set<CardValidCallback.Fields> invalid = EnumSet.noneOf(CardValidCallback.Fields.class);
        if (!luhn(digits(number))) {
            invalid.add(CardValidCallback.Fields.Number);
        }
        if (expiry() == null) {
            invalid.add(CardValidCallback.Fields.Expiry);
        }
        String code = digits(cvc);
        // Any card takes a CVC of 3 or 4 digits here, and a CVC with other characters between its
        // digits is invalid; the SDK sets the allowed CVC length by the card's brand.
        if (code.length() < 3 || code.length() > 4 || code.length() != cvc.getText().toString().trim().length()) {
            invalid.add(CardValidCallback.Fields.Cvc);
        }
        return invalid;
    }

    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[^0-9]", "");
    }

    private static boolean luhn(String digits) {
        // Here any Luhn-valid number of 13 to 19 digits passes, whatever its brand; the SDK also
        // checks the length the number's detected brand requires.
        if (digits.length() < 13 || digits.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** {month, four-digit year} of a valid, not past expiry; else null. */
    private int[] expiry() {
        String[] parts = expiry.getText().toString().trim().split("/");
        if (parts.length != 2 || !parts[0].trim().matches("\\d{1,2}") || !parts[1].trim().matches("\\d{2}")) {
            return null;
        }
        int month = Integer.parseInt(parts[0].trim());
        int year = 2000 + Integer.parseInt(parts[1].trim());
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            return null;
        }
        return new int[]{month, year};
    }
}
