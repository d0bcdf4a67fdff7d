/*
 * Identifiers for class menu entries, with a lookup from a title string back to a constant.
 */
package co.velvovex.klassroom.model;

import java.util.Arrays;

public enum KRKlassMenu {

    last_komments_post,
    last_komments_klasswork,
    scheduled_posts,
    scheduled_homework,
    draft,
    subjects,
    pinned_posts,
    favorite,

    albums,
    lists,
    medias,
    documents,
    events,
    appointments,
    calendar,
    members,
    students,


    my_children,
    class_settings,
    btn_invite_parent,
    btn_invite_family,
    btn_contact_teacher,
    btn_class_img,
    btn_share_qr;


    /**
     * Compares the title case-insensitively with each constant's name, so "Albums" finds albums,
     * while a null or unknown title falls back to last_komments_post.
     */
    public static KRKlassMenu getKRPostMenuOption(String title) {
        for (KRKlassMenu postMenu : Arrays.asList(KRKlassMenu.values())) {
            if (postMenu.toString().equalsIgnoreCase(title))
                return postMenu;
        }
        return last_komments_post; //default return -> last_komments_post
    }
}
