/*
 * Marks a student klasswork entry as status, work or correction.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRKlassworkStudentType {
    status,
    work,
    correction
}
