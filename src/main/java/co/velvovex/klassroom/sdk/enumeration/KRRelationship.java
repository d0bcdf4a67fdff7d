/*
 * Lists how a person relates to a student. Each value is shown as a localized label read from
 * string resources through the KlassroomClient Application.
 */
package co.velvovex.klassroom.sdk.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;

public enum KRRelationship
{
  self,
  father,
  mother,
  brother,
  sister,
  grandmother,
  grandfather,
  cousinm,
  cousinf,
  stepmother,
  stepfather,
  guardian;

  @Override
  public String toString()
  {
    // The Application is fetched before the switch, so even self, which needs no resource,
    // performs the lookup.
    Application context = KlassroomClient.getInstance().getApplication();
    switch (this)
    {
      // self has no resource label and renders as an empty string, the same result as the return
      // after the switch.
      case self:
        return "";
      case father:
        return context.getString(R.string.kr_studentrelationship_father);
      case mother:
        return context.getString(R.string.kr_studentrelationship_mother);
      case brother:
        return context.getString(R.string.kr_studentrelationship_brother);
      case sister:
        return context.getString(R.string.kr_studentrelationship_sister);
      case grandmother:
        return context.getString(R.string.kr_studentrelationship_grandmother);
      case grandfather:
        return context.getString(R.string.kr_studentrelationship_grandfather);
      case cousinm:
        return context.getString(R.string.kr_studentrelationship_cousinm);
      case cousinf:
        return context.getString(R.string.kr_studentrelationship_cousinf);
      case stepmother:
        return context.getString(R.string.kr_studentrelationship_stepmother);
      case stepfather:
        return context.getString(R.string.kr_studentrelationship_stepfather);
      case guardian:
        return context.getString(R.string.kr_studentrelationship_guardian);
    }
    return "";
  }
}
