/*
 * Holds an event attached to a post: title, description, location, two cover URLs, start and end
 * dates, a local cover file path and an optional in-memory cover bitmap. build fills the text
 * fields and dates from JSON. toJSON writes back only the title, location, description and dates,
 * so the cover path and bitmap move between components only through the Parcelable path.
 * writeToParcel and the Parcel constructor must list the fields in the same order, with the image
 * block last.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.json.JSONObject;

public class KRPostEvent implements android.os.Parcelable {
    String title = null;
    String description = null;
    String location = null;
    String coverUrl = null;
    String coverThumbUrl = null;
    Date startDate = null;
    Date endDate = null;
    /**
     * Carried only through the parcel; neither build nor toJSON touches it.
     */
    private String coverFilePath;

    public Bitmap getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(Bitmap coverImage) {
        this.coverImage = coverImage;
    }

    Bitmap coverImage = null;

    public KRPostEvent() {
    }

    /**
     * Each read must match its write in writeToParcel; a null Date written with writeSerializable
     * reads back as null.
     */
    protected KRPostEvent(Parcel in) {
        title = in.readString();
        description = in.readString();
        location = in.readString();
        coverUrl = in.readString();
        coverThumbUrl = in.readString();
        coverFilePath = in.readString();
        startDate = (java.util.Date) in.readSerializable();
        endDate = (java.util.Date) in.readSerializable();

        // The image block must stay last. When size is 0, the array entry that writeToParcel still
        // writes is consumed and discarded here.
        int size = in.readInt();
        // size is the JPEG byte count, and the array that follows carries its own length, which
        // readByteArray requires to equal the buffer size.
        if (size != 0) {
            byte[] bitmapBytes = new byte[size];
            in.readByteArray(bitmapBytes);
            coverImage = BitmapFactory.decodeByteArray(bitmapBytes, 0, size);
        } else {
            in.createByteArray();
        }
    }

    public KRPostEvent(JSONObject jsonObject) {
        build(jsonObject);
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCoverUrl() {
        // A blank or whitespace-only URL reads as null, so callers need to test only for null; for
        // example "  " gives null.
        if (coverUrl != null && coverUrl.trim().length() == 0) {
            return null;
        }
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverThumbUrl() {
        if (coverThumbUrl != null && coverThumbUrl.trim().length() == 0) {
            return null;
        }
        return coverThumbUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Title, description and location fall back to an empty string when absent, while both cover
     * URLs fall back to null. Dates are read as epoch milliseconds and stay unchanged when their
     * key is missing.
     */
    public void build(JSONObject jsonObject) {
        try {
            this.setTitle(jsonObject.optString("title"));
            this.setDescription(jsonObject.optString("description"));
            this.setLocation(jsonObject.optString("location"));
            this.setCoverThumbUrl(jsonObject.optString("cover_thumb_url", null));
            this.setCoverUrl(jsonObject.optString("cover_url", null));
            if (jsonObject.has("start_date")) {
                this.setStartDate(new Date(jsonObject.optLong("start_date")));
            }
            if (jsonObject.has("end_date")) {
                this.setEndDate(new Date(jsonObject.optLong("end_date")));
            }
        } catch (Exception e) {
        }
    }


    /**
     * A null text field is left out, because JSONObject.put with a null value removes the key;
     * each date appears only when it is set.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", this.getTitle());
            json.put("location", this.getLocation());
            json.put("description", this.getDescription());
            if (this.getStartDate() != null) {
                json.put("start_date", this.getStartDate().getTime());
            }
            if (this.getEndDate() != null) {
                json.put("end_date", this.getEndDate().getTime());
            }
        } catch (Exception _e) {
        }
        return json;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.location);
        parcel.writeString(this.coverUrl);
        parcel.writeString(this.coverThumbUrl);
        parcel.writeString(this.coverFilePath);
        parcel.writeSerializable(this.startDate);
        parcel.writeSerializable(this.endDate);

        // A null image still writes a length of 0 and a null array, so the reader always finds
        // both entries.
        if (this.coverImage == null) {
            parcel.writeInt(0);
            parcel.writeByteArray(null);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressing to JPEG at quality 80 makes the round trip lossy and drops any
            // transparency, so the decoded bitmap is not pixel-identical to the one written.
            this.coverImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byteArray = stream.toByteArray();
            parcel.writeInt(byteArray.length);
            parcel.writeByteArray(byteArray);
        }
    }

    public static final Creator<KRPostEvent> CREATOR = new Creator<KRPostEvent>() {
        @Override
        public KRPostEvent createFromParcel(Parcel in) {
            return new KRPostEvent(in);
        }

        @Override
        public KRPostEvent[] newArray(int size) {
            return new KRPostEvent[size];
        }
    };

    public void setCoverFilePath(String coverFilePath) {
        this.coverFilePath = coverFilePath;
    }

    public String getCoverFilePath() {
        return coverFilePath;
    }
}
