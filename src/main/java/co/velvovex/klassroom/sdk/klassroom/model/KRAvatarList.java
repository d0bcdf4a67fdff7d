/*
 * Holds a named, positioned list of image strings read from a JSON object; build replaces the
 * contents on each call.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KRAvatarList
{
    String name = null;
    ArrayList<String> list = new ArrayList<>();
    int position = 0;

    public KRAvatarList()
    {

    }

    public KRAvatarList(JSONObject json)
    {
        build(json);
    }

    public void build(JSONObject response)
    {
        try
        {
            // A missing name gives "" and a missing position gives 0, since neither lookup has a
            // fallback.
            this.name = response.optString("name");
            this.position = response.optInt("position");

            // Clearing first makes a rebuild replace the list; a missing or non-array "list"
            // leaves it empty.
            this.list.clear();

            JSONArray images = response.optJSONArray("list");

            if (images != null)
            {
                for (int i = 0; i < images.length(); i++) this.list.add(images.optString(i));
            }
        }
        catch (Exception e) { }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the live list, so a caller's changes show up here and are lost at the next build.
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
