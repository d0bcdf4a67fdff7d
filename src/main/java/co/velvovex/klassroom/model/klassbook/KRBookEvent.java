/*
 * Constant-only list of book editor event kinds: element edits and content changes, page additions
 * and deletions, history steps, student list updates and layout selection.
 */
package co.velvovex.klassroom.model.klassbook;

public enum KRBookEvent {

    element_need_save_image,
    element_edit_start,
    element_edit_end,
    element_rebind_editing,
    element_image_changed,
    element_deleted,
    page_deleted,
    page_added,
    element_content_deleted,
    element_text_size_changed,
    element_text_changed,
    element_new_text_from_activity,
    element_media_swap,
    history_forward,
    history_back,
    history_change,
    student_list_updated,
    open_select_layouts,

}
