/*
 * Receives the result of the letter-generation request started from the menu's share dialog. On
 * success or error it first closes the progress dialog shown on the holder's activity, then shows
 * an alert with either a fixed success message or the error's own message.
 */
package co.velvovex.klassroom.viewholder;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

class GenerateLetterHandler extends KRApiHandler {
    final KRKlassMenuViewHolder holder;

    GenerateLetterHandler(KRKlassMenuViewHolder holder){
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        ProgressDlg.closeprocess(holder.activity);
        MessageDialog.showAlertMsg(holder.activity, holder.activity.getString(R.string.app_name), holder.activity.getString(R.string.str_dialog_response_getletter_class));
    }

    @Override
    public void onError(KRException error) {
        ProgressDlg.closeprocess(holder.activity);
        MessageDialog.showAlertMsg(holder.activity, holder.activity.getString(R.string.str_title_error), error.getMessage());
    }
}
