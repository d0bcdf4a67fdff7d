/*
 * Opens one day's roll call for a class. It reads the class ID, the day, a serialized attendance
 * record and optional filter and copy-source extras from the launching intent, then resolves the
 * class. The class comes from the client's cached map. When it is missing, the class list is
 * fetched and the lookup is repeated in the success callback, so initUI and updateUI run only
 * after that lookup. updateUI titles the header and, on phones, hosts the roll-call fragment.
 */
package co.velvovex.klassroom.activity.attendance;

import android.os.Bundle;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.attendance.KRRollCallFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAttendanceStudentFilter;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAttendance;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.Date;
import java.util.HashMap;

public class KRRollCallActivity extends BaseActivity implements KREventListener
{
    private static final int USER_ITEM_SIZE_DP = 94;

    private KRKlass klass;
    private Date day;
    private KRKlassAttendance attendance;
    private KRAttendanceStudentFilter filter = KRAttendanceStudentFilter.all;
    private KRKlassAttendance copyFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        showAsModalWindow =false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_activity);
        // initVariable can reach initUI synchronously when the class is cached, so the layout must
        // be set before it or findViewById would return null.
        initVariable();
    }

    public void initVariable()
    {
        final String strKlassID = getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        // A missing date extra falls back to the default 0, which gives the epoch.
        day = new Date(getIntent().getLongExtra("date",0));
        attendance = AppUtil.unserializeObject(getIntent().getStringExtra("attendance"),KRKlassAttendance.class);

        if(getIntent().hasExtra("filter"))
            filter = KRAttendanceStudentFilter.valueOf(getIntent().getStringExtra("filter"));

        if(getIntent().hasExtra("copyFrom"))
            copyFrom = AppUtil.unserializeObject(getIntent().getStringExtra("copyFrom"),KRKlassAttendance.class);

        // When the class is not cached, nothing is drawn until the fetch succeeds; the handler
        // overrides only onSuccess.
        if(klass == null)
        {
            final KRApiHandler handler = new KRApiHandler() {
                @Override
                public void onSuccess()
                {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            };

            KRClient.getInstance().getKlasses(handler);
        }
        else
        {
            this._initAfter();
        }
    }

    public void _initAfter()
    {
        initUI();
        updateUI();
    }

    public void initUI()
    {
        this.navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
    }

    public void updateUI()
    {
        // The subtitle is chosen from the attendance record's morning flag, so the attendance
        // extra has to deserialize to an object here.
        int subtitle = attendance.isMorning() ? R.string.morning_attendance : R.string.afternoon_attendance;
        navigationHeaderView.lblTitle.setText(DateUtil.convertFullDateToPrettyString(KRApplication.getContext(),day));
        navigationHeaderView.setSubTitle(getString(subtitle),false);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName,KRRollCallActivity.this);
            }
        });

        // The fragment is added here only on phones; on other screens this method adds none.
        if(ScreenConfig.isPhone(this))
        {
            // With no copy source the fragment gets the filter's name; with one it gets the copy
            // source instead and the filter is not passed. Either way it is tagged rollCall and
            // pushed on the back stack.
            if(copyFrom == null)
                getSupportFragmentManager().beginTransaction().add(R.id.beforAttendanceFragment, KRRollCallFragment.newInstance(klass.getId() ,navigationName,day,attendance, filter.name()), "rollCall").addToBackStack("r").commit();
            else
                getSupportFragmentManager().beginTransaction().add(R.id.beforAttendanceFragment, KRRollCallFragment.newInstance(klass.getId() ,navigationName,day,attendance, copyFrom), "rollCall").addToBackStack("r").commit();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data)
    {
        super.onKREvent(event, data);
    }
}
