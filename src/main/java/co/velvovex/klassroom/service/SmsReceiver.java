package co.velvovex.klassroom.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives incoming SMS (registered for "android.provider.Telephony.SMS_RECEIVED") and hands the
 * six-digit verification code it carries to the listener; null when the message holds no code.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface OnSmsReceivedListener {
        void onSmsReceived(String code);
    }

    private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)");

    private final OnSmsReceivedListener listener;

    public SmsReceiver(OnSmsReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        // A long message arrives in parts; they are joined before the code is looked for.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        Matcher matcher = CODE.matcher(body);
        if (listener != null) {
            listener.onSmsReceived(matcher.find() ? matcher.group(1) : null);
        }
    }
}
