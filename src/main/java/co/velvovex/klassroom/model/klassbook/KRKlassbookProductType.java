/*
 * Klassbook formats, each tied to a product key and, except DIGITAL, to a cover and paper type.
 * Titles and deleted state are read from the KRClient product map at call time.
 */
package co.velvovex.klassroom.model.klassbook;

import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookCoverType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookPaperType;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;

public enum KRKlassbookProductType {
    DIGITAL("kb.digital", null, null),
    MINI("kb.a5.soft", KRBookCoverType.SOFT, KRBookPaperType.A5),
    SOFT("kb.a4.soft", KRBookCoverType.SOFT, KRBookPaperType.A4),
    HARD("kb.a4.hard", KRBookCoverType.HARD, KRBookPaperType.A4);

    private final String key;
    private final KRBookCoverType coverType;
    private final KRBookPaperType paperType;
    /**
     * Mutable state on a shared enum constant: withShortName changes how that constant prints
     * everywhere until it is reset.
     */
    private boolean isShortNameRequired = false;

    KRKlassbookProductType(String key, KRBookCoverType coverType, KRBookPaperType paperType) {
        this.key = key;
        this.coverType = coverType;
        this.paperType = paperType;
    }

    public final KRKlassbookProductType withShortName(boolean shortName) {
        isShortNameRequired = shortName;
        return this;
    }

    public String getProductKey() {
        return key;
    }

    /**
     * getTitle() runs with no null check, so the key must be present in the product objects.
     */
    public String getTitle() {
        return KRClient.getInstance().getProductObjects().get(key).getTitle();
    }

    /**
     * Must not be called on DIGITAL, which has no paper type, or it throws NullPointerException.
     */
    public String getPaperFormat() {
        return paperType.getName();
    }

    public boolean isDeleted() {
        KRProduct product = KRClient.getInstance().getProductObjects().get(getProductKey());
        if (product != null) {
            return product.isDeleted();
        }
        // A key missing from the product map counts as deleted.
        return true;
    }

    /**
     * Only the exact cover and paper pairs of MINI, HARD and SOFT match; any other pair, including
     * HARD with A5 or nulls, returns DIGITAL.
     */
    public static KRKlassbookProductType getType(KRBookCoverType cover, KRBookPaperType paper) {
        if (cover == MINI.coverType && paper == MINI.paperType) {
            return MINI;
        }
        if (cover == HARD.coverType && paper == HARD.paperType) {
            return HARD;
        }
        if (cover == SOFT.coverType && paper == SOFT.paperType) {
            return SOFT;
        }
        return DIGITAL;
    }

    @Override
    public String toString() {
        KRClient.getInstance().getApplication();
        // With the short name flag it prints the constant name, such as SOFT; otherwise it prints
        // the product title.
        return isShortNameRequired ? super.toString() : getTitle();
    }
}
