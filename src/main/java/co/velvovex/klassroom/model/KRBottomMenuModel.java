/*
 * Mutable model for one bottom menu entry: icon and text as int ids, a badge count, colors for the
 * disabled and enabled states, and selected, visible and selectable flags. Both constructors leave
 * the entry visible and unselected.
 */
package co.velvovex.klassroom.model;

public class KRBottomMenuModel {
    private int icon;
    /**
     * An int, not a String, so callers pass an id rather than literal text.
     */
    private int text;
    private int badgeCount;
    private int colorDisabled;
    private int colorEnabled;
    private boolean isSelected;
    private boolean isVisible;
    private boolean isSelectable;

    public KRBottomMenuModel(int icon, int text, int badgeCount, int colorDisabled, int colorEnabled, boolean isSelectable) {
        // Delegates to the five-argument constructor, which sets isSelectable to true, then
        // overwrites that with the argument; the assignment must come after the this(...) call or
        // it would be replaced.
        this(icon, text, badgeCount, colorDisabled, colorEnabled);
        this.isSelectable = isSelectable;
    }

    public KRBottomMenuModel(int icon, int text, int badgeCount, int colorDisabled, int colorEnabled) {
        this.icon = icon;
        this.text = text;
        this.badgeCount = badgeCount;
        this.colorDisabled = colorDisabled;
        this.colorEnabled = colorEnabled;
        // New entries start visible and selectable, while isSelected keeps Java's default of
        // false.
        this.isVisible = true;
        this.isSelectable = true;
    }

    public int getIcon() {
        return icon;
    }

    public int getText() {
        return text;
    }

    public int getBadgeCount() {
        return badgeCount;
    }


    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setText(int text) {
        this.text = text;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public int getColorDisabled() {
        return colorDisabled;
    }

    public void setColorDisabled(int colorDisabled) {
        this.colorDisabled = colorDisabled;
    }

    public int getColorEnabled() {
        return colorEnabled;
    }

    public void setColorEnabled(int colorEnabled) {
        this.colorEnabled = colorEnabled;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }
}
