/*
 * Immutable pairing of a drawable id with a name for a class photo foreground; both values are set
 * only through the constructor.
 */
package co.velvovex.klassroom.model;

public class KRClassPhotoForeground {
    private int foregroundDrawableId;
    private String foregroundName;

    public KRClassPhotoForeground(int theForegroundDrawableId, String theForegroundName) {
        this.foregroundDrawableId = theForegroundDrawableId;
        this.foregroundName = theForegroundName;
    }

    public int getForegroundDrawableId() {
        return foregroundDrawableId;
    }

    public String getForegroundName() {
        return foregroundName;
    }
}
