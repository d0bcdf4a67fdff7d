/*
 * Named, positioned list of avatar strings, built from a JSON object with "name", "position" and a
 * "list" array.
 */
package co.velvovex.klassroom.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KRAvatarList
{
    String name = null;
    ArrayList<String> list = new ArrayList<String>();
    int position = 0;
    
    public KRAvatarList(){
        
    }
    
    public KRAvatarList(JSONObject obj){
        build(obj);
    }

    public void build(JSONObject obj)
    {
        try
        {
            this.name = obj.optString("name");
            this.position = obj.optInt("position");
            // Cleared first so that rebuilding replaces the entries rather than appending to them;
            // a missing or non-array "list" leaves it empty.
            this.list.clear();
            JSONArray listArray = obj.optJSONArray("list");
            if(listArray != null){
                for(int j = 0; j < listArray.length(); j ++){
                    list.add(listArray.optString(j));
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the live list, so changes made by the caller alter this object's contents.
     */
    public ArrayList<String> getList()
    {
        return list;
    }

    public int getPosition()
    {
        return position;
    }
}
