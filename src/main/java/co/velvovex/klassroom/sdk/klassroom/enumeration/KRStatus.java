/*
 * Lists order states, each carrying a fixed integer code that getValue returns.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRStatus {
    /**
     * Codes differ from ordinals: draft has ordinal 0 but code -1, and offer jumps to 100 after
     * printed at 19.
     */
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
    offer(100);

    /**
     * Set once by the constructor and never changed afterwards, since no setter exists.
     */
    private int value = 0;

    private KRStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
