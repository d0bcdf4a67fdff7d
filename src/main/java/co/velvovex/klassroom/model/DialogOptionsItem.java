/*
 * Immutable entry for a dialog options list, holding text, an icon and a color as ints, and a
 * click callback. Four constructors cover the combinations, and each leaves absent parts as null
 * or 0.
 */
package co.velvovex.klassroom.model;

public class DialogOptionsItem {

    public interface OnClickListener {
        void onClick();
    }

    public final String text;
    public final int icon;
    public final int color;
    public final OnClickListener clickListener;

    public DialogOptionsItem(String theText, OnClickListener theClickListener) {
        this.text = theText;
        this.icon = 0;
        this.color = 0;
        this.clickListener = theClickListener;
    }

    public DialogOptionsItem(String theText, int theIcon, int theColor, OnClickListener theClickListener) {
        this.text = theText;
        this.icon = theIcon;
        this.color = theColor;
        this.clickListener = theClickListener;
    }

    /**
     * Icon-only item: text is null, so toString() returns null.
     */
    public DialogOptionsItem(int theIcon, int theColor, OnClickListener theClickListener) {
        this.text = null;
        this.icon = theIcon;
        this.color = theColor;
        this.clickListener = theClickListener;
    }

    /**
     * No callback: clickListener is null, so calling onClick() on it without a check throws
     * NullPointerException.
     */
    public DialogOptionsItem(String theText, int theIcon, int theColor) {
        this.text = theText;
        this.icon = theIcon;
        this.color = theColor;
        this.clickListener = null;
    }

    /**
     * Returns the raw text, so anything that shows the item by its string form shows just its
     * label.
     */
    @Override
    public String toString() {
        return text;
    }
}
