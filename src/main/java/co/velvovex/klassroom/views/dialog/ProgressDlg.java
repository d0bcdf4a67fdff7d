/*
 * Keeps one progress dialog in a shared static field: each show method first closes the current
 * one, then builds, stores and shows a new non-cancelable dialog, either a spinner or a horizontal
 * bar.
 */
package co.velvovex.klassroom.views.dialog;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDlg extends Application {

  public static ProgressDialog pd;

  public static void showProcess(Context con, String msg) {
    try {
      // Closing first means a second call replaces a dialog that is still showing instead of
      // stacking a new one on top.
      closeprocess(con);
    } catch (Exception ex) {

    }

    pd = new ProgressDialog(con);
    if (msg != null) {
      pd.setMessage(msg);
    }
    pd.setCancelable(false);
    if (pd != null)
      pd.show();
  }

  public static void closeprocess(Context con) {
    try {
      // A dialog that is no longer showing stays in pd; the next show call overwrites it.
      if (pd != null && pd.isShowing()) {
        pd.dismiss();
        pd = null;
      }
    } catch (Exception e) {

    }
  }

  public static void showProgressProcess(Context con, String msg) {
    try {
      closeprocess(con);
    } catch (Exception ex) {

    }
    pd = new ProgressDialog(con);
    pd.setMessage(msg);
    pd.setCancelable(false);
    // A horizontal, determinate bar; setCancelable(false) keeps the back press from closing it.
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setIndeterminate(false);

    if (pd != null)
      pd.show();
  }
}
