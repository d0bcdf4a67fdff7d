/*
 * Lists the parameter keys a rule can carry, from counts to flags, each printing as its exact
 * declared identifier.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRRuleParameter {
     max_admins, max_teachers, max_documents, max_videos, max_video_duration, max_file_size, max_members, max_storage,
    max_videocall_members, max_videocall_duration, post_multiformat, poll_multichoice, klass_restore, klass_export_pdf, klass_list, klass_download_enabled, klass_download_media, klass_feed_history, chat_enabled, chat_members, chat_download_enable, chat_download_media, attendance_enabled,
    klassbook_digital_discount, klassbook_paper_discount, klassbook_page_discount, klasswork_student_work, kb_attendance_report,
    kb_chat, emoji_extra, richtext_editor, sms_price, comfort_parent, order_after_generate ;

    @Override
    public String toString() {
        // Returns the declared identifier, e.g. max_file_size, so toString and valueOf round-trip:
        // valueOf(p.toString()) gives back p for every value.
        return super.name();
    }
}
