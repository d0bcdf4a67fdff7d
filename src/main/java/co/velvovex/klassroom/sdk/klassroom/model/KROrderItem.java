/*
 * Reads one order line from server JSON. Each build overwrites every field except id, so the
 * object mirrors the last JSON it was given.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import org.json.JSONObject;

/**
 * One line of an order: a product, its quantity and its prices.
 */
public class KROrderItem extends KRObject {
    private String productName = null;
    private int quantity = 0;
    private double unitPrice = 0;
    private double unitShipping = 0;
    private double totalPrice = 0;

    public KROrderItem(JSONObject json) {
        build(json);
    }

    public String getProductName() {
        return productName;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public double getUnitShipping() {
        return unitShipping;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void build(JSONObject json) {
        if (json == null) return;
        if (json.has("id")) setId(json.optString("id"));
        productName = json.optString("product_name", null);
        // Absent keys fall back: the quantity and the prices to 0, and the product name to null.
        quantity = json.optInt("quantity");
        unitPrice = json.optDouble("unit_price", 0);
        unitShipping = json.optDouble("unit_shipping", 0);
        // The total is taken as sent, not computed from the quantity and unit prices.
        totalPrice = json.optDouble("total_price", 0);
    }
}
