/*
 * Lists the filters for requests; with no toString override each prints as its identifier, such as
 * appointment_past.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum  KRRequestFilter {
    all, question, unprocessed, unread, appointment, absence, care, lateness, appointment_past, appointment_upcoming, appointment_pending;
}
