/*
 * Names the event types of the SDK, grouped by subject: app connection, klasswork, posts and
 * comments, join requests and requests, klasses, chats, calls and account changes, and klassbooks.
 * Enum.valueOf matches constant names exactly and is case-sensitive, so renaming a constant stops
 * it matching the text it used to match. Adding a constant anywhere but the end shifts the ordinal
 * of every constant after it.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KREvent {
    custom,
    app_connect,
    app_disconnect,

    klasswork,
    klasswork_viewed,
    klasswork_deleted,
    klasswork_update,
    klasswork_comment,
    klasswork_comment_deleted,

    post,
    post_update,
    post_delete,
    post_deleted,
    post_view,
    post_viewed,
    post_error,
    post_reaction,
    post_comment,
    post_comment_deleted,
    comment_approve,
    comment_approved,
    comment_rejected,
    counts_updated,

    join_request_sent,
    join_request_cancelled,
    join_request_received,
    join_request_accepted,
    join_request_rejected,
    join_request_processed,
    request,
    request_deleted,
    request_viewed,

    klass_join,
    klass_joined,
    klass_leave,
    klass_left,
    klass_edited,
    klass_created,
    klass_deleted,
    klass_closed,
    klass_open,

    chat_created,
    chat_recreated,
    chat_edited,
    chat_deleted,
    chat_closed,
    chat_open,
    chat_message,
    chat_message_viewed,
    chat_message_deleted,
    chat_leave,
    chat_left,

    call_member_joined,
    call_member_disconnected,
    call,
    call_started,
    call_ended,
    primeoffer_updated,
    user_updated,
    member_role_changed,
    member_removed,
    availability_update,
    subscription,

    klassbook,
    klassbook_created,
    klassbook_updated,
    klassbook_removed,
    klassbook_restored,
    klassbook_eliminated,
    klassbook_duplicated,
    klassbook_purchased,

    /**
     * Events for klassbook sharing, content, delivery addresses, progress and attachments follow
     * the core klassbook lifecycle constants above.
     */
    klassbook_shared,
    klassbook_sharing_created,
    klassbook_sharing_updated,
    klassbook_sharing_removed,
    klassbook_sharing_restored,
    klassbook_sharing_eliminated,
    klassbook_content_updated,
    klassbook_delivery_address_deleted,
    klassbook_delivery_address_added,
    klassbook_delivery_address_updated,
    klassbook_progress,

    klassbook_attachment_created,
    klassbook_attachment_deleted,

    klass_list_edited,
    klass_list_deleted
}
