/*
 * Holds the two gender values and shows each as a localized label, read from string resources
 * through the Application held by KlassroomClient.
 */
package co.velvovex.klassroom.sdk.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;

public enum KRGender
{
  m,
  f;

  @Override
  public String toString()
  {
    Application context = KlassroomClient.getInstance().getApplication();
    switch (this)
    {
      case m:
        return context.getString(R.string.kr_gender_m);
      case f:
        return context.getString(R.string.kr_gender_f);
    }
    return "";
  }
}
