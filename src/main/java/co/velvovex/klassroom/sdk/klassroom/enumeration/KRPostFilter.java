/*
 * Filters for listing posts by media, post kind, pin, favorite, signature, schedule, or upcoming
 * and past events and homework.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRPostFilter {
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
