/*
 * Models a school as plain address fields that are filled from server JSON and can be sent back to
 * create a school. The JSON constructor and the save callback both go through build, so both apply
 * the same key mapping and the same partial-update rules. toString and getInfo produce two short
 * display lines from whichever fields are set.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.text.TextUtils;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KRSchool extends KRObject {

    private String name=null;

    private String street=null;

    private String city=null;

    private String zip=null;

    private String countryID=null;

    private String stateID=null;

    public KRSchool(){}

    /**
     * The object is filled only from the keys that obj actually has; every other field stays null.
     */
    public KRSchool(JSONObject obj){
        build(obj);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryID() {
        return countryID;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStateID() {
        return stateID;
    }

    public void setStateID(String stateID) {
        this.stateID = stateID;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Each key is copied only when present, so a partial object updates only those fields. Any
     * exception, such as getString on a key whose value is JSON null, ends the pass. Fields set
     * before that point keep their new values.
     */
    public void build(JSONObject obj){
        try {
            if (obj.has("id"))   setId(obj.getString("id"));
            if (obj.has("name"))   setName(obj.getString("name"));
            if (obj.has("street"))   setStreet(obj.getString("street"));
            if (obj.has("city"))   setCity(obj.getString("city"));
            if (obj.has("zip"))   setZip(obj.getString("zip"));
            if (obj.has("country_id"))   setCountryID(obj.getString("country_id"));
            if (obj.has("state_id"))   setStateID(obj.getString("state_id"));
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Joins name, zip and country ID with ", ", skipping nulls. For example, name "North", zip
     * "1000" and country null give "North, 1000". If all three are null the result is the empty
     * string.
     */
    @Override
    public String toString() {
        ArrayList<String> list = new ArrayList<String>();
        if (name!=null) list.add(name);
        if (zip!=null) list.add(zip);
        if (countryID!=null) list.add(countryID);
        return TextUtils.join(", ", list);
    }

    /**
     * Gives the street and city as a second display line, joined the same way. For example, street
     * null and city "Lyon" give "Lyon".
     */
    public String getInfo(){
        ArrayList<String> list = new ArrayList<String>();
        if (street!=null) list.add(street);
        if (city!=null) list.add(city);
        return TextUtils.join(", ", list);
    }

    /**
     * The fields go to the server as one JSON string under the key "school". With org.json,
     * putting a null value removes the key, so unset fields are left out. A JSONException skips
     * the remaining puts.
     */
    public void save(final KRApiHandler handler){
        RequestParams params = new RequestParams();
        JSONObject obj = new JSONObject();
        try {
            obj.put("name",name);
            obj.put("street",street);
            obj.put("city",city);
            obj.put("zip",zip);
            obj.put("country_id",countryID);
            obj.put("state_id",stateID);
        } catch (JSONException e) {}
        params.put("school",obj.toString());

        KRClient.getInstance().postAPI("app.add_school", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap map) {
                if (map.containsKey("school")) {
                    // Rebuilding from the returned school copies values such as the id into this
                    // same instance, so references the caller already holds see the saved state.
                    KRSchool.this.build((JSONObject) map.get("school"));
                }
                // The caller is told only after the rebuild, so it reads the updated fields.
                if (handler!=null) handler.onSuccess();
            }
            @Override
            public void onError(KRException ex) {
                if (handler!=null) handler.onError(ex);
            }
        });
    }

}
