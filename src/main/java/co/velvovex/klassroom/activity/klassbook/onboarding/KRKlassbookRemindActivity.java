/*
 * Onboarding screen that asks when to remind the user about Klassbook for one klass. Choosing an
 * option records a close_kb_discover user action for the klass id through KRClient, with a
 * duration value. The onboarding flow is dismissed only when that call succeeds. The remind button
 * opens a chooser, while the no-remind button records 0 at once. The header's back and close
 * buttons leave the screen without recording anything.
 */
package co.velvovex.klassroom.activity.klassbook.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRUserAction;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.NavigationContoller;

import java.util.ArrayList;

public class KRKlassbookRemindActivity extends BaseActivity {
    private Button btnRemind;
    private Button btnNoRemind;
    /**
     * Read from the "klassID" extra and sent as the second element of the action array. It is null
     * if the extra is missing.
     */
    private String klassID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_remind);
        initVariable();
    }

    private void initVariable() {
        klassID = getIntent().getStringExtra("klassID");
        // With no user, the views are never bound and no buttons respond.
        if (KRClient.getInstance().getUser() != null) {
            initAfter();
        }
    }

    private void initAfter() {
        initUI();
        updateUI();
    }

    private void updateUI() {
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Back pops under "kb_onboarding", while the close action below dismisses it.
                NavigationContoller.getInstance().pop("kb_onboarding",KRKlassbookRemindActivity.this);
            }


        });
        navigationHeaderView.lblTitle.setText(R.string.str_kb_onboarding_reminder);
        navigationHeaderView.setActionButtonImage(R.drawable.ic_close);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                NavigationContoller.getInstance().dismiss("kb_onboarding",KRKlassbookRemindActivity.this);
            }
        });

        // btnRemind opens the delay chooser. btnNoRemind records 0, the same value as the
        // chooser's Never option.
        btnRemind.setOnClickListener(view -> actionClose());

        btnNoRemind.setOnClickListener(view -> remind(0));
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        btnRemind = findViewById(R.id.btnRemind);
        btnNoRemind = findViewById(R.id.btnNoRemind);
    }

    /**
     * Sends the action name and klass id with the given duration. The screen closes only in
     * onSuccess, so it stays open if the call does not succeed.
     */
    private void remind(final int duration) {
        KRClient.getInstance().addAction(new String[]{KRUserAction.close_kb_discover.name(), klassID}, duration, new KRApiHandler() {
            @Override
            public void onSuccess() {
                NavigationContoller.getInstance().dismiss("kb_onboarding", KRKlassbookRemindActivity.this);
            }
        });
    }

    /**
     * Options are added in display order: 1, 7 and 30 for the tomorrow, next-week and next-month
     * labels, 0 for never, then cancel.
     */
    private void actionClose() {
        ArrayList<DialogOptionsItem> items = new ArrayList<>();
        items.add(new DialogOptionsItem(getString(R.string.tomorrow_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(1);
            }
        }));
        items.add(new DialogOptionsItem(getString(R.string.next_week_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(7);
            }
        }));
        items.add(new DialogOptionsItem(getString(R.string.next_month_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(30);
            }
        }));
        items.add(new DialogOptionsItem(getString(R.string.never_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(0);
            }
        }));

        // Cancel is tinted krRed and does nothing; tapping any adapter row still closes the
        // dialog.
        items.add(new DialogOptionsItem(getString(R.string.cancel_actionsheet_items), 0, R.color.krRed, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
            }
        }));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remind_me_actionsheet_items));
        // position indexes straight into items, so the dialog adapter must list the entries in the
        // same order. Entries without a listener are skipped.
        builder.setAdapter(new DialogOptionsAdaper(this, items), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                DialogOptionsItem entry = items.get(position);
                if (entry.clickListener != null) {
                    entry.clickListener.onClick();
                }
            }
        });

        builder.show();
    }
}
