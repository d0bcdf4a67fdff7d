/*
 * Lists the kinds of member, each with a localized label and a default role. toString reads its
 * label from string resources through the KlassroomClient Application, and getDefaultRole maps the
 * type to a KRMemberRole.
 */
package co.velvovex.klassroom.sdk.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;

public enum KRMemberType
{
  student,
  parentrelative,
  teacher,
  administration,
  other;

  @Override
  public String toString()
  {
    Application context = KlassroomClient.getInstance().getApplication();
    switch (this)
    {
      case student:
        return context.getString(R.string.kr_membertype_student);
      case parentrelative:
        return context.getString(R.string.kr_membertype_parentrelative);
      case teacher:
        return context.getString(R.string.kr_membertype_teacher);
      case administration:
        return context.getString(R.string.kr_membertype_admin);
      case other:
        return context.getString(R.string.kr_membertype_other);
    }
    return "";
  }

  /**
   * Students and parent relatives default to member, teachers and administration to admin, and
   * other to ghost; the return after the switch also gives ghost.
   */
  public KRMemberRole getDefaultRole()
  {
    switch (this)
    {
      case student:
        return KRMemberRole.member;
      case parentrelative:
        return KRMemberRole.member;
      case teacher:
        return KRMemberRole.admin;
      case administration:
        return KRMemberRole.admin;
      case other:
        return KRMemberRole.ghost;
    }
    return KRMemberRole.ghost;
  }
}
