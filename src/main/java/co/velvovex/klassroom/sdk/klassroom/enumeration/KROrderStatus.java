/*
 * Order states with integer codes, where getValue() is always ordinal() minus one; for example,
 * shipped has ordinal 2 and value 1.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KROrderStatus {
    draft(-1),
    received(0),
    shipped(1),
    delivered(2),
    cancelled(3);

    private int value;

    KROrderStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
