/*
 * Carries what an upgrade button needs: a child count, whether the plan is monthly, two
 * preformatted price strings and the billing SkuDetails they came from. The only logic is
 * `getChildrenPrefix`, which turns the child count into one of three string resources. The two
 * price strings are stored as given, and nothing here derives one from the other or from
 * skuDetails.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.R;

import com.anjlab.android.iab.v3.SkuDetails;

public class KRUpgradeButtonModel {
    private int childCount;
    private boolean isMonthly;
    private String fullFormattedPrice;
    private String formattedPrice;
    /**
     * The billing library's product details are kept alongside the formatted strings, so callers
     * can start a purchase from the same model they display.
     */
    private SkuDetails skuDetails;

    public KRUpgradeButtonModel(int childCount, boolean isMonthly, String fullFormattedPrice, String formattedPrice, SkuDetails skuDetails) {
        this.childCount = childCount;
        this.isMonthly = isMonthly;
        this.fullFormattedPrice = fullFormattedPrice;
        this.formattedPrice = formattedPrice;
        this.skuDetails = skuDetails;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Picks the label resource by exact count: 1 and 2 each have their own resource, and every
     * other value falls through to the last one. That includes 0 and negatives, so a count of 3
     * and a count of 0 both give kr_subtype_family.
     */
    public int getChildrenPrefix() {
        if (childCount == 1) {
            return R.string.kr_subtype_prime;
        } else if (childCount == 2) {
            return R.string.kr_subtype_plus;
        } else {
            return R.string.kr_subtype_family;
        }
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isMonthly() {
        return isMonthly;
    }

    public void setMonthly(boolean monthly) {
        isMonthly = monthly;
    }

    public String getFullFormattedPrice() {
        return fullFormattedPrice;
    }

    public void setFullFormattedPrice(String fullFormattedPrice) {
        this.fullFormattedPrice = fullFormattedPrice;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }
}
