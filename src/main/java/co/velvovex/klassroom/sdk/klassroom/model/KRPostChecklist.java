/*
 * Holds a checklist attached to a post: a title and an ordered list of item strings. build fills
 * it from JSON, toJSON writes it back, and as a Parcelable it moves between Android components,
 * with the Parcel constructor reading fields in the same order writeToParcel writes them.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KRPostChecklist implements android.os.Parcelable {
    String title = null;
    ArrayList<String> items = new ArrayList<String>();

    public KRPostChecklist() {
    }


    /**
     * Reads the title and then the items, the order writeToParcel uses; changing one side without
     * the other misreads the parcel.
     */
    protected KRPostChecklist(Parcel in) {
        this.title = in.readString();
        in.readStringList(this.items);
    }

    public KRPostChecklist(JSONObject jsonObject) {
        build(jsonObject);
    }


    /**
     * Items are cleared first so that a second build replaces them rather than appending. A
     * missing title becomes an empty string, and a missing items array leaves the list empty.
     */
    public void build(JSONObject jsonObject) {
        try {
            this.title = jsonObject.optString("title");
            this.items.clear();
            JSONArray itemArray = jsonObject.optJSONArray("items");
            if (itemArray != null) {
                for (int i=0; i < itemArray.length(); i++) {
                    items.add(itemArray.optString(i));
                }
            }
        } catch (Exception _e) {
        }
    }
    public JSONObject toJSON() {
        JSONObject obj =  new JSONObject();
        try {
            obj.put("title", this.title);
            JSONArray itemArray = new JSONArray();
            for (String item : items) {
                itemArray.put(item);
            }
            obj.put("items", itemArray);
        } catch (Exception _e) {
        }
        return obj;
    }


    /**
     * Returns the live list, so changes the caller makes show up in toJSON and in the parcel.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeStringList(this.items);
    }

    public static final Creator<KRPostChecklist> CREATOR = new Creator<KRPostChecklist>() {
        @Override
        public KRPostChecklist createFromParcel(Parcel in) {
            return new KRPostChecklist(in);
        }

        @Override
        public KRPostChecklist[] newArray(int size) {
            return new KRPostChecklist[size];
        }
    };
}
