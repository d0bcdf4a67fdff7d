/*
 * Holds a book reference attached to a post, keyed by bookID, which is also copied into the
 * inherited id field.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

public class KRPostKlassbook extends KRObject {
    private String title = null;
    private String author = null;
    private String coverUrl = null;
    private String bookID = null;


    public KRPostKlassbook() {
    }

    public KRPostKlassbook(String bookID, String coverUrl) {
        super();
        this.bookID = bookID;
        this.id = bookID;
        this.coverUrl = coverUrl;
    }

    public KRPostKlassbook(JSONObject jsonObject) {
        super();
        build(jsonObject);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * Every missing key becomes null rather than an empty string, because each optString call
     * passes null as its fallback; bookID fills both bookID and id.
     */
    public void build(JSONObject jsonObject) {
        try {
            this.setTitle(jsonObject.optString("title", null));
            this.setCoverUrl(jsonObject.optString("coverUrl", null));
            this.setBookID(jsonObject.optString("bookID", null));
            this.setId(jsonObject.optString("bookID", null));
            this.setAuthor(jsonObject.optString("author", null));
        } catch (Exception _e) {
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }


    /**
     * Only the book identifier is sent; if bookID is null, the put removes the key and the object
     * comes back empty.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("bookID", this.getBookID());
        } catch (Exception _e) {
        }
        return json;
    }
}
