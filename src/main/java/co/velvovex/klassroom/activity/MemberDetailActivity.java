/*
 * Shows one member of a klass, with name, description, role and avatar, and offers to change the
 * member's role, remove the member or open a direct chat. initVariable resolves the klass from the
 * intent, fetching the klass list when it is not cached. _initAfter then finds the member among
 * the klass's active members, binds the views and calls updateUI. updateUI decides which controls
 * appear from the owner and admin flags of the record that klass.getMember() returns. onKREvent
 * redraws the screen on a role change and closes it on a removal.
 */
package co.velvovex.klassroom.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.chat.KRChatBridgeActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberRole;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberDetailActivity extends BaseActivity implements View.OnClickListener, KREventListener {

    private Button btnMessage, btnKick;
    private CircleImageView imgProfile;
    private TextView txtPosition, txtRole, txtRoleTitle;
    private FrameLayout laySelect;
    private Spinner spnRole;
    ImageView imgPrime;

    private KRMember mMember;
    KRKlass klass;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);

        initVariable();
    }

    public void initVariable() {
        // The cached map is tried first; only on a miss is the whole klass list reloaded before
        // continuing.
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        String strMemberID = getIntent().getStringExtra("memberID");
        // The member is looked up among the active members of the klass as currently stored in the
        // client's map, by the resolved klass's id.
        KRKlass _klass = KRClient.getInstance().getKlasses().get(klass.getId());
        mMember = _klass.getActiveMembers().get(strMemberID);

        // initUI must run before updateUI, which reads every bound view.
        initUI();
        updateUI();
    }

    public void initUI() {
        // navigationHeaderView is not declared in this class, so it is the inherited field.
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        imgProfile = (CircleImageView) findViewById(R.id.img_memberdetail_avatar);
        txtRoleTitle = (TextView) findViewById(R.id.txtRoleTitle);
        txtPosition = (TextView) findViewById(R.id.txt_memberdetail_position);
        txtRole = (TextView) findViewById(R.id.txt_memberdetail_role);
        btnMessage = (Button) findViewById(R.id.btn_memberdetail_message);
        laySelect = (FrameLayout) findViewById(R.id.lay_memberdetail_member);
        spnRole = (Spinner) findViewById(R.id.spn_memberdetail_member);
        btnKick = (Button) findViewById(R.id.btn_memberdetail_kick);
        imgPrime = findViewById(R.id.imgPrime);

        btnMessage.setOnClickListener(this);
        btnKick.setOnClickListener(this);
    }

    /**
     * Runs at setup and again on every member_role_changed event, so it resets visibility and
     * re-registers the listeners and the spinner adapter each time.
     */
    public void updateUI() {
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        navigationHeaderView.lblTitle.setText(mMember.getUser().getName());

        txtPosition.setText(mMember.getDescription());
        txtRole.setText(mMember.getRoleString());
        // The owner and admin flags of this record decide every control below, and comparing it
        // with mMember at the end detects a member viewing their own page.
        KRMember user = mMember.getKlass().getMember();
        // Neither owner nor admin: no role selector and no remove button. An admin viewing the
        // owner also gets neither. Anyone else, for example an admin viewing another admin, gets
        // both.
        if (!user.isOwner() && !user.isAdmin()) {
            laySelect.setVisibility(View.GONE);
            btnKick.setVisibility(View.GONE);
        } else {
            if (user.isAdmin() && mMember.isOwner()) {
                btnKick.setVisibility(View.GONE);
                laySelect.setVisibility(View.GONE);
            } else {
                laySelect.setVisibility(View.VISIBLE);
                btnKick.setVisibility(View.VISIBLE);
            }
        }
        if (user.canChat(mMember)) {
            btnMessage.setVisibility(View.VISIBLE);
        } else {
            btnMessage.setVisibility(View.GONE);
        }
        // The role heading follows the selector, so it is hidden exactly when the selector is
        // hidden.
        txtRoleTitle.setVisibility(this.laySelect.getVisibility());

        // The role list stays empty when the selector is hidden. Otherwise every role is offered
        // except owner, which is offered only to an owner. An admin therefore sees all roles but
        // owner.
        final ArrayList<KRMemberRole> arrRole = new ArrayList<>();
        if (laySelect.getVisibility() == View.VISIBLE) {
            for (KRMemberRole enumRole : KRMemberRole.values()) {
                if (enumRole == KRMemberRole.owner) {
                    if (user.isOwner()) {
                        arrRole.add(enumRole);
                    }
                } else {
                    arrRole.add(enumRole);
                }
            }
        }
        if (mMember.isPrime()) {
            // The scaled width is truncated to int. For example, density 2.75 gives 2.75 * 8 =
            // 22 px.
            imgProfile.setBorderWidth((int) (AppUtil.getDensity() * 8));
            imgProfile.setBorderColor(ContextCompat.getColor(this, R.color.krOrange));
            this.imgPrime.setVisibility(View.VISIBLE);
        } else {
            imgProfile.setBorderColor(Color.TRANSPARENT);
            this.imgPrime.setVisibility(View.GONE);
        }
        ArrayAdapter<KRMemberRole> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, arrRole);
        spnRole.setAdapter(adapter);
        // Preselects the member's current role, so the spinner opens on the existing value.
        spnRole.setSelection(arrRole.indexOf(mMember.getRole()));
        spnRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                // Picking the role the member already has, such as the preselected one, does
                // nothing; any other pick asks for confirmation first.
                if (arrRole.get(position) != mMember.getRole()) {
                    MessageDialog.showAlertMsg(MemberDetailActivity.this
                            , getString(R.string.str_dialog_title_member_changerole)
                            , getString(R.string.str_dialog_content_member_changerole)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ProgressDlg.showProcess(MemberDetailActivity.this, getString(R.string.str_progress_member_changerole));
                                    // On success only the progress dialog closes; the labels
                                    // change when onKREvent receives member_role_changed and calls
                                    // updateUI.
                                    mMember.getKlass().changeRole(mMember, arrRole.get(position), new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            ProgressDlg.closeprocess(MemberDetailActivity.this);
                                        }

                                        @Override
                                        public void onError(KRException e) {
                                            ProgressDlg.closeprocess(MemberDetailActivity.this);
                                            MessageDialog.showAlertMsg(MemberDetailActivity.this, getString(R.string.str_title_error), e.getMessage());
                                        }
                                    });
                                }
                            }, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The thumbnail is cropped to fill the circle view, and img_profile is shown both while
        // loading and on error.
        Picasso.with(this)
                .load(mMember.getUser().getThumbImageUrl())
                .fit().centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit().centerCrop()
                .error(R.drawable.img_profile)
                .fit().centerCrop()
                .into(imgProfile);

        // This check runs last, so for the viewer's own record it overrides every visibility set
        // above and hides all actions.
        if (user == mMember) {
            btnMessage.setVisibility(View.GONE);
            btnKick.setVisibility(View.GONE);
            laySelect.setVisibility(View.GONE);
            txtRoleTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_memberdetail_message:
                sendMessage();
                break;
            case R.id.btn_memberdetail_kick:
                kickMember();
                break;
            default:
                break;
        }
    }

    public void sendMessage() {
        // Finds or creates the direct chat with this member, closes this screen, then opens the
        // chat bridge with the chat id and "chat" as the navigation root.
        KRChat chat = KRChat.findOrCreateIM(mMember);
        finish();
        Intent intent = new Intent(this, KRChatBridgeActivity.class);
        intent.putExtra("chatID", chat.getId());
        intent.putExtra("navigation_root", "chat");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
    }

    /**
     * Asks for confirmation before removing. While the request runs the remove button is disabled;
     * success closes the screen, and failure re-enables the button and shows the error.
     */
    public void kickMember() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.str_dialog_member_remove));
        builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                btnKick.setEnabled(false);
                mMember.getKlass().removeMember(mMember, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        btnKick.setEnabled(true);
                        finish();
                    }

                    @Override
                    public void onError(KRException e) {
                        btnKick.setEnabled(true);
                        MessageDialog.showErrorAlert(MemberDetailActivity.this, e);
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        MessageDialog.showDialog(builder);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> dictionary) {
        // The base class handles the event first. The dictionary is not read, so every role change
        // event redraws the screen and every removal event closes it, whichever member they
        // concern.
        super.onKREvent(event, dictionary);
        if (event == KREvent.member_role_changed) {
            updateUI();
        }
        if (event == KREvent.member_removed) {
            finish();
        }
    }
}
