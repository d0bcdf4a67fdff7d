/*
 * Holds one gallery image as plain strings that the caller sets field by field; nothing is checked
 * or converted. Every field has a setter, but only DATA, DISPLAY_NAME and MIME_TYPE have getters.
 */
package co.velvovex.klassroom.model;

/**
 * An image of the device gallery: the MediaStore image columns, as strings, named after them.
 */
public class GalleryImage {
    /**
     * Every value is kept as a string, so numbers such as HEIGHT, SIZE or LATITUDE must be parsed
     * by whoever uses them; unset fields are null.
     */
    private String ID;
    /**
     * The DATA column holds the image file's path.
     */
    private String DATA;
    private String DATE_ADDED;
    private String DATE_MODIFIED;
    private String DISPLAY_NAME;
    private String HEIGHT;
    private String MIME_TYPE;
    private String SIZE;
    private String TITLE;
    private String WIDTH;
    /**
     * The bucket columns name and identify the folder the image is in.
     */
    private String BUCKET_DISPLAY_NAME;
    private String BUCKET_ID;
    private String DATE_TAKEN;
    private String DESCRIPTION;
    private String IS_PRIVATE;
    private String LATITUDE;
    private String LONGITUDE;
    private String MINI_THUMB_MAGIC;
    private String ORIENTATION;
    private String PICASA_ID;
    private String ALBUM_NAME;

    /**
     * Each setter overwrites the stored value as given, null included.
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    public String getDATA() {
        return DATA;
    }

    public void setDATA(String DATA) {
        this.DATA = DATA;
    }

    public void setDATE_ADDED(String DATE_ADDED) {
        this.DATE_ADDED = DATE_ADDED;
    }

    public void setDATE_MODIFIED(String DATE_MODIFIED) {
        this.DATE_MODIFIED = DATE_MODIFIED;
    }

    /**
     * The file's name, as shown in the gallery.
     */
    public String getDISPLAY_NAME() {
        return DISPLAY_NAME;
    }

    public void setDISPLAY_NAME(String DISPLAY_NAME) {
        this.DISPLAY_NAME = DISPLAY_NAME;
    }

    public void setHEIGHT(String HEIGHT) {
        this.HEIGHT = HEIGHT;
    }

    /**
     * As the gallery reported it, for example "image/jpeg".
     */
    public String getMIME_TYPE() {
        return MIME_TYPE;
    }

    public void setMIME_TYPE(String MIME_TYPE) {
        this.MIME_TYPE = MIME_TYPE;
    }

    public void setSIZE(String SIZE) {
        this.SIZE = SIZE;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public void setWIDTH(String WIDTH) {
        this.WIDTH = WIDTH;
    }

    public void setBUCKET_DISPLAY_NAME(String BUCKET_DISPLAY_NAME) {
        this.BUCKET_DISPLAY_NAME = BUCKET_DISPLAY_NAME;
    }

    public void setBUCKET_ID(String BUCKET_ID) {
        this.BUCKET_ID = BUCKET_ID;
    }

    public void setDATE_TAKEN(String DATE_TAKEN) {
        this.DATE_TAKEN = DATE_TAKEN;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    public void setIS_PRIVATE(String IS_PRIVATE) {
        this.IS_PRIVATE = IS_PRIVATE;
    }

    public void setLATITUDE(String LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public void setLONGITUDE(String LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public void setMINI_THUMB_MAGIC(String MINI_THUMB_MAGIC) {
        this.MINI_THUMB_MAGIC = MINI_THUMB_MAGIC;
    }

    /**
     * MediaStore reports orientation as a rotation in degrees; it is kept here as text.
     */
    public void setORIENTATION(String ORIENTATION) {
        this.ORIENTATION = ORIENTATION;
    }

    public void setPICASA_ID(String PICASA_ID) {
        this.PICASA_ID = PICASA_ID;
    }

    public void setALBUM_NAME(String ALBUM_NAME) {
        this.ALBUM_NAME = ALBUM_NAME;
    }
}
