/*
 * Lists post filter values, covering media, post kinds, favorites, pins and upcoming or past
 * events and homework.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KRPostFilter
{
  photo,
  video,
  event,
  all,
  favorite,
  document,
  pin,
  audio,
  scheduled,
  signed,
  event_upcoming,
  event_past,
  homework_upcoming,
  homework_past,
  homework,
  poll,
  checklist,
  location
}
