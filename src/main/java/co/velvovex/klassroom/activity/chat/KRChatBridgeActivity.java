/*
 * Passes a chat link on to the screen that fits the device and shows nothing itself. On a phone it
 * opens KRChatSessionActivity with chatID, messageID and the navigation name. Otherwise it
 * restarts HomeActivity with the same extras plus openChat true.
 */
package co.velvovex.klassroom.activity.chat;

import android.content.Intent;
import android.os.Bundle;

import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.util.ScreenConfig;

public class KRChatBridgeActivity extends BaseActivity {
    //** variables
    private String chatID;
    private String messageID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so the flag is already set when the base setup runs.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);

        chatID = getIntent().getStringExtra("chatID");
        messageID = getIntent().getStringExtra("messageID");

        Intent intent;
        if (ScreenConfig.isPhone(this)) {
            intent = new Intent(this, KRChatSessionActivity.class);
            intent.putExtra("chatID", chatID);
            intent.putExtra("messageID", messageID);
            intent.putExtra("navigation", navigationName);
            startActivity(intent);
        } else {
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra("chatID", chatID);
            intent.putExtra("messageID", messageID);
            // CLEAR_TOP finishes any activities above an existing HomeActivity in the task, so the
            // chat opens there instead of stacking.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("navigation", navigationName);
            intent.putExtra("openChat", true);
            startActivity(intent);
        }
    }

    public String getChatId() {
        return this.chatID;
    }
}
