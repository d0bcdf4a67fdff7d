/*
 * Collects the subject, description and scheduled time for a new conference in a class, then opens
 * the member list screen with them as extras. The class comes from the client's cache, or from a
 * fetch of all classes when it is missing, before the views are set up. The Next action stays
 * hidden until the subject is non-empty. It is refused when the user is connected to an active
 * call and the chosen time is not in the future.
 */
package co.velvovex.klassroom.activity.conference;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallMemberStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.date_picker.KRFloatLabeledDatePicker;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledTextArea;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class KRConferenceDetailsActivity extends BaseActivity implements KREventListener {
    private KRKlass klass;
    private KRFloatLabeledTextArea edtDescription;
    private KRFloatLabeledEditText edtSubject;
    private KRFloatLabeledDatePicker edtScheduledAt;

    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Defaults to the moment the activity is created and is replaced by each date picked. It is
     * sent as epoch milliseconds in the scheduledAt extra.
     */
    private Date scheduledAtDate = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_conference_info);

        initVariable();
    }

    public void initVariable() {
        // Final so the fetch callback can use it to look the class up again after the klasses are
        // loaded.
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

    public void _initAfter() {
        initUI();
    }

    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        edtDescription = findViewById(R.id.edtDescription);
        edtSubject = findViewById(R.id.edtSubject);
        edtScheduledAt = findViewById(R.id.edtScheduledAt);

        updateUI();
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.lbl_conf_details);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(() -> onBack());

        if (NavigationContoller.getInstance().isRoot(navigationName, this))
            navigationHeaderView.enableCloseButton();

        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                // Starting a conference now while connected to another call is refused, but a
                // future time is allowed. The alert's button opens the date picker so that a later
                // time can be chosen.
                if (KRClient.getInstance().getCurrentActiveCall() != null &&
                        KRClient.getInstance().getCurrentActiveCall()
                                .getMemberStatus() == KRCallMemberStatus.connected &&
                        scheduledAtDate.getTime() <= new Date().getTime()) {
                    MessageDialog.showAlertMsg(
                            KRConferenceDetailsActivity.this,
                            getString(R.string.app_name),
                            getString(R.string.str_dialog_title_cant__create_call),
                            (dialogInterface, i) -> edtScheduledAt.performClick());
                    return;
                }

                Intent intent = new Intent(KRConferenceDetailsActivity.this,
                        KRConferenceMemberListActivity.class);
                // The member list screen receives the class id, both texts, the time in
                // milliseconds and the navigation name.
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("subject", edtSubject.getText().toString());
                intent.putExtra("description", edtDescription.getText().toString());
                intent.putExtra("scheduledAt", scheduledAtDate.getTime());
                intent.putExtra("navigation", navigationName);
                startActivity(intent);
            }
        });
        navigationHeaderView.setActionText(R.string.str_label_next);
        // Hidden until checkValid sees a non-empty subject.
        navigationHeaderView.setActionButtonVisible(View.GONE);

        // One second below the current time, so the default date, taken when the activity was
        // created, can still fall at or above the minimum.
        edtScheduledAt.setMinimumDate(new Date(new Date().getTime() - 1000));
        edtScheduledAt.setOnDateSelectedListener((Date date) -> scheduledAtDate = date);
        edtScheduledAt.setRoundingMinutes(15);
        edtScheduledAt.setDate(scheduledAtDate);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkValid();
            }
        };
        // Only the subject is watched, so the description may stay empty.
        edtSubject.addTextChangedListener(textWatcher);
    }

    private void onBack() {
        // Back goes through the navigation controller under navigationName rather than a plain
        // finish.
        NavigationContoller.getInstance().pop(navigationName, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void checkValid() {
        // Example: a subject of only spaces is not empty, so the action still shows.
        if (!edtSubject.getText().toString().isEmpty())
            navigationHeaderView.setActionButtonVisible(View.VISIBLE);
        else
            navigationHeaderView.setActionButtonVisible(View.GONE);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> dict) {
        super.onKREvent(event, dict);
    }
}
