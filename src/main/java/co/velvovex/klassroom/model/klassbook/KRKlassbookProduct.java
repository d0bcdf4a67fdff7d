/*
 * Printable or digital klassbook product with its pricing inputs, plus calculatePrice, which turns
 * a book, a pricing object, a quantity and an optional user balance into a ProductPrices
 * breakdown. The breakdown adds extra page charges and shipping, takes off a teacher discount for
 * group orders, spends balance, then splits VAT out of the final total. Price and teacherDiscount
 * are boxed Doubles that calculatePrice unboxes, so both must be set before it runs.
 */
package co.velvovex.klassroom.model.klassbook;

import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.util.MathUtils;

public class KRKlassbookProduct extends KRObject {

    private String title;
    private Double price;
    private Double teacherDiscount;
    private String description;
    private String dimensions;
    private int minPages;
    private int maxPages;
    private String format;
    private double pricePerPage;
    private double shippingPrice;
    private String symbol;
    private boolean isDeleted;
    private boolean isDigital;

    /**
     * Leaves isDeleted and isDigital false; set them afterwards with setDeleted and setDigital.
     */
    public KRKlassbookProduct(String title, Double price, Double teacherDiscount, String description, int minPages, int maxPages, String dimensions, String format, double pricePerPage, double shippingPrice, String symbol) {
        this.title = title;
        this.price = price;
        this.teacherDiscount = teacherDiscount;
        this.description = description;
        this.minPages = minPages;
        this.maxPages = maxPages;
        this.dimensions = dimensions;
        this.format = format;
        this.pricePerPage = pricePerPage;
        this.shippingPrice = shippingPrice;
        this.symbol = symbol;
    }

    public KRKlassbookProduct() {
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

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * Formats the range as text, for example min 24 and max 100 give "24 - 100".
     */
    public String getPages() {
        return minPages + " - " + maxPages;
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

    public KRKlassbookProduct setPricePerPage(double pricePerPage) {
        this.pricePerPage = pricePerPage;
        return this;
    }

    public double getShippingPrice() {
        return shippingPrice;
    }

    public KRKlassbookProduct setShippingPrice(double shippingPrice) {
        this.shippingPrice = shippingPrice;
        return this;
    }

    public int getMinPages() {
        return minPages;
    }

    public KRKlassbookProduct setMinPages(int minPages) {
        this.minPages = minPages;
        return this;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public KRKlassbookProduct setMaxPages(int maxPages) {
        this.maxPages = maxPages;
        return this;
    }

    public String getSymbol() {
        return symbol;
    }

    public KRKlassbookProduct setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public Double getTeacherDiscount() {
        return teacherDiscount;
    }

    public void setTeacherDiscount(Double teacherDiscount) {
        this.teacherDiscount = teacherDiscount;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDigital(boolean digital) {
        isDigital = digital;
    }

    public boolean isDigital() {
        return isDigital;
    }

    public ProductPrices calculatePrice(KRBook book, KRPricing pricingObject, int quantity, boolean applyUserBalance, double balance) {
        // A digital product is priced as one copy whatever quantity is asked for.
        if (isDigital) {
            quantity = 1;
        }
        // With no pricing object, shipping is 0 and VAT 20 percent.
        if (pricingObject == null) {
            pricingObject = new KRPricing();
            pricingObject.setShipping(0.0);
            pricingObject.setVat(0.2);
        }
        ProductPrices prices = new ProductPrices();
        prices.productPrice = getPrice();
        // Pages above the product minimum are charged per page; a book at or under the minimum
        // gives 0, never a negative count.
        prices.additionalPagesCount = Math.max(0, book.getPages() - getMinPages());
        prices.pricePerPage = getPricePerPage();
        prices.additionalPagesPrice = prices.additionalPagesCount * prices.pricePerPage;
        // Shipping doubles only for more than two copies to a country equal to "fr" ignoring case;
        // for example shipping 5, country FR and quantity 3 give 10.
        prices.shipping = isDigital
                ? 0
                : quantity > 2 && pricingObject.getCountry() != null && pricingObject.getCountry().equalsIgnoreCase("fr")
                ? pricingObject.getShipping() * 2
                : pricingObject.getShipping();
        if (isDigital) {
            prices.subTotal = getPrice(); // no additional prices (pages) for digital
        } else {
            prices.subTotal = (getPrice() + prices.additionalPagesPrice) * quantity;
        }
        prices.total = prices.subTotal + prices.shipping;
        prices.teacherDiscountPercent = getTeacherDiscount() * 100;
        prices.vatPercent = pricingObject.getVat() * 100;
        prices.teacherDiscountValue = 0;
        // The discount covers only the base price times quantity, not extra pages or shipping:
        // price 20, quantity 3, discount 0.1 gives -6, so a total of 79 becomes 73.
        if (!isDigital && book.canGroupOrder()) {
            prices.teacherDiscountValue = -(prices.productPrice * quantity) * getTeacherDiscount();
            prices.total += prices.teacherDiscountValue;
        }

        // newUserBalance holds the change to the balance, not what remains: with total 73 and
        // balance 50 it is -50 and total becomes 23; with balance 100 it is -73 and total 0.
        if (applyUserBalance) {
            double newBalance = Math.max(balance - prices.total, 0) - balance;
            prices.total = Math.max(0, prices.total - balance);
            prices.newUserBalance = MathUtils.round(newBalance, 2);
        }

        // VAT is taken out of a VAT-inclusive total: total 23 at 20 percent gives 23 × (1 − 1/1.2)
        // ≈ 3.83, leaving about 19.17 excluding VAT.
        prices.vatValue = getVatValue(prices.total, prices.vatPercent);
        prices.totalExclVat = prices.total - prices.vatValue;
        return prices;
    }

    private double getVatValue(double total, double vatPercent) {
        return total * (1 - 1 / (1 + (vatPercent / 100)));
    }

    /**
     * Non-static inner class, so each instance is tied to the product that created it; its public
     * fields are written by calculatePrice.
     */
    public class ProductPrices {
        public double productPrice;
        public int additionalPagesCount;
        public double pricePerPage;
        public double additionalPagesPrice;
        public double shipping;
        public double subTotal;
        public double total;
        public double totalExclVat;
        public double teacherDiscountPercent;
        public double teacherDiscountValue;
        public double vatPercent;
        public double vatValue;
        public double newUserBalance;
        public boolean userBalanceGreaterThenTotal;
    }

}
