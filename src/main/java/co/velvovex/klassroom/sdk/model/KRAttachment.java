/*
 * Attachment model tied to a klass and a chat by ID that holds its name, type, status, position,
 * links, MIME data, size and a JSON properties object. build fills the fields from a JSON object.
 * getKlass and getChat resolve the stored IDs through the shared KlassroomClient instance's maps.
 * The URL getters turn blank strings into null.
 */
package co.velvovex.klassroom.sdk.model;

import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KRAttachmentStatus;
import co.velvovex.klassroom.sdk.enumeration.KRAttachmentType;

import org.json.JSONObject;

public class KRAttachment extends KRObject
{
    private String klassID = null;
    private String chatID = null;
    /**
     * Starts as an empty JSONObject, so getProperties returns non-null until setProperties or
     * build replaces it.
     */
    private JSONObject properties = new JSONObject();
    private String name = null;
    private KRAttachmentType type = null;
    private KRAttachmentStatus status = null;
    private int position = 0;
    private String url = null;
    private String thumbUrl = null;
    private String mimetype = null;
    private String exension = null;
    /**
     * build never sets this, so it stays false until setHosted is called; toDelete is likewise
     * left alone by build.
     */
    private boolean isHosted = false;
    private long size = 0;
    private boolean toDelete;

    public KRAttachment()
    {
        
    }
    
    public KRAttachment(JSONObject attachment)
    {
        build(attachment);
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
     * A null, empty or whitespace-only URL all come back as null: for example "  " trims to length
     * 0 and yields null, while " a " is returned untrimmed.
     */
    public String getUrl()
    {
        if (url != null)
        {
            if (url.trim().length() == 0)
            {
                return null;
            }
        }
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getThumbUrl()
    {
        if (thumbUrl != null)
        {
            if (thumbUrl.trim().length() == 0)
            {
                return null;
            }
        }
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

    public void setHosted(boolean isHosted)
    {
        this.isHosted = isHosted;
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

    public KRKlass getKlass()
    {
        // Looks up klassID in the shared client's klass map and casts the entry, returning
        // whatever that map holds for the ID.
        KRKlass klass = (KRKlass) KlassroomClient.getInstance().getKlasses().get(this.klassID);
        return klass;
    }

    public KRChat getChat()
    {
        KRChat chat = (KRChat) KlassroomClient.getInstance().getChats().get(this.chatID);
        return chat;
    }

    /**
     * Overwrites fields from the JSON object. Missing keys reset klassID, chatID, name and the
     * link and MIME fields to null, and position and size to 0. Status, type and properties keep
     * their earlier values unless present and valid.
     */
    public void build(JSONObject attachment)
    {
        try
        {
            // optString without a default yields an empty string, not null, when "id" is absent.
            setId(attachment.optString("id"));
            setKlassID(attachment.optString("klassID", null));
            setChatID(attachment.optString("chatID", null));
            setName(attachment.optString("name", null));
            setPosition(attachment.optInt("position"));
            
            if(attachment.has("status")){
                try
                {
                    setStatus(KRAttachmentStatus.valueOf(attachment.optString("status")));
                }
                catch (IllegalArgumentException e)
                {
                    // Unknown status: the previous status is kept.
                }
            }
            
            // A missing or unknown type keeps the previous type; the remaining fields are still read.
            try
            {
                // A missing "type" gives optString an empty string, which valueOf rejects with
                // IllegalArgumentException, so that case also lands in the catch.
                setType(KRAttachmentType.valueOf(attachment.optString("type")));
            }
            catch (IllegalArgumentException e)
            {
                
            }
            setUrl(attachment.optString("url", null));
            setThumbUrl(attachment.optString("thumb_url", null));
            setMimetype(attachment.optString("mimetype", null));
            setExension(attachment.optString("extension", null));
            if(attachment.has("properties")){
                // optString returns a nested object's JSON text, which is reparsed into a new
                // JSONObject. Text that is not a JSON object throws here; the outer catch swallows
                // it and size is left unchanged.
                setProperties(new JSONObject(attachment.optString("properties", "{}")));
            }
            setSize(attachment.optLong("size"));
            
            
        }
        catch (Exception e)
        {
            
        }
    }
}
