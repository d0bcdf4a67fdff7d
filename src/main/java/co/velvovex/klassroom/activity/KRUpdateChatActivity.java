/*
 * Opens the member-selection fragment for an existing chat in a modal window. The chat is found in
 * the client cache by the chatID extra; if it is missing, the chat list is fetched once and the
 * screen closes if the chat is still not found. Both callbacks of the fragment, back and chat
 * updated, close the activity.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.fragment.chat.KRChatSelectMemberFragment;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;

public class KRUpdateChatActivity extends BaseActivity {

    private KRChatSelectMemberFragment mSelectFrag;
    private boolean memberMode = false;
    private KRChat chat = null;
    private String chatID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place when the base class's onCreate runs.
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_chat);

        initVariable();
    }

    public void initVariable() {
        mSelectFrag = new KRChatSelectMemberFragment();
        memberMode = getIntent().getBooleanExtra("memberMode", false);
        chatID = getIntent().getStringExtra("chatID");
        // The cache is tried first; the server is only asked when the chat is not there.
        chat = KRClient.getInstance().getChats().get(chatID);
        if (chat == null) {
            KRClient.getInstance().getChats(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    chat = KRClient.getInstance().getChats().get(chatID);
                    if (chat == null) {
                        finish();
                        return;
                    }
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        openMemberSelect();
    }

    public void openMemberSelect() {
        // The fragment gets the chat's class and the chat itself before it is placed in the
        // container.
        mSelectFrag.setKlass(chat.getKlass());
        mSelectFrag.setChat(chat);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.lay_createchat_container, mSelectFrag);
        ft.addToBackStack(null);
        ft.commit();

        // Both outcomes end the screen; the updated chat passed to onUpdateChat is not used here.
        mSelectFrag.setOnBackListener(new KRChatSelectMemberFragment.OnBackListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        mSelectFrag.setOnUpdateChatListener(new KRChatSelectMemberFragment.OnUpdateChatListener() {
            @Override
            public void onUpdateChat(KRChat _chat) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
