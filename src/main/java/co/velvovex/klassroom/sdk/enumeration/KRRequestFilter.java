/*
 * Lists request filter values, by request kind, processing state and past or upcoming
 * appointments.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KRRequestFilter
{
  all,
  question,
  unprocessed,
  appointment,
  absence,
  care,
  lateness,
  appointment_past,
  appointment_upcoming
}
