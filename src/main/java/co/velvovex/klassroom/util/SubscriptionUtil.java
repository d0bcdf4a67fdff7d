/*
 * Maps a KRSubscription to display strings and a child count, and builds the styled product title.
 * The two getFormattedChildrenCount overloads choose from the same string resources: one by
 * subscription type, the other by count, where 1 is prime, 2 is plus, 3 or more is family, and 0
 * or less is the select prompt.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.text.SpannableString;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;

public class SubscriptionUtil {

    /**
     * The title is fixed whatever subscription is passed. styleText colors only "PRIME" with the
     * orange resource; style 0 and size 0 mean no bold or size span is added.
     */
    public static SpannableString getSubscriptionStyledTitle(Context mContext, KRSubscription subscription) {
        String title = "Klassly PRIME";
        SpannableString productName = new SpannableString(title);
        return TextUtil.styleText(productName, "PRIME", 0, ContextCompat.getColor(mContext, R.color.krOrangeSubscription), 0.0f);
    }

    public static String getFormattedChildrenCount(Context context, KRSubscription subscription) {
        switch (subscription.getType()) {
            case prime:
                return context.getString(R.string.kr_subtype_prime);
            case plus:
                return context.getString(R.string.kr_subtype_plus);
            case family:
                return context.getString(R.string.kr_subtype_family);
            default:
                return context.getString(R.string.subscription_select);
        }
    }

    /**
     * For example, 0 or -1 gives the select prompt, and 5 gives the family label.
     */
    public static String getFormattedChildrenCount(Context context, int childrenCount) {
        if (childrenCount <= 0) {
            return context.getString(R.string.subscription_select);
        } else if (childrenCount == 1){
            return context.getString(R.string.kr_subtype_prime);
        } else if (childrenCount == 2){
            return context.getString(R.string.kr_subtype_plus);
        } else {
            return context.getString(R.string.kr_subtype_family);
        }
    }

    public static int getChildrenCount(KRSubscription subscription) {

        // Prime (1) and plus (2) match the counts used by the count overload. Family returns 0 and
        // any other type returns -1.
        switch (subscription.getType()) {
            case prime:
                return 1;
            case plus:
                return 2;
            case family:
                return 0;
            default:
                return -1;
        }

    }

    /**
     * The dot is escaped because split takes a regex. For example, "a.b.c" gives ["a", "b", "c"].
     */
    private static String[] getSplitedSubscription(KRSubscription subscription) {
        return subscription.getProductID().split("\\.");
    }

}
