/*
 * Mutable model for one class menu row: its KRKlassMenu type, an icon and text, a badge with a
 * count and colors, a lock flag, and an icon color. The constructors set only type, icon, text and
 * icon color, and the badge and lock fields keep their declared defaults until a setter changes
 * them.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.R;

public class KRKlassMenuItem {
    private KRKlassMenu type;
    /**
     * -1 and null are the values the type-only constructor leaves, which distinguishes rows built
     * without an icon or text.
     */
    private int icon = -1;
    private String text = null;
    /**
     * Defaults to 0, and no constructor sets it.
     */
    private int badgeCount;
    /**
     * The badge background starts at 0 and the badge text at the white color resource, and
     * isBadgeRed starts true.
     */
    private int badgeBackGroundColor = 0;
    private int badgeTextColor = R.color.white;
    private boolean isLocked = false;
    private boolean isBadgeRed = true;
    private int iconColor;

    public KRKlassMenuItem(KRKlassMenu type, int icon, String text) {
        // Delegates with the grey color resource as the default icon color.
        this(type, icon, text, R.color.krGrey);
    }

    public KRKlassMenuItem(KRKlassMenu type, int icon, String text, int iconColor) {
        this.icon = icon;
        this.text = text;
        this.type = type;
        this.iconColor = iconColor;
    }

    public KRKlassMenuItem(KRKlassMenu type) {
        this.icon = -1;
        this.text = null;
        this.type = type;
        // Sets the icon color to 0 here, unlike the grey default of the three-argument
        // constructor.
        this.iconColor = 0;
    }

    public KRKlassMenu getType() {
        return type;
    }

    public void setType(KRKlassMenu type) {
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isBadgeRed() {
        return isBadgeRed;
    }

    public void setBadgeRed(boolean badgeRed) {
        isBadgeRed = badgeRed;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public int getBadgeBackGroundColor() {
        return badgeBackGroundColor;
    }

    public void setBadgeBackGroundColor(int badgeBackGroundColor) {
        this.badgeBackGroundColor = badgeBackGroundColor;
    }

    public int getBadgeTextColor() {
        return badgeTextColor;
    }

    public void setBadgeTextColor(int badgeTextColor) {
        this.badgeTextColor = badgeTextColor;
    }
}
