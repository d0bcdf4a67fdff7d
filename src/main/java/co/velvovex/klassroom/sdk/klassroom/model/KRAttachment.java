/*
 * Holds one attachment's metadata from the API and moves it between JSON, Android parcels and tag
 * requests. build fills the fields from a server JSON object, and addTag and removeTag reuse it:
 * they post to the API and, on success, rebuild this same object from the returned attachment
 * before notifying the caller. toJson writes most fields back under the same keys build reads.
 * writeToParcel and the Parcel constructor carry a smaller set of fields in a fixed order.
 * getKlass and getChat resolve the stored IDs through the KRClient singleton on every call.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRAttachment extends KRObject implements Parcelable
{
    private String klassID = null;
    private String chatID = null;
    private JSONObject properties = new JSONObject();
    private String name = null;
    private KRAttachmentType type = null;
    private KRAttachmentStatus status = null;
    private int position = 0;
    private String url = null;
    private String thumbUrl = null;
    private String mimetype = null;
    /**
     * The field and its accessors are spelled exension, but JSON reads and writes it under the key
     * "extension".
     */
    private String exension = null;
    /**
     * isHosted and toDelete travel only through parcels; build and toJson neither read nor write
     * them.
     */
    private boolean isHosted = false;
    private long size = 0;
    private boolean toDelete;
    /**
     * Only build fills this list, and it clears the list first; addTag and removeTag change it
     * only by rebuilding from the server's reply.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private double ratio = 0;

    /**
     * Set from the four values of the JSON "frame" array. Neither toJson nor writeToParcel writes
     * it, so it exists only on the object that built it.
     */
    private BigDecimal[] frame = null;

    public void setFrame(BigDecimal[] frame)
    {
        this.frame = frame;
    }

    public BigDecimal[] getFrame()
    {
        return this.frame;
    }

    public KRAttachment()
    {

    }

    public KRAttachment(JSONObject jsonAttachment)
    {
        build(jsonAttachment);
    }

    public String getChatID()
    {
        return chatID;
    }

    public void setChatID(String chatID)
    {
        this.chatID = chatID;
    }

    public String getKlassID()
    {
        return klassID;
    }

    public void setKlassID(String klassID)
    {
        this.klassID = klassID;
    }

    public JSONObject getProperties()
    {
        return properties;
    }

    public void setProperties(JSONObject properties)
    {
        this.properties = properties;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public KRAttachmentType getType()
    {
        return type;
    }

    public void setType(KRAttachmentType type)
    {
        this.type = type;
    }

    public KRAttachmentStatus getStatus()
    {
        return status;
    }

    public double getRatio()
    {
        return ratio;
    }

    public void setRatio(double ratio)
    {
        this.ratio = ratio;
    }

    public void setStatus(KRAttachmentStatus status)
    {
        this.status = status;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /**
     * A blank URL counts as absent: "" or "   " returns null, while the field itself keeps the
     * blank string.
     */
    public String getUrl()
    {
        if (this.url != null && this.url.trim().length() == 0) return null;
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Same blank-to-null rule as getUrl.
     */
    public String getThumbUrl()
    {
        if (this.thumbUrl != null && this.thumbUrl.trim().length() == 0) return null;
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl)
    {
        this.thumbUrl = thumbUrl;
    }

    public String getMimetype()
    {
        return mimetype;
    }

    public void setMimetype(String mimetype)
    {
        this.mimetype = mimetype;
    }

    public String getExension()
    {
        return exension;
    }

    public void setExension(String exension)
    {
        this.exension = exension;
    }

    public boolean isHosted()
    {
        return isHosted;
    }

    public void setHosted(boolean hosted)
    {
        isHosted = hosted;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public boolean isToDelete()
    {
        return toDelete;
    }

    public void setToDelete(boolean toDelete)
    {
        this.toDelete = toDelete;
    }

    /**
     * Looked up on each call in the KRClient singleton's klasses by klassID, so the result
     * reflects whatever that client holds at that moment.
     */
    public KRKlass getKlass()
    {
        return KRClient.getInstance().getKlasses().get(klassID);
    }

    /**
     * Looked up the same way as getKlass, by chatID in the client's chats.
     */
    public KRChat getChat()
    {
        return KRClient.getInstance().getChats().get(chatID);
    }

    /**
     * Every error is swallowed, so a bad field stops the build partway. Fields after it keep their
     * previous values. A missing or unknown "type" or "status" only leaves that field as it was;
     * the remaining fields are still read.
     */
    public void build(JSONObject jsonAttachment)
    {
        try
        {
            // optString without a fallback gives "" for a missing id, while the fields below fall
            // back to null.
            this.setId(jsonAttachment.optString("id"));
            this.setKlassID(jsonAttachment.optString("klassID", null));
            this.setChatID(jsonAttachment.optString("chatID", null));
            this.setName(jsonAttachment.optString("name", null));
            // A missing position or size reads as 0 and overwrites any earlier value.
            this.setPosition(jsonAttachment.optInt("position"));
            // Status is read only when its key is present. Type is always attempted: a missing key
            // gives valueOf(""), which throws IllegalArgumentException and leaves type unchanged.
            if (jsonAttachment.has("status"))
                try { this.setStatus(KRAttachmentStatus.valueOf(jsonAttachment.optString("status"))); } catch (IllegalArgumentException e) {}
            try { this.setType(KRAttachmentType.valueOf(jsonAttachment.optString("type"))); } catch (IllegalArgumentException e) {}
            this.setUrl(jsonAttachment.optString("url", null));
            this.setThumbUrl(jsonAttachment.optString("thumb_url", null));
            this.setMimetype(jsonAttachment.optString("mimetype", null));
            this.setExension(jsonAttachment.optString("extension", null));
            // properties may arrive as an object or as the string toJson writes. optString turns
            // either into text that is parsed back, so a toJson result round-trips.
            if (jsonAttachment.has("properties")) this.setProperties(new JSONObject(jsonAttachment.optString("properties", "{}")));
            this.setSize(jsonAttachment.optLong("size"));
            // A missing "ratio" reads as 0.
            this.setRatio(jsonAttachment.optDouble("ratio", 0));

            if (jsonAttachment.has("frame"))
            {
                JSONArray frame = jsonAttachment.optJSONArray("frame");
                // Needs an array of at least four numbers. A non-array makes optJSONArray return
                // null, and a shorter array makes getDouble throw; either way the build stops
                // before the tags are cleared. new BigDecimal(double) keeps the exact binary
                // value, so 0.1 becomes a long decimal expansion.
                this.setFrame(new BigDecimal[]{new BigDecimal(frame.getDouble(0)), new BigDecimal(frame.getDouble(1)), new BigDecimal(frame.getDouble(2)), new BigDecimal(frame.getDouble(3))});
            }

            // Clearing before refilling makes the server's list replace the old one rather than
            // merge with it, so a reply without "tag" empties the list.
            tags.clear();
            if (jsonAttachment.has("tag"))
                for (int i = 0; i < jsonAttachment.optJSONArray("tag").length(); i++)
                    tags.add(jsonAttachment.optJSONArray("tag").optString(i));

        }
        catch (Exception e) {}
    }

    /**
     * The local tags change only after the server answers: onSuccess rebuilds this object from the
     * returned "attachment", and an error leaves the object untouched. handler may be null, and on
     * success it receives no value.
     */
    public void addTag(String tag, final KRApiHandler<String> handler)
    {
        RequestParams requestParams = new RequestParams();
        requestParams.put("attachmentID", this.id);
        requestParams.put("tag", tag);

        KRClient.getInstance().postAPI("attachment.add_tag", requestParams, new KRApiHandler<JSONObject>()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                if (response.has("attachment")) build(response.optJSONObject("attachment"));
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException exception)
            {
                if (handler != null) handler.onError(exception);
            }
        });
    }

    /**
     * Works like addTag but uses the remove_tag endpoint. The rebuild happens before
     * handler.onSuccess, so the handler already sees the updated tags.
     */
    public void removeTag(String tag, final KRApiHandler<String> handler)
    {
        RequestParams requestParams = new RequestParams();
        requestParams.put("attachmentID", this.id);
        requestParams.put("tag", tag);

        KRClient.getInstance().postAPI("attachment.remove_tag", requestParams, new KRApiHandler<JSONObject>()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                if (response.has("attachment")) build(response.optJSONObject("attachment"));
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException exception)
            {
                if (handler != null) handler.onError(exception);
            }
        });
    }

    /**
     * Exact, case-sensitive match against the last built list, so a tag sent through addTag shows
     * here only after its reply has arrived.
     */
    public boolean hasTag(String tag)
    {
        return this.tags.contains(tag);
    }

    public JSONObject toJson()
    {
        JSONObject jsonAttachment = new JSONObject();

        try
        {
            jsonAttachment.put("id", this.id);
            jsonAttachment.put("klassID", this.klassID);
            jsonAttachment.put("chatID", this.chatID);
            jsonAttachment.put("name", this.name);
            jsonAttachment.put("position", this.position);
            // org.json's put removes the key when the value is null, so a null status leaves no
            // "status" key and build later skips it. Null strings such as url likewise end up
            // absent and read back as null.
            jsonAttachment.put("status", this.status != null ? this.status.toString() : null);
            // Requires type to be set: a null type throws NullPointerException, which the
            // JSONException catch below does not handle.
            jsonAttachment.put("type", this.type.toString());
            jsonAttachment.put("url", this.url);
            jsonAttachment.put("thumb_url", this.thumbUrl);
            jsonAttachment.put("mimetype", this.mimetype);
            jsonAttachment.put("extension", this.exension);
            // Written as a string, which build parses back into an object.
            jsonAttachment.put("properties", this.properties.toString());
            jsonAttachment.put("size", this.size);
            // A NaN ratio makes put throw JSONException. The "tag" entry is then missing from
            // the result.
            jsonAttachment.put("ratio", this.ratio);
            JSONArray tags = new JSONArray();
            for (String tag : this.tags) tags.put(tag);
            // Stored under "tag", the key build reads the list from.
            jsonAttachment.put("tag", tags);
        } catch (JSONException e)
        {
            // On JSONException the partly filled object is still returned.
            e.printStackTrace();
        }

        return jsonAttachment;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match KRAttachment(Parcel) exactly. id, type, status, properties and
        // frame are not written, so a parcel copy has null type, status and frame and empty
        // properties.
        dest.writeString(this.klassID);
        dest.writeString(this.chatID);
        dest.writeString(this.name);
        dest.writeInt(this.position);
        dest.writeString(this.url);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.mimetype);
        dest.writeString(this.exension);
        // Each boolean takes one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (isHosted ? 1 : 0));
        dest.writeLong(this.size);
        dest.writeByte((byte) (this.toDelete ? 1 : 0));
        dest.writeStringList(this.tags);
        dest.writeDouble(ratio);
    }

    protected KRAttachment(Parcel in)
    {
        this.klassID = in.readString();
        this.chatID = in.readString();
        this.name = in.readString();
        this.position = in.readInt();
        this.url = in.readString();
        this.thumbUrl = in.readString();
        this.mimetype = in.readString();
        this.exension = in.readString();
        this.isHosted = in.readByte() != 0;
        this.size = in.readLong();
        this.toDelete = in.readByte() != 0;
        // createStringArrayList returns a new list, which replaces the one created by the field
        // initializer.
        this.tags = in.createStringArrayList();
        this.ratio = in.readDouble();
    }

    /**
     * Parcelable requires this creator to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<KRAttachment> CREATOR = new Parcelable.Creator<KRAttachment>()
    {
        @Override
        public KRAttachment createFromParcel(Parcel source)
        {
            return new KRAttachment(source);
        }

        @Override
        public KRAttachment[] newArray(int size)
        {
            return new KRAttachment[size];
        }
    };
}
