/*
 * Card data for showing one klassbook product: its type, cover drawable, display strings such as
 * status, shipping cost and delivery time, numeric pricing, a page range, a linked
 * KRKlassbookProduct and a card color value. It only stores and returns what it is given; nothing
 * is computed except the page range text.
 */
package co.velvovex.klassroom.model.klassbook;

import android.graphics.drawable.Drawable;

public class KRKlassbookProductModel {
    private KRKlassbookProductType type;
    private Drawable imgCover;
    private String title;
    /**
     * price and teacherDiscount are boxed and may be null; this class never unboxes them.
     */
    private Double price;
    private Double teacherDiscount;
    private String description;
    private String status;
    private String dimensions;
    /**
     * Already text, unlike the numeric shippingPrice below; the two are set independently and
     * nothing keeps them in step.
     */
    private String shippingCost;
    private String deliveryTime;
    private String format;
    private double pricePerPage;
    private double shippingPrice;
    private int minPages;
    /**
     * Neither limit is checked against the other, so a min above max is accepted and prints as,
     * for example, "50 - 20".
     */
    private int maxPages;
    private String symbol;
    private String paper;
    /**
     * Held by reference, so changes made through the product are visible here and the other way
     * round.
     */
    private KRKlassbookProduct product;
    /**
     * Stored and returned unchanged; this class does not interpret it.
     */
    private int cardColor;

    /**
     * Argument order differs from field order: deliveryTime comes before shippingCost, and
     * dimensions follows maxPages. Many neighbouring parameters share a type (String, Double,
     * int), so a swap still compiles and only shows up as wrong values at runtime.
     */
    public KRKlassbookProductModel(KRKlassbookProductType type, Drawable imgCover, String title, Double price, Double teacherDiscount, String description, String status, String deliveryTime, String shippingCost, int minPages, int maxPages, String dimensions, String format, double pricePerPage, double shippingPrice, String symbol, String paper, KRKlassbookProduct product, int cardColor) {
        this.type = type;
        this.imgCover = imgCover;
        this.title = title;
        this.price = price;
        this.teacherDiscount = teacherDiscount;
        this.description = description;
        this.status = status;
        this.dimensions = dimensions;
        this.shippingCost = shippingCost;
        this.minPages = minPages;
        this.maxPages = maxPages;
        this.deliveryTime = deliveryTime;
        this.format = format;
        this.pricePerPage = pricePerPage;
        this.shippingPrice = shippingPrice;
        this.symbol = symbol;
        this.paper = paper;
        this.product = product;
        this.cardColor = cardColor;
    }

    public Drawable getImgCover() {
        return imgCover;
    }

    public void setImgCover(Drawable imgCover) {
        this.imgCover = imgCover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * Builds the range text from the two ints on each call, for example 24 and 100 give "24 -
     * 100"; setting min or max changes it at once.
     */
    public String getPages() {
        return minPages + " - " + maxPages;
    }

    public String getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(String shippingCost) {
        this.shippingCost = shippingCost;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public KRKlassbookProductType getType() {
        return type;
    }

    public void setType(KRKlassbookProductType type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public double getPricePerPage() {
        return pricePerPage;
    }

    /**
     * This setter and those for shipping price, page limits and symbol return this for chaining;
     * the others return void.
     */
    public KRKlassbookProductModel setPricePerPage(double pricePerPage) {
        this.pricePerPage = pricePerPage;
        return this;
    }

    public double getShippingPrice() {
        return shippingPrice;
    }

    public KRKlassbookProductModel setShippingPrice(double shippingPrice) {
        this.shippingPrice = shippingPrice;
        return this;
    }

    public int getMinPages() {
        return minPages;
    }

    public KRKlassbookProductModel setMinPages(int minPages) {
        this.minPages = minPages;
        return this;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public KRKlassbookProductModel setMaxPages(int maxPages) {
        this.maxPages = maxPages;
        return this;
    }

    public String getSymbol() {
        return symbol;
    }

    public KRKlassbookProductModel setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public String getPaper() {
        return paper;
    }

    public void setPaper(String paper) {
        this.paper = paper;
    }

    public Double getTeacherDiscount() {
        return teacherDiscount;
    }

    public void setTeacherDiscount(Double teacherDiscount) {
        this.teacherDiscount = teacherDiscount;
    }

    public KRKlassbookProduct getProduct() {
        return product;
    }

    public void setProduct(KRKlassbookProduct product) {
        this.product = product;
    }

    public int getCardColor() {
        return cardColor;
    }

    public void setCardColor(int cardColor) {
        this.cardColor = cardColor;
    }
}
