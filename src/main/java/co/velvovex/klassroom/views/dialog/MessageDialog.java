package co.velvovex.klassroom.views.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;

/**
 * The app's alerts and yes/no choices. An alert needs a live activity: when the context leads to
 * none, or its activity is finishing, nothing is shown. A dialog with a button listener can only
 * be closed with its buttons, so the listener's outcome always follows.
 */
public class MessageDialog {

    /**
     * Error alert with the exception's message, or a generic one when it has none.
     */
    public static void showErrorAlert(Context context, KRException exception) {
        showErrorAlert(context, exception, null);
    }

    public static void showErrorAlert(Context context, KRException exception, DialogInterface.OnClickListener listener) {
        String message = exception != null ? exception.getLocalizedMessage() : null;
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.str_err_something_wrong);
        }
        showAlertMsg(context, context.getString(R.string.str_title_error), message, listener);
    }

    public static void showAlertMsg(Context context, String title, String message) {
        showAlertMsg(context, title, message, null);
    }

    /**
     * Alert with one OK button; the listener, when given, runs on OK.
     */
    public static void showAlertMsg(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.str_label_ok, listener);
        builder.setCancelable(listener == null);
        showDialog(builder);
    }

    /**
     * Yes/no question.
     */
    public static void showAlertMsg(Context context, String title, String message,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener) {
        showAlertMsg(context, title, message, R.string.str_label_yes, R.string.str_label_no, positiveListener, negativeListener);
    }

    /**
     * Choice between two buttons with the given texts.
     */
    public static void showAlertMsg(Context context, String title, String message,
                                    int positiveText, int negativeText,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        builder.setCancelable(false);
        showDialog(builder);
    }

    /**
     * Shows a dialog built by the caller, if its activity can still show one.
     */
    public static void showDialog(AlertDialog.Builder builder) {
        Activity activity = findActivity(builder.getContext());
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        builder.show();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
