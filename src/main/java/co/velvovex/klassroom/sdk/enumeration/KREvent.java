/*
 * Enumerates event names, grouped by what they concern: app connection, posts, reactions and
 * comments, join requests, requests, klasses, chats, and user, offer and member changes. Several
 * actions appear twice, as a present form such as klass_join and a past form such as klass_joined.
 * The constants carry no other data or behaviour.
 */
package co.velvovex.klassroom.sdk.enumeration;

public enum KREvent
{
  app_connect,
  app_disconnect,

  post,
  post_update,
  post_delete,
  post_deleted,
  post_view,
  post_viewed,
  post_error,

  post_reaction,
  post_comment,
  comment_approve,
  comment_approved,
  comment_rejected,
  post_comment_deleted,
  counts_updated,

  join_request_sent,
  join_request_cancelled,
  join_request_received,
  join_request_accepted,
  join_request_rejected,
  join_request_processed,

  request,
  request_deleted,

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
  chat_edited,
  chat_deleted,
  chat_closed,
  chat_open,
  chat_message,
  chat_message_viewed,
  chat_message_deleted,
  chat_leave,
  chat_left,

  primeoffer_updated,
  user_updated,

  member_role_changed,
  member_removed
}
