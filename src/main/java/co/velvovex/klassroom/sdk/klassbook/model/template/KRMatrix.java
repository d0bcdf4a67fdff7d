/*
 * Parses one matrix entry of a layout: four corner positions, width, height, area, a type string
 * and two optional integer lists named base and positions, with chainable setters. The corners are
 * read with getJSONObject, so a missing corner throws a JSONException that is only printed. Every
 * field after the failing corner, including each scalar and list, then keeps its default of 0 or
 * null.
 */
package co.velvovex.klassroom.sdk.klassbook.model.template;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KRMatrix {
    private KRPosition bottomLeft;
    private KRPosition bottomRight;
    private KRPosition topRight;
    private KRPosition topLeft;
    private int width;
    private int height;
    private int area;
    private String type;
    private ArrayList<Integer> base;
    private ArrayList<Integer> positions;

    public KRMatrix(JSONObject data){
        build(data);
    }

    private void build(JSONObject data) {

        try {
            // The corners are read in the order bottomLeft, bottomRight, topRight, topLeft. If
            // topRight is missing, the first two are set while topLeft, width, height, area, type
            // and both lists stay unset.
            bottomLeft = new KRPosition(data.getJSONObject("bottomLeft"));
            bottomRight = new KRPosition(data.getJSONObject("bottomRight"));
            topRight = new KRPosition(data.getJSONObject("topRight"));
            topLeft = new KRPosition(data.getJSONObject("topLeft"));

            // An absent width, height or area reads as 0, and area is taken as given rather than
            // computed from width and height.
            width = data.optInt("width",0);
            height = data.optInt("height",0);

            area = data.optInt("area",0);

            type = data.optString("type");

            // Without a "base" key the list stays null, and an element that cannot be read as a
            // number is stored as 0 by optInt instead of failing.
            if (data.has("base")) {
                base = new ArrayList<>();


                for (int y = 0; y < data.optJSONArray("base").length(); y++) {
                    base.add(data.optJSONArray("base").optInt(y));
                }
            }

            // The same rule as for base applies: an absent key leaves the list null and
            // non-numeric entries become 0, so [3, true] yields [3, 0].
            if (data.has("positions")) {
                positions = new ArrayList<>();


                for (int y = 0; y < data.optJSONArray("positions").length(); y++) {
                    positions.add(data.optJSONArray("positions").optInt(y));
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public KRPosition getBottomLeft() {
        return bottomLeft;
    }

    public KRMatrix setBottomLeft(KRPosition bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    public KRPosition getBottomRight() {
        return bottomRight;
    }

    public KRMatrix setBottomRight(KRPosition bottomRight) {
        this.bottomRight = bottomRight;
        return this;
    }

    public KRPosition getTopRight() {
        return topRight;
    }

    public KRMatrix setTopRight(KRPosition topRight) {
        this.topRight = topRight;
        return this;
    }

    public KRPosition getTopLeft() {
        return topLeft;
    }

    public KRMatrix setTopLeft(KRPosition topLeft) {
        this.topLeft = topLeft;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public KRMatrix setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getArea() {
        return area;
    }

    public KRMatrix setArea(int area) {
        this.area = area;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public KRMatrix setHeight(int height) {
        this.height = height;
        return this;
    }

    public String getType() {
        return type;
    }

    public KRMatrix setType(String type) {
        this.type = type;
        return this;
    }

    public ArrayList<Integer> getBase() {
        return base;
    }

    public KRMatrix setBase(ArrayList<Integer> base) {
        this.base = base;
        return this;
    }

    public ArrayList<Integer> getPositions() {
        return positions;
    }

    public KRMatrix setPositions(ArrayList<Integer> positions) {
        this.positions = positions;
        return this;
    }
}
