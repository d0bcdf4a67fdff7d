/*
 * Starts a new chat by first checking which klasses allow one. A klass counts when it is open, has
 * more than one active member, and the current user's member can chat with at least one of those
 * members. With none, an alert closes the activity. With exactly one, member selection opens
 * directly for that klass. With more, klass selection opens instead. When the member fragment
 * reports a created chat, this activity finishes and opens the chat session for it.
 */
package co.velvovex.klassroom.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.fragment.KRChatSelectKlassFragment;
import co.velvovex.klassroom.fragment.KRChatSelectMemberFragment;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRKlass;
import co.velvovex.klassroom.sdk.model.KRMember;
import co.velvovex.klassroom.views.MessageDialog;

public class KRCreateChatActivity extends BaseActivity {
    /**
     * Read from the intent, defaulting to false when the extra is absent.
     */
    private boolean memberMode = false;
    /**
     * The last chatable klass found by the scan in onCreate; openMemberSelect relies on it when
     * exactly one klass qualifies.
     */
    private KRKlass klass = null;
    private KRChatSelectKlassFragment mKlassFrag;
    private KRChatSelectMemberFragment mSelectFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_chat);
        initVariable();

        // Each qualifying klass adds one, because the inner loop breaks at its first chatable
        // member. For example, with one closed klass, one with a single active member and one
        // where canChat holds for some member, the count is 1 and klass is set to the third.
        int chatableCount = 0;
        for (KRKlass k : KlassroomClient.getInstance().getKlasses().values()) {
            if (k.isClosed() || k.getActiveMembers().size() <= 1 || k.getActiveMembers().size() <= 1) {
                continue;
            }

            for (KRMember m : k.getActiveMembers().values()) {
                if (k.getMember().canChat(m)) {
                    klass = k;
                    chatableCount++;
                    break;
                }
            }
        }

        if (chatableCount == 0) {
            MessageDialog.showAlertMsg(this, "Klassroom", getString(R.string.str_dialog_content_nochat), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }else if (chatableCount == 1){
            openMemberSelect();
        }else{
            openKlassSelect();
        }

    }

    public void initVariable() {
        // Both fragments are created up front, so either branch below can show its own instance.
        mKlassFrag = new KRChatSelectKlassFragment();
        mSelectFrag = new KRChatSelectMemberFragment();
        memberMode = getIntent().getBooleanExtra("memberMode", false);
    }

    public void openMemberSelect() {
        // The klass is set before the transaction so the fragment has it when it is attached.
        mSelectFrag.setKlass(klass);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.lay_createchat_container, mSelectFrag);
        transaction.addToBackStack(null);
        transaction.commit();

        // The listeners are set right after commit. A commit only schedules the transaction, so
        // they are in place before the fragment becomes active.
        mSelectFrag.setOnBackListener(new KRChatSelectMemberFragment.OnBackListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        mSelectFrag.setOnCreateChatListener(new KRChatSelectMemberFragment.OnCreateChatListener() {
            @Override
            public void onCreateChat(KRChat chat) {
                // Finishes before starting the session, so going back from the chat does not
                // return to this selection flow.
                finish();
                Intent intent = new Intent(KRCreateChatActivity.this, KRChatSessionActivity.class);
                intent.putExtra("chatID", chat.getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Shows klass selection in the same container; no listeners are wired to this fragment here.
     */
    public void openKlassSelect() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.lay_createchat_container, mKlassFrag);
        transaction.addToBackStack(null);
        transaction.commit();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
