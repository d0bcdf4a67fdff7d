/*
 * Holds one shop order, quote or invoice as sent by the server: identifiers, billing and shipping
 * details, money amounts, statuses, line items, status history and tracking data. build copies
 * each JSON key that is present into its field through the setters and leaves the current value
 * for absent keys, so the same object can be refreshed from a newer payload. The total getters
 * derive tax-inclusive and tax-exclusive sums from totalAmount, discount, shipping and tax on each
 * call, next to stored copies of the server's own totals. getDownloadInvoice is the one network
 * call, asking the shared KRClient to download a file for this order.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRInvoiceStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KROrderStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRStatus;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KROrder extends KRObject {

    private String orderID = null;
    private String userID = null;
    private String transactionID;
    private String organizationID = null;
    private String externalID = null;
    private String source = null;
    private String billingName = null;
    private String billingAddress = null;
    private String billingEmail = null;
    private String billingPhone = null;
    private String shippingName = null;
    private String shippingStreet = null;
    private String shippingAddress = null;
    private String shippingZip = null;
    private String shippingCity = null;
    private String shippingStateID = null;
    private String shippingCountryID = null;
    /**
     * These defaults apply when the payload omits culture, country or currency; the JSON key that
     * fills countryID is "country".
     */
    private String culture = "fr";
    private String countryID = "FR";
    /**
     * orderDate stays null until a "date" key is parsed, while the separate date field starts at
     * construction time and build never touches it.
     */
    private Date orderDate = null;
    private String currency = "EUR";
    /**
     * isInvoice and isPaid both read invoiceStatus, which starts as quote until the JSON says
     * otherwise.
     */
    private KRInvoiceStatus invoiceStatus = KRInvoiceStatus.quote;

    private KROrderStatus orderStatus = KROrderStatus.draft;
    /**
     * lastStatus uses the nested Status enum and is parsed by constant name.
     */
    private Status lastStatus = Status.draft;
    /**
     * Boxed flags set only from is_quote and is_paid. They are independent of invoiceStatus, so
     * getPaid and isPaid can return different answers.
     */
    private Boolean  isPaid = false;
    private Boolean  isQuote = false;
    private double amount = 0;
    private double usedBalance = 0;
    private double discount = 0;
    private double shipping = 0;
    /**
     * Tax is a percentage: 20 means 20 %, and the HT and tax getters divide by 1 + tax / 100.
     */
    private double tax = 20;
    /**
     * totalAmount feeds the derived getters. totalAmountHt and totalTax keep the server's figures
     * as parsed and are returned by getTotalAmountHt and getTotalTax, while getTotalAmountHT and
     * getTotalTaxAmount compute their own.
     */
    private double totalAmount = 0;
    private double totalAmountHt = 0;
    private double totalAmountTTC = 0;
    private double totalTax = 0;

    /**
     * The getters return these lists directly, and build clears and refills whichever list is
     * current. A list passed to setItems or setHistory is therefore emptied by the next build that
     * carries that key.
     */
    private ArrayList<KROrderItem> items = new ArrayList<KROrderItem>();
    private ArrayList<KRStatus> history = new ArrayList<KRStatus>();
    /**
     * Timestamps default to construction time, so an order built from JSON without created_at or
     * updated_at reports when the object was made.
     */
    private Date createdAt = new Date();
    private Date updatedAt = new Date();
    private Date date = new Date();

    /**
     * Tracking fields have package access, so other classes in this package can read and write
     * them directly as well as through the accessors.
     */
    String trackingNumber = null;
    String trackingMethod = null;
    String trackingURL = null;


    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------

    public KROrder() {

    }

    /**
     * Starts from the field defaults and overlays whatever keys the JSON carries.
     */
    public KROrder(JSONObject json) {
        build(json);
    }

    // ---------------------------------------------------------------------------------------------
    // Getters & Setters
    // ---------------------------------------------------------------------------------------------

    public double getUsedBalance() {
        return usedBalance;
    }

    public void setUsedBalance(double usedBalance) {
        this.usedBalance = usedBalance;
    }

    public String getCountryID() {
        return countryID;
    }

    public String getCulture() {
        return culture;
    }

    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getExternalID() {
        return externalID;
    }

    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public ArrayList<KROrderItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<KROrderItem> items) {
        this.items = items;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getShippingName() {
        return shippingName;
    }

    public void setShippingName(String shippingName) {
        this.shippingName = shippingName;
    }

    public String getShippingStreet() {
        return shippingStreet;
    }

    public void setShippingStreet(String shippingStreet) {
        this.shippingStreet = shippingStreet;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public Status getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(Status lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getShippingZip() {
        return shippingZip;
    }

    public void setShippingZip(String shippingZip) {
        this.shippingZip = shippingZip;
    }

    public String getShippingCity() {
        return shippingCity;
    }

    public void setShippingCity(String shippingCity) {
        this.shippingCity = shippingCity;
    }

    public String getShippingStateID() {
        return shippingStateID;
    }

    public void setShippingStateID(String shippingStateID) {
        this.shippingStateID = shippingStateID;
    }

    public String getShippingCountryID() {
        return shippingCountryID;
    }

    public void setShippingCountryID(String shippingCountryID) {
        this.shippingCountryID = shippingCountryID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public String getBillingName() {
        return billingName;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getBillingEmail() {
        return billingEmail;
    }

    public void setBillingEmail(String billingEmail) {
        this.billingEmail = billingEmail;
    }

    public String getBillingPhone() {
        return billingPhone;
    }

    public void setBillingPhone(String billingPhone) {
        this.billingPhone = billingPhone;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    public KRInvoiceStatus getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(KRInvoiceStatus invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public KROrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(KROrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTrackingMethod() {
        return trackingMethod;
    }

    public String getTrackingURL() {
        return trackingURL;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public void setTrackingMethod(String trackingMethod) {
        this.trackingMethod = trackingMethod;
    }

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    public void setTrackingURL(String trackingURL) {
        this.trackingURL = trackingURL;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * Gives the tax part of the tax-inclusive total as TTC minus TTC / (1 + tax / 100). With TTC
     * 120 and tax 20 this is 120 - 100 = 20.
     */
    public double getTotalTaxAmount() {
        return this.getTotalAmountTTC() - this.getTotalAmountTTC() / (1 + (this.tax / 100));
    }

    /**
     * Removes tax from the TTC total, for example 120 / 1.2 = 100. A tax of -100 makes the divisor
     * zero, and double division then yields Infinity or NaN rather than throwing.
     */
    public double getTotalAmountHT() {
        // Always Total amount TTC
        return this.getTotalAmountTTC() / (1 + (this.tax / 100));
    }

    /**
     * Computed each call as totalAmount - discount + shipping rather than read from the stored
     * totalAmountTTC: 110 - 10 + 20 = 120.
     */
    public double getTotalAmountTTC() {
        return this.getTotalAmount() - this.getDiscount() + this.getShipping();
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Compares the invoice status's numeric value against zero, not its name.
     */
    public boolean isInvoice() {
        return invoiceStatus.getValue() > 0;
    }

    /**
     * Derived from invoiceStatus alone; the is_paid flag from JSON is read through getPaid
     * instead.
     */
    public boolean isPaid() {
        return this.invoiceStatus == KRInvoiceStatus.paid;
    }

    public ArrayList<KRStatus> getHistory() {
        return history;
    }

    public void setHistory(ArrayList<KRStatus> history) {
        this.history = history;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public double getShipping() {
        return shipping;
    }

    public void setShipping(double shipping) {
        this.shipping = shipping;
    }

    public Boolean getPaid() {
        return isPaid;
    }

    public void setPaid(Boolean paid) {
        isPaid = paid;
    }

    public Boolean getQuote() {
        return isQuote;
    }

    public void setQuote(Boolean quote) {
        isQuote = quote;
    }

    public double getTotalAmountHt() {
        return totalAmountHt;
    }

    public void setTotalAmountHt(double totalAmountHt) {
        this.totalAmountHt = totalAmountHt;
    }

    public void build(JSONObject json) {

        // One catch covers every key in the order below. The first failing read, such as a
        // non-numeric amount or an unknown enum name, is logged and stops the parse. Fields
        // already set are kept and all later keys are skipped.
        try {

            if(json.has("order_id")){
                this.setOrderID(json.getString("order_id"));
            }

            if(json.has("id")){
                this.setId(json.getString("id"));
            }

            if(json.has("user_id")){
                this.setUserID(json.getString("user_id"));
            }

            if(json.has("transaction_id")){
                this.setTransactionID(json.getString("transaction_id"));
            }

            if(json.has("date")){
                // getLong throws on a non-numeric date and aborts the rest of the parse.
                // created_at and updated_at use optLong instead and fall back to 0, the epoch.
                this.setOrderDate(new Date(json.getLong("date")));
            }

            if(json.has("created_at")){
                this.setCreatedAt(new Date(json.optLong("created_at")));
            }

            if(json.has("updated_at")){
                this.setUpdatedAt(new Date(json.optLong("updated_at")));
            }

            if(json.has("amount")){
                this.setAmount(json.getDouble("amount"));
            }

            if(json.has("currency")){
                this.setCurrency(json.getString("currency"));
            }

            if(json.has("discount")){
                this.setDiscount(json.getDouble("discount"));
            }

            if(json.has("shipping")){
                this.setShipping(json.getDouble("shipping"));
            }

            if(json.has("tax")){
                this.setTax(json.getDouble("tax"));
            }

            if(json.has("used_balance")){
                this.setUsedBalance(json.getDouble("used_balance"));
            }
            if(json.has("total_tax")){
                // The server's totals are stored as received; total_amount is the only one the
                // derived getters use.
                this.setTotalTax(json.getDouble("total_tax"));
            }
            if(json.has("total_amount")){
                this.setTotalAmount(json.getDouble("total_amount"));
            }
            if(json.has("total_amount_ht")){
                this.setTotalAmountHt(json.getDouble("total_amount_ht"));
            }
            if(json.has("total_amount_ttc")){
                this.setTotalAmountTTC(json.getDouble("total_amount_ttc"));
            }
            if(json.has("order_status")){
                // Enum keys are matched by constant name with valueOf, so an unknown name throws
                // IllegalArgumentException into the outer catch.
                this.setOrderStatus(KROrderStatus.valueOf(json.getString("order_status")));
            }

            if(json.has("invoice_status")){
                this.setInvoiceStatus(KRInvoiceStatus.valueOf(json.getString("invoice_status")));
            }

            if(json.has("last_status")){
                // last_status carries the constant name, such as "shipped", not its numeric code
                // 2.
                this.setLastStatus(Status.valueOf(json.getString("last_status")));
            }

            if(json.has("shipping_name")){
                this.setShippingName(json.getString("shipping_name"));
            }

            if(json.has("shipping_street")){
                this.setShippingStreet(json.getString("shipping_street"));
            }

            if(json.has("shipping_address")){
                this.setShippingAddress(json.getString("shipping_address"));
            }

            if(json.has("shipping_city")){
                this.setShippingCity(json.getString("shipping_city"));
            }

            if(json.has("shipping_zip")){
                this.setShippingZip(json.getString("shipping_zip"));
            }

            if(json.has("shipping_stateID")){
                this.setShippingStateID(json.getString("shipping_stateID"));
            }

            if(json.has("shipping_countryID")){
                this.setShippingCountryID(json.getString("shipping_countryID"));
            }

            if(json.has("billing_name")){
                this.setBillingName(json.getString("billing_name"));
            }

            if(json.has("billing_email")){
                this.setBillingEmail(json.getString("billing_email"));
            }

            if(json.has("billing_address")){
                this.setBillingAddress(json.getString("billing_address"));
            }

            if(json.has("external_id")){
                this.setExternalID(json.getString("external_id"));
            }

            if(json.has("country")){
                this.setCountryID(json.getString("country"));
            }

            if(json.has("culture")){
                this.setCulture(json.getString("culture"));
            }
            if(json.has("tracking_number")){
                this.setTrackingNumber(json.getString("tracking_number"));
            }
            if(json.has("tracking_method")){
                this.setTrackingMethod(json.getString("tracking_method"));
            }
            if(json.has("tracking_url")){
                this.setTrackingURL(json.getString("tracking_url"));
            }
            if(json.has("is_quote")){
                // optBoolean returns false for a value it can't read as a boolean instead of
                // throwing, so these two keys never abort the parse.
                this.setQuote(json.optBoolean("is_quote", false));
            }
            if(json.has("is_paid")){
                this.setPaid(json.optBoolean("is_paid", false));
            }

            if(json.has("items")){
                // Clearing first makes the list match the payload. An entry that getJSONObject
                // can't read as an object, or whose KROrderItem construction throws JSONException,
                // is logged and skipped, so the list can be shorter than the array.
                this.items.clear();
                JSONArray jsonItems = json.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    try {
                        KROrderItem kItem = new KROrderItem(jsonItems.getJSONObject(i));
                        this.items.add(kItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(json.has("history")){
                this.history.clear();
                JSONArray jsonHistory = json.getJSONArray("history");
                for (int i = 0; i < jsonHistory.length(); i++) {
                    // An unknown status name escapes to the outer catch, leaving history with the
                    // entries before it; history is the last key read, so no other key is skipped.
                    this.history.add(KRStatus.valueOf(jsonHistory.getString(i)));
                }
            }



        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sends the id inherited from KRObject, not orderID, as the orderID parameter of
     * "user.download_order"; the outcome is delivered to aHandler.
     */
    public void getDownloadInvoice(KRApiHandler<KRFile> aHandler) {
        RequestParams params = new RequestParams();
        params.put("orderID", this.getId());
        KRClient.getInstance().downloadAPI("user.download_order", params, aHandler);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Numeric codes for order progress, from draft (-1) to offer (100). build matches by name, so
     * these numbers come into play only through getValue.
     */
    public enum Status {
        draft(-1),
        order_received(0),
        payment_received(1),
        shipped(2),
        order_refunded(3),
        order_failed(4),
        payment_pending(5),
        order_onhold(6),
        payment_denied(7),
        order_cancelled(8),
        quote_requested(9),
        quote_sent(10),
        quote_expired(11),
        quote_rejected(12),
        delivered(13),
        invoice_sent(14),
        receipt_sent(15),
        quote_accepted(16),
        sent_printer(17),
        printing(18),
        printed(19),
        open(20),
        invoice_requested(21),
        download_ready(22),
        offer(100);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Returns total_tax as stored, which can differ from the figure getTotalTaxAmount computes.
     */
    public double getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    /**
     * The value is stored only; getTotalAmountTTC recomputes its result without reading this
     * field.
     */
    public void setTotalAmountTTC(double totalAmountTTC) {
        this.totalAmountTTC = totalAmountTTC;
    }

}
