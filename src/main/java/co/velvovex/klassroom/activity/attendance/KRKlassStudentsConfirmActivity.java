/*
 * Shows a confirmation screen for one class, with its name, owners and student count, and opens
 * the attendance screen once the user completes the slide control. The class is looked up by the
 * "klassID" intent extra in the client's cached classes. If it is not cached, the class list is
 * fetched first, and the screen pops itself when the class still cannot be found. Views are bound
 * only after a class is in hand, so initUI and updateUI can assume klass is non-null.
 */
package co.velvovex.klassroom.activity.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;

import com.ncorti.slidetoact.SlideToActView;

import java.util.HashMap;

public class KRKlassStudentsConfirmActivity extends BaseActivity implements KREventListener {

    private TextView txtTile, txtSubTitle, txtStudentsCount, txtStudentsCountTitle, txtConfirmDescription;
    private SlideToActView slideToConfirm;

    private KRKlass klass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_students_confirm);
        initVariable();
    }

    public void initVariable() {

        // KRManageStudentsActivity supplies this id when it opens this screen.
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        // On a cache miss, refresh the class list and retry the lookup inside the callback;
        // nothing is bound until then.
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        // The class is still unknown after refreshing, so this screen leaves its
                        // navigation stack instead of rendering.
                        NavigationContoller.getInstance().pop(navigationName, KRKlassStudentsConfirmActivity.this);
                        return;
                    }
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * initUI must run before updateUI, because updateUI dereferences every view that initUI finds.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }


    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        txtTile = findViewById(R.id.txtTile);
        txtSubTitle = findViewById(R.id.txtSubTitle);
        txtStudentsCount = findViewById(R.id.txtStudentsCount);
        txtStudentsCountTitle = findViewById(R.id.txtStudentsCountTitle);
        txtConfirmDescription = findViewById(R.id.txtConfirmDescription);
        slideToConfirm = findViewById(R.id.slideToConfirm);
    }

    public void updateUI() {

        navigationHeaderView.lblTitle.setText(R.string.students);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRKlassStudentsConfirmActivity.this);
            }
        });


        // setup data
        txtTile.setText(klass.getName());
        // Owner names are joined with ", ", so owners "Ann" and "Bo" fill the label's placeholder
        // with "Ann, Bo".
        txtSubTitle.setText(getString(R.string.str_label_classowner, TextUtils.join(", ", klass.getOwnersName())));
        // The count is the size of the class's student collection; for example, 24 students
        // display as "24".
        txtStudentsCount.setText(String.valueOf(klass.getListStudents().size()));

        // SlideAction transition
        slideToConfirm.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView v) {
                // The current navigation stack is dismissed first, then attendance starts with
                // "attendance" as its navigation root.
                NavigationContoller.getInstance().dismiss(navigationName, KRKlassStudentsConfirmActivity.this);

                Intent intent = new Intent(KRKlassStudentsConfirmActivity.this, KRAttendanceActivity.class);
                intent.putExtra("klassID", klass.getId());
                intent.putExtra("navigation_root", "attendance");
                KRKlassStudentsConfirmActivity.this.startActivity(intent);
                // The new screen slides up while the outgoing one stays still.
                KRKlassStudentsConfirmActivity.this.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent type, HashMap<String, Object> data) {
        super.onKREvent(type, data);
    }
}
