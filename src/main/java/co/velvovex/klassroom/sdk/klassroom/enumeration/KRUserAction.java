/*
 * Lists named user actions; with no toString override each prints as its identifier, e.g.
 * skip_survey.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRUserAction {
     close_attendance,close_klasspic,close_childpic,skip_survey, close_kb_preorder, skip_kb_onboarding, close_kb_discover, kb_parent_off, kb_teacher_off
}
