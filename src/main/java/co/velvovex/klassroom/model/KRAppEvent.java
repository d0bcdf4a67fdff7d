/*
 * Enumeration of named app events, grouped by feature: purchases, klasswork tabs, timeline tabs,
 * menus and loads, comments, keyboard, chat, discover, image picking and klassbook. The constants
 * are lowercase with underscores and do not override toString, so name() and toString() both
 * return exactly these identifiers.
 */
package co.velvovex.klassroom.model;

public enum KRAppEvent {
    purchase_completed,
    purchase_error,
    close,

    klasswork_details_tab_instructions,
    klasswork_details_tab_student_work,

    timeline_tab_post,
    timeline_tab_klsswork,
    timeline_tab_request,

    timeline_menu_scheduled_posts,
    timeline_menu_pinned_posts,
    timeline_menu_favorite_posts,

    timeline_menu_scheduled_homework,
    timeline_menu_draft_homework,
    timeline_menu_subjects_homework,

    comment_cancel,
    comment_update,

    timeline_change_klass,

    timeline_change_menu,
    timeline_change_menu_request,
    timeline_change_menu_post,
    timeline_change_menu_klasswork,
    timeline_change_filter_menu,
    timeline_change_filter_subject,

    timeline_load_request,
    timeline_load_klasswork,
    timeline_load_post,

    keyboard_shown,
    keyboard_hidden,
    chat_options_shown,
    chat_options_hidden,
    chat_options_close,

    chat_session_opened,
    chat_going_be_created,

    chat_scroll_to_element,
    chats_loaded,

    chat_type_changed,

    discover_go_down_clicked,
    discover_lets_start_clicked,

    image_selected_gallery,
    image_edited_crop,

    klassbook_tab_select
}
