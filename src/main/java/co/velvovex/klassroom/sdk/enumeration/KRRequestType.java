/*
 * Lists the request kinds and renders each as a localized label from string resources, fetched
 * through the Application held by KlassroomClient.
 */
package co.velvovex.klassroom.sdk.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;

public enum KRRequestType
{
  absence,
  lateness,
  care,
  appointment,
  question;

  @Override
  public String toString()
  {
    // Looked up on every call, so the enum keeps no reference to the Application between calls.
    Application context = KlassroomClient.getInstance().getApplication();
    switch (this)
    {
      case absence:
        return context.getString(R.string.kr_requesttype_absence);
      case lateness:
        return context.getString(R.string.kr_requesttype_lateness);
      case care:
        return context.getString(R.string.kr_requesttype_care);
      case appointment:
        return context.getString(R.string.kr_requesttype_appointment);
      case question:
        return context.getString(R.string.kr_requesttype_question);
    }
    return "";
  }
}
