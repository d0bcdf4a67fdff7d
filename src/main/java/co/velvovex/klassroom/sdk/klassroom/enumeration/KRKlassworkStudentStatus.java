/*
 * Per-student klasswork states, from none through sent, corrected and viewed.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRKlassworkStudentStatus {
    none,
    draft,
    done,
    sent,
    notdo,
    corrected,
    view_corrected,
    viewed
}
