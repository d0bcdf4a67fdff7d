/*
 * Decides how a new chat starts by counting the open klasses whose current member can chat with at
 * least one active member. With none, it shows an alert and finishes when the alert is dismissed.
 * With exactly one, it goes straight to member selection for that klass; with more, it shows the
 * klass picker fragment. Member selection finishes the activity on back or after a chat is
 * created. After creation, a phone opens the chat session and a tablet raises an app event
 * carrying the chat. Both fragments are created in initVariable, which must run before either open
 * method.
 */
package co.velvovex.klassroom.activity.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.chat.KRChatSelectKlassFragment;
import co.velvovex.klassroom.fragment.chat.KRChatSelectMemberFragment;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * @class KRCreateChatActivity
 * @brief       New chat screen: select a klass, then the members to chat with
 */

public class KRCreateChatActivity extends BaseActivity {

    private KRChatSelectKlassFragment mKlassFrag;
    private KRChatSelectMemberFragment mSelectFrag;

    private boolean memberMode = false;
    /**
     * Holds the last klass that qualified in the loop; it is used only when exactly one klass
     * qualified.
     */
    private KRKlass klass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_chat);
        initVariable();

        int nCount = 0;

        // Uses a raw Set and Iterator, so each key is cast to String and looked up again in the
        // klass map.
        Set selectedKlassKey = KRClient.getInstance().getKlasses().keySet();
        Iterator iterKlass = selectedKlassKey.iterator();

        while (iterKlass.hasNext()) {
            String strKey = (String)iterKlass.next();
            KRKlass krKlass = KRClient.getInstance().getKlasses().get(strKey);

            // Only klasses that are not closed and have more than one active member are checked
            // for chat partners.
            if (krKlass.isClosed() == false) {
                if (krKlass.getActiveMembers().size() > 1) {
                    if (krKlass.getActiveMembers().size() > 1) {

                        // The break stops after the first member the current member can chat with,
                        // so each klass adds at most one to nCount. For example, three open
                        // klasses where two have such a member gives nCount 2, which leads to the
                        // klass picker.
                        for (KRMember member : krKlass.getActiveMembers().values()) {
                            if (krKlass.getMember().canChat(member)) {
                                klass = krKlass;
                                nCount++;
                                break;
                            }
                        }
                    }
                }
            }

        }
        if (nCount == 0) {
            MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_dialog_content_nochat), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (nCount == 1){
            openMemberSelect();
        } else {
            openKlassSelect();
        }
    }

    /**
     * Init Variables
     * */

    public void initVariable() {

        mKlassFrag = new KRChatSelectKlassFragment();
        mSelectFrag = new KRChatSelectMemberFragment();
        memberMode = getIntent().getBooleanExtra("memberMode", false);
    }

    /**
     * open member select fragment if klass count is one
     * */
    public void openMemberSelect() {

        // The klass is set on the fragment before the transaction is committed.
        mSelectFrag.setKlass(klass);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.lay_createchat_container, mSelectFrag);
        ft.addToBackStack(null);
        ft.commit();
        // Listeners are attached after commit; commit is asynchronous, so they are in place before
        // the fragment can act.
        mSelectFrag.setOnBackListener(new KRChatSelectMemberFragment.OnBackListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        mSelectFrag.setOnCreateChatListener(new KRChatSelectMemberFragment.OnCreateChatListener() {
            @Override
            public void onCreateChat(KRChat chat) {
                // The activity finishes first, then starts the session from the same context with
                // a slide-in animation.
                finish();
                if (!ScreenConfig.isTablet(KRCreateChatActivity.this)) {

                    Intent intent = new Intent(KRCreateChatActivity.this, KRChatSessionActivity.class);
                    intent.putExtra("chatID", chat.getId());
                    intent.putExtra("navigation_root","chat");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                } else {
                    // On tablets no activity is started; the chat is passed under the key "chat"
                    // in the event map instead.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("chat", chat);
                    KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_going_be_created, map);

                }
            }
        });
    }

    /**
     * open klass select fragment if there are several klasses
     * */
    public void openKlassSelect() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.lay_createchat_container, mKlassFrag);
        // Checked before commit, so this sees the container's current fragment. The first picker
        // is therefore not added to the back stack, and back does not pop to an empty container.
        if (fragmentManager.findFragmentById(R.id.lay_createchat_container) != null) {
            ft.addToBackStack(null);
        }
        ft.commit();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base class; this screen handles no results itself.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
