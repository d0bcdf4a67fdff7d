/*
 * Hosts the options screen for one chat. It finds the chat by the intent's chatID in KRClient's
 * cache, fetching the chat list first when it is missing. It then puts KRChatOptionsFragment into
 * the container and shows the member avatars in the header. Back pops the fragment back stack
 * before leaving the screen, activity results are forwarded to KRChatSessionFragment instances,
 * and chat deletion or leaving closes the screen.
 */
package co.velvovex.klassroom.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.chat.KRChatOptionsFragment;
import co.velvovex.klassroom.fragment.chat.KRChatSessionFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.avatar.KRChatMembersView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.HashMap;

public class KRChatOptionsActivity extends BaseActivity {
    //** views
    private FrameLayout flFragmentContainer;
    private KRChatMembersView imgMembers;

    //** variables
    private KRChat chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_options);

        // initUI runs first because _initAfter may run right away and needs the header and members
        // views.
        initUI();
        initVariable();
    }

    public KRChat getChat() {
        return chat;
    }


    public void initVariable() {
        String strChatID = getIntent().getStringExtra("chatID");
        chat = KRClient.getInstance().getChats().get(strChatID);

        // On a cache miss the chat list is fetched and the lookup is repeated in the callback, so
        // the fragment and avatars appear only after loading.
        if (chat == null) {
            KRClient.getInstance().getChats(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    chat = KRClient.getInstance().getChats().get(strChatID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        flFragmentContainer = (FrameLayout) findViewById(R.id.flFragmentContainer);
        imgMembers = findViewById(R.id.imgMembers);
    }

    public void updateUI() {
        // The title is left empty, so the members view fills the header.
        navigationHeaderView.lblTitle.setText("");

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRChatOptionsActivity.this.onBack();
            }
        });

        // replace leaves a single options fragment in the container even if updateUI runs again.
        getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, KRChatOptionsFragment.newInstance(chat, navigationName), "chatSessionOptions").commit();

        imgMembers.initWithChat(this.chat);
        imgMembers.setReadStatus(true);
        imgMembers.setVisibility(View.VISIBLE);
    }

    private void onBack() {
        // Fragments pushed onto the back stack are unwound one at a time before the screen itself
        // is popped from the navigation stack.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            NavigationContoller.getInstance().pop(navigationName, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach only KRChatSessionFragment instances; other fragments in the manager are
        // skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KRChatSessionFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);

        // Either event closes this screen with a slide-right exit; the chat in params isn't
        // compared with this one.
        if (event == KREvent.chat_deleted || event == KREvent.chat_leave) {
            NavigationContoller.getInstance().dismiss(navigationName, this, R.anim.slide_right_leave);
        }
    }
}
