/*
 * Invoice states, each with a fixed integer code returned by getValue.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRInvoiceStatus {
    quote(0),
    pending(1),
    processing(2),
    paid(3),
    refunded(4),
    cancelled(5),
    failed(6),
    /**
     * Here ordinal() is 7 but getValue() is 100, so the two are not interchangeable.
     */
    offered(100);

    private int value;

    KRInvoiceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
