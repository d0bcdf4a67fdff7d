/*
 * Lists the member roles and renders each as a localized label from string resources, using the
 * Application obtained from KlassroomClient.getInstance().
 */
package co.velvovex.klassroom.sdk.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;

public enum KRMemberRole
{
  owner,
  admin,
  moderator,
  member,
  ghost,
  disabled;

  @Override
  public String toString()
  {
    // The Application is looked up on each call rather than kept in the enum, so the enum holds no
    // reference to it.
    Application context = KlassroomClient.getInstance().getApplication();
    switch (this) {
      case owner:
        return context.getString(R.string.kr_memberrole_owner);
      case admin:
        return context.getString(R.string.kr_memberrole_admin);
      case moderator:
        return context.getString(R.string.kr_memberrole_moderator);
      case member:
        return context.getString(R.string.kr_memberrole_member);
      case ghost:
        return context.getString(R.string.kr_memberrole_ghost);
      case disabled:
        return context.getString(R.string.kr_memberrole_disabled);
    }
    return "";
  }
}
