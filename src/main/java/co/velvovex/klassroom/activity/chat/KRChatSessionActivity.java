/*
 * Shows one chat conversation. After the chat is found in KRClient's cache or fetched, it sets the
 * header title and adds an options button when the chat isn't new. It also places
 * KRChatSessionFragment with the chat id, an optional messageID and the navigation name. A swipe
 * from the left runs the same back logic as the header button. Events keep the title in step with
 * edits, and chat_recreated swaps in the received chat when the current one is missing or new.
 */
package co.velvovex.klassroom.activity.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.chat.KRChatSessionFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.avatar.KRChatMembersView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.HashMap;

public class KRChatSessionActivity extends BaseActivity {
    //** views
    private FrameLayout flFragmentContainer;
    private KRChatMembersView imgMembers;

    //** variables
    private KRChat chat;
    private String messageID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_session);

        // Attached after setContentView so Slidr wraps the inflated layout.
        initSwipeToExit();

        initUI();
        initVariable();
    }

    private void initSwipeToExit() {
        // The swipe comes from the left and can start anywhere, not just at the edge, because edge
        // is false. The scrim fades from 0.6 black to clear, and a fling above 2400 velocity also
        // closes.
        SlidrConfig config = new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.6f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .edge(false)
                .listener(new SlidrListener() {
                    @Override
                    public boolean onSlideClosed() {
                        onBack();
                        // Returning true makes this code handle the close, so leaving goes through
                        // onBack and the navigation controller.
                        return true;
                    }

                    // Required by SlidrListener; no action is needed for these slide states.
                    @Override
                    public void onSlideOpened() {

                    }

                    @Override
                    public void onSlideStateChanged(int state) {

                    }

                    @Override
                    public void onSlideChange(float value) {

                    }

                })
                .build();

        Slidr.attach(this, config);
    }

    public KRChat getChat() {
        return chat;
    }

    public void initVariable() {
        String strChatID = getIntent().getStringExtra("chatID");
        // messageID may be null when absent; it is passed as-is to the session fragment.
        messageID = getIntent().getStringExtra("messageID");
        chat = KRClient.getInstance().getChats().get(strChatID);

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

        // Without a chat no session fragment is added, leaving only the header.
        if (chat != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentContainer, KRChatSessionFragment.newInstance(chat.getId(), messageID, navigationName), "chatSession").commit();
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        flFragmentContainer = (FrameLayout) findViewById(R.id.flFragmentContainer);
        imgMembers = findViewById(R.id.imgMembers);
    }

    public void updateUI() {
        if (chat != null)
            navigationHeaderView.lblTitle.setText(chat.getName());

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRChatSessionActivity.this.onBack();
            }
        });

        // A new chat gets no options button. The button appears once chat_recreated swaps in a
        // chat that isn't new and updateUI runs again.
        if (chat != null && !chat.isNew()) {
            navigationHeaderView.setActionButtonImage(R.drawable.ic_options_new);

            navigationHeaderView.setActionListener(() -> {
                // The options screen is given the same navigation name, so it joins this screen's
                // navigation stack.
                Intent intent = new Intent(this, KRChatOptionsActivity.class);
                intent.putExtra("chatID", chat.getId());
                intent.putExtra("navigation", navigationName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            });
        }
    }

    public void onBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();

            // After popping a pushed fragment, the header goes back to the chat name with the
            // members view hidden.
            imgMembers.setVisibility(View.GONE);
            navigationHeaderView.lblTitle.setText(chat.getName());
        } else {
            // With no back stack left, the whole navigation is dismissed with a slide-right exit.
            NavigationContoller.getInstance().dismiss(navigationName, this, R.anim.slide_right_leave);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);

        if (event == KREvent.chat_edited) {
            KRChat chat = (KRChat)params.get("chat");
            // Ids are compared ignoring case, and a null header is skipped.
            if (chat != null && this.chat != null && chat.getId().equalsIgnoreCase(this.chat.getId())) {
                if (navigationHeaderView != null)
                    navigationHeaderView.lblTitle.setText(chat.getName());
            }
        }

        if (event == KREvent.chat_recreated) {
            KRChat chat = (KRChat)params.get("chat");
            if (chat != null) {
                // Only a missing or new chat is replaced; the session fragment already in the
                // container is not replaced here.
                if (this.chat == null || this.chat.isNew()) {
                    this.chat = chat;
                    updateUI();
                }
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to each KRChatSessionFragment, the fragment type this screen places in
        // its container.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KRChatSessionFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
