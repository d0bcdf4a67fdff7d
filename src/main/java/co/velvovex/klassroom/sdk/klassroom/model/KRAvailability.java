/*
 * Holds a user's availability within a klass, built from server JSON with dates as epoch
 * milliseconds and sent back through toJSON or parcels. build and toJSON use different key names
 * for the bounds: build reads "start" and "end", while toJSON writes "start_date" and "end_date".
 * toJSON also includes only the dates, so passing its output to build restores only day.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class KRAvailability extends KRObject implements Parcelable
{
    private String klassID = null;
    private String userID = null;
    private String requestID = null;
    private Date day = null;
    private Date endDate = null;
    private Date startDate = null;
    private int duration = 0;

    public KRAvailability()
    {

    }

    public KRAvailability(JSONObject jsonAvailability)
    {
        build(jsonAvailability);
    }

    public String getRequestID()
    {
        return requestID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getStartDate()
    {
        return this.startDate;
    }

    public String getKlassID()
    {
        return klassID;
    }

    public void setKlassID(String klassID)
    {
        this.klassID = klassID;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    public Date getDay()
    {
        return day;
    }

    public void setDay(Date day)
    {
        this.day = day;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public void build(JSONObject response)
    {
        try
        {
            this.setId(response.optString("id"));
            this.setKlassID(response.optString("klassID", null));
            this.setUserID(response.optString("userID", null));
            this.setRequestID(response.optString("requestID", null));
            // Each date is read only when its key is present, so a missing key keeps the earlier
            // value. Values are milliseconds since the epoch, so 0 gives the epoch itself.
            if (response.has("day")) this.setDay(new Date(response.optLong("day")));
            if (response.has("start")) this.setStartDate(new Date(response.optLong("start")));
            if (response.has("end")) this.setEndDate(new Date(response.optLong("end")));
            // A missing duration reads as 0 and overwrites any earlier value.
            this.setDuration(response.optInt("duration"));
        }
        catch (Exception e) { }
    }

    /**
     * Writes only the three dates and leaves out null ones; with no dates set, the result is an
     * empty object.
     */
    public JSONObject toJSON()
    {
        JSONObject data = new JSONObject();

        try
        {
            if (getStartDate() != null) data.put("start_date", getStartDate().getTime());
            // day falls back to the start time: with day null and start at 1000 ms, both
            // "start_date" and "day" are 1000.
            if (getDay() != null) data.put("day", getDay().getTime());
            else if (getStartDate() != null) data.put("day", getStartDate().getTime());
            if (getEndDate() != null) data.put("end_date", getEndDate().getTime());

        }
        catch (Exception e) { }

        return data;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Dates go through writeSerializable, so null dates survive. The order must match
     * KRAvailability(Parcel). The id is written first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.getId());
        dest.writeString(this.klassID);
        dest.writeString(this.userID);
        dest.writeString(this.requestID);
        dest.writeInt(this.duration);
        dest.writeSerializable(this.day);
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
    }

    protected KRAvailability(Parcel in)
    {
        // Reads fields in the order writeToParcel writes them; each readSerializable returns the
        // Date written, or null.
        this.setId(in.readString());
        this.klassID = in.readString();
        this.userID = in.readString();
        this.requestID = in.readString();
        this.duration = in.readInt();
        this.day = (java.util.Date) in.readSerializable();
        this.startDate = (java.util.Date) in.readSerializable();
        this.endDate = (java.util.Date) in.readSerializable();
    }

    public static final Parcelable.Creator<KRAvailability> CREATOR = new Parcelable.Creator<KRAvailability>()
    {
        @Override
        public KRAvailability createFromParcel(Parcel source)
        {
            return new KRAvailability(source);
        }

        @Override
        public KRAvailability[] newArray(int size)
        {
            return new KRAvailability[size];
        }
    };
}
