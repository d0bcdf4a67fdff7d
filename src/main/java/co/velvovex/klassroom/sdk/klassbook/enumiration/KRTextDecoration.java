/*
 * Maps each text decoration to the Android Paint flag bit that draws it, so several can be OR-ed
 * together into a paint's flags.
 */
package co.velvovex.klassroom.sdk.klassbook.enumiration;

import android.graphics.Paint;

public enum KRTextDecoration {
  LINE_THROUGH(Paint.STRIKE_THRU_TEXT_FLAG),
  UNDERLINE(Paint.UNDERLINE_TEXT_FLAG),
  ;

  private final int flag;

  KRTextDecoration(int flag) {
    this.flag = flag;
  }

  public int getFlag() {
    return flag;
  }
}
