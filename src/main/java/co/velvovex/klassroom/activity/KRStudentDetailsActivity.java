/*
 * Shows one student's details screen in one of two modes: parent mode uses a KRStudent from the
 * user's own students, and teacher mode uses a KRKlassStudent from a class's student list.
 * onCreate connects the client when no user is loaded, initVariable resolves the optional class,
 * and _initAfter resolves the student, fetching lists from the server when they are not cached;
 * the successful student paths end in initUI followed by updateUI. reloadInfo re-reads the student
 * and fetches its information, then refreshData hands it to the pager adapter and attaches the
 * adapter on the first load. txtStudentName marks that the views are bound, so onResume skips
 * reloading until then.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.attendance.KREditKlassStudentActivity;
import co.velvovex.klassroom.activity.student.KREditStudentActivity;
import co.velvovex.klassroom.adapter.KRStudentDetailsFragmentPagerAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.HashMap;

public class KRStudentDetailsActivity extends BaseActivity implements KREventListener {
    private KRKlass klass;
    private KRKlassStudent klassStudent;
    private KRStudent student;
    /**
     * Chooses the model for every step: true uses student and the edit-student screen, false uses
     * klassStudent, klass and the klass-student edit screen.
     */
    private boolean isParent = false;
    private CircleImageView imgStudentPhoto;
    private TextView txtStudentName;
    private TextView txtSave;
    private KRTopTabView tabView;
    private ViewPager2 viewPager;
    private KRStudentDetailsFragmentPagerAdapter studentDetailsPagerAdapter;

    /**
     * Last tab picked in tabView; refreshData reapplies it when the adapter is first attached, so
     * a tab tapped before the data arrives is kept.
     */
    int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_details);
        // The student and class caches are read through the user object, so without one the client
        // connects first and initialisation continues in the success callback.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    initVariable();
                }
            });
        } else {
            initVariable();
        }
    }

    public void initVariable() {
        // Missing extra means teacher mode.
        isParent = getIntent().getBooleanExtra("isParent", false);
        // The class is optional. If the id is given but the class is not cached yet, the class
        // list is fetched and the lookup repeated before going on. Whether klass ends up set
        // decides the tabs and the attendance year. The klass-student screen needs the class, so
        // it closes if the class is still missing.
        if(getIntent().hasExtra("klassID")) {
            String strKlassID = getIntent().getStringExtra("klassID");
            klass = KRClient.getInstance().getKlasses().get(strKlassID);
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);
                        if (klass == null && getIntent().hasExtra("klassStudentID")) {
                            finish();
                            return;
                        }
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else {
            _initAfter();
        }
    }

    /**
     * Resolves the student from one of two extras. studentID is looked up in the user's students,
     * and the list is loaded when it is not cached. klassStudentID is read straight from the
     * student list of the klass set by initVariable, with no server call. Each extra that is
     * present runs its own initUI and updateUI pass.
     */
    public void _initAfter() {
        if (getIntent().hasExtra("studentID")) {
            String strStudentId = getIntent().getStringExtra("studentID");
            student = KRClient.getInstance().getUser().getStudents().get(strStudentId);
            if (student == null) {
                KRClient.getInstance().getUser().loadStudents(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        // Looked up again because the first lookup failed only for lack of loaded
                        // students.
                        student = KRClient.getInstance().getUser().getStudents().get(strStudentId);
                        initUI();
                        updateUI();
                    }
                });
            } else {
                initUI();
                updateUI();
            }
        }

        if (getIntent().hasExtra("klassStudentID")) {
            String studentId = getIntent().getStringExtra("klassStudentID");
            klassStudent = klass.getListStudents().get(studentId);
            initUI();
            updateUI();
        }

    }

    /**
     * Binds the views and builds the pager adapter. The adapter is not attached to viewPager here:
     * refreshData attaches it after the first successful load, so the pages never open without
     * data.
     */
    public void initUI() {

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        imgStudentPhoto = findViewById(R.id.imgStudentPhoto);
        txtSave = findViewById(R.id.txtSave);
        tabView = findViewById(R.id.viewTab);
        txtStudentName = findViewById(R.id.txtStudentName);


        // The adapter gets klass, which may be null in parent mode, and isParent when it is built,
        // so later changes to either field do not reach it.
        studentDetailsPagerAdapter = new KRStudentDetailsFragmentPagerAdapter(this, klass, isParent);
        viewPager = findViewById(R.id.pager);

    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText("");
        navigationHeaderView.enableCloseButton();

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        // Opens the edit screen for the current mode; the edit screen slides up over this one, and
        // onResume reloads the details when it closes.
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Gson gson = new Gson();
                // Teacher mode needs both the class id and the klass-student id, while parent mode
                // sends only the student id; navigationName is passed on unchanged.
                if (!isParent) {

                    Intent intent = new Intent(KRStudentDetailsActivity.this, KREditKlassStudentActivity.class);
                    intent.putExtra("klassID", klass.getId());
                    intent.putExtra("studentID", klassStudent.getId());
                    intent.putExtra("navigation", navigationName);
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                } else {
                    Intent intent = new Intent(KRStudentDetailsActivity.this, KREditStudentActivity.class);
                    intent.putExtra("studentID", student.getId());
                    intent.putExtra("navigation", navigationName);
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }
        });

        // The labels and colours are matched by position. A parent without a class gets two tabs
        // (infos, photos), a parent with a class gets three (infos, attendance, photos), and
        // teacher mode gets three (infos, attendance, family).
        if (isParent) {
            if (klass == null) {
                tabView.setOptions(new String[]{getString(R.string.st_tab_infos), getString(R.string.st_tab_photos)},
                        new int[]{R.color.krPrimary, R.color.krTurquoise});
            } else {
                tabView.setOptions(new String[]{getString(R.string.st_tab_infos), getString(R.string.st_tab_attendance), getString(R.string.st_tab_photos)},
                        new int[]{R.color.krPrimary, R.color.krPurple, R.color.krTurquoise});
            }
        } else {
            tabView.setOptions(new String[]{getString(R.string.st_tab_infos), getString(R.string.st_tab_attendance), getString(R.string.st_tab_family)},
                    new int[]{R.color.krPrimary, R.color.krPurple, R.color.krTurquoise});

        }

        // A tap on a tab stores its index for refreshData and moves the pager with animation.
        tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                KRStudentDetailsActivity.this.index = index;
                viewPager.setCurrentItem(index, true);
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The tab bar follows a swipe only once scrolling settles, so it shows the page
                // the pager came to rest on rather than pages passed on the way.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    tabView.setSelectedIndex(viewPager.getCurrentItem());
                }
            }
        });

        // Initialisation that finished after onResume does the first load here.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            reloadInfo();
        }
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, so changes saved in the edit screens opened from txtSave show
        // on return. While initialisation still waits for the user or the class, updateUI loads
        // instead.
        super.onResume();
        if (txtStudentName != null) {
            reloadInfo();
        }
    }

    /**
     * Replaces the held model with the cached object of the same id, so edits saved elsewhere
     * show. It then sets the name and photo and fetches the full information behind a progress
     * dialog. Success and error both close the dialog, but only success calls refreshData, so on
     * error the pager keeps its previous data or stays without an adapter.
     */
    private void reloadInfo() {
        if (!isParent) {
            klassStudent = klass.getListStudents().get(this.klassStudent.getId());
            txtStudentName.setText(this.klassStudent.getFullName());
            if (!TextUtil.isNullOrEmpty(klassStudent.getThumbImageUrl())) {
                // The photo loads only when a thumbnail URL exists; otherwise imgStudentPhoto
                // keeps whatever it already shows.
                Picasso.with(this).load(klassStudent.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().error(R.drawable.img_profile).fit().centerCrop().into(imgStudentPhoto);
            }

            ProgressDlg.showProcess(this, null);
            klassStudent.getStudentInformation(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KRStudentDetailsActivity.this);
                    refreshData();
                }

                @Override
                public void onError(KRException exception) {
                    ProgressDlg.closeprocess(KRStudentDetailsActivity.this);
                }
            });


        } else {
            student = KRClient.getInstance().getUser().getStudents().get(this.student.getId());
            txtStudentName.setText(this.student.getFullName());
            if (!TextUtil.isNullOrEmpty(student.getThumbImageUrl())) {
                Picasso.with(this).load(student.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().error(R.drawable.img_profile).fit().centerCrop().into(imgStudentPhoto);
            }

            // With a class, the information is requested for that class and for the calendar year
            // in which the class started, taken from its start date rather than from today.
            if (klass != null) {
                ProgressDlg.showProcess(this, null);
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTime(klass.getStartDate());
                int year = mCalendar.get(Calendar.YEAR);

                student.getStudentInformation(klass.getId(), year, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRStudentDetailsActivity.this);
                        refreshData();
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(KRStudentDetailsActivity.this);
                    }
                });

            } else {
                // Without a class, a null class id and a year of 0 request the information without
                // tying it to a class.
                ProgressDlg.showProcess(this, null);
                student.getStudentInformation(null, 0, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRStudentDetailsActivity.this);
                        refreshData();
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(KRStudentDetailsActivity.this);
                    }
                });
            }
        }
    }

    /**
     * Pushes the current model into the adapter on every load. The adapter is attached and the
     * stored tab index selected only the first time; later reloads just update the adapter's data.
     */
    private void refreshData() {
        if (isParent) {
            studentDetailsPagerAdapter.setStudent(this.student);
        } else {
            studentDetailsPagerAdapter.setKlassStudent(klassStudent);
        }

        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(studentDetailsPagerAdapter);
            tabView.setSelectedIndex(index);
        }
    }

    /**
     * Every activity result is forwarded to the adapter once initUI has built it; results that
     * arrive before that are not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (studentDetailsPagerAdapter != null) {
            studentDetailsPagerAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    String filename;
    Bitmap savedImage;

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
    }


}
