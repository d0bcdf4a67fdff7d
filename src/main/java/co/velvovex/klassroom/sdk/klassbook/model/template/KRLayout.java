/*
 * Builds a layout from JSON: an optional list of matrix entries, a landscapes count and a name,
 * with setters that return the same instance so calls can be chained. The constructor parses the
 * data once through build. A JSONException raised while reading the matrix entries is only
 * printed, so landscapes and name keep their defaults of 0 and null.
 */
package co.velvovex.klassroom.sdk.klassbook.model.template;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KRLayout {
    private ArrayList<KRMatrix> matrix;
    private int landscapes;
    private String name;


    public KRLayout(JSONObject data){
        build(data);
    }

    private void build(JSONObject data) {

        try {
            // Without a "matrix" key the field stays null rather than becoming an empty list, so
            // callers of getMatrix must check for null.
            if (data.has("matrix")) {
                matrix = new ArrayList<>();

                for (int y = 0; y < data.optJSONArray("matrix").length(); y++) {
                    matrix.add(new KRMatrix(data.optJSONArray("matrix").getJSONObject(y)));
                }
            }
            // A missing landscapes key gives 0, and a missing name gives the empty string that
            // optString returns.
            landscapes = data.optInt("landscapes",0);

            name = data.optString("name");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int getLandscapes() {
        return landscapes;
    }

    public KRLayout setLandscapes(int landscapes) {
        this.landscapes = landscapes;
        return this;
    }

    public String getName() {
        return name;
    }

    public KRLayout setName(String name) {
        this.name = name;
        return this;
    }

    public ArrayList<KRMatrix> getMatrix() {
        return matrix;
    }

    public KRLayout setMatrix(ArrayList<KRMatrix> matrix) {
        this.matrix = matrix;
        return this;
    }
}
