/*
 * Shows a captured photo of a student, held in the shared bitmap manager under `"childPhoto"`, and
 * lets the user retake it or save it. The class is optional: it is resolved from the intent id,
 * fetched if not cached, or left null. Without a class, the student comes from the current user.
 * Saving is two asynchronous steps: first the image is written to a file through `KRFileUtil`,
 * then, in that callback, it is set as the student's year photo. The `"childPhoto"` entry is
 * removed on back, on retake and after a successful save, but kept after an error so that Save can
 * be tried again.
 */
package co.velvovex.klassroom.activity.takephoto;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.KRFileUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class KRConfirmPhotoActivity extends BaseActivity {

    TextView txtTakeNewPhoto;
    TextView btnSave;
    CircleImageView imgProfilePicture;
    TextView txtNavAvailabiltySubtitle;
    KRKlass klass;
    KRStudent student;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_photo);
        initVariable();
    }

    public void initVariable() {

        // Without a class id, `klass` stays null and later steps fall back to the user's students,
        // a generic album name and the current year.
        if (getIntent().hasExtra("klassID")) {
            String klassId = getIntent().getStringExtra("klassID");
            klass = KRClient.getInstance().getKlasses().get(klassId);

            if (klass == null) {
                // Building the UI waits for this fetch, because `_initAfter` is reached only in
                // `onSuccess`.
                KRClient.getInstance().getKlasses(new KRApiHandler() {

                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(klassId);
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

    public void _initAfter() {
        String studentId = getIntent().getStringExtra("studentID");

        // The student is looked up in the class when one was resolved, otherwise among the
        // signed-in user's students.
        if (studentId != null) {
            if (klass != null) {
                student = klass.getStudents().get(studentId);
            } else {
                student = KRClient.getInstance().getUser().getStudents().get(studentId);
            }
        }

        initUI();
        updateUI();
    }

    /**
     * Only finds views; the title, listeners and content are applied in `updateUI`.
     */
    public void initUI() {

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        txtTakeNewPhoto = (TextView) findViewById(R.id.txtTakeNewPhoto);
        btnSave = (TextView) findViewById(R.id.btnSave);
        imgProfilePicture = (CircleImageView) findViewById(R.id.imgProfilePicture);
        txtNavAvailabiltySubtitle = (TextView) findViewById(R.id.txtNavAvailabiltySubtitle);

    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.confirm_photo);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Drops the pending photo before leaving, so no stale bitmap stays in the shared
                // manager.
                KlassroomManager.getInstance().getBitmapManager().remove("childPhoto");
                NavigationContoller.getInstance().pop(navigationName, KRConfirmPhotoActivity.this);
            }
        });

        txtNavAvailabiltySubtitle.setText(student.getFullName());

        Bitmap photo = KlassroomManager.getInstance().getBitmapManager().get("childPhoto");
        imgProfilePicture.setImageBitmap(photo);

        // Retake behaves exactly like back: it discards the photo and pops to the previous screen.
        txtTakeNewPhoto.setOnClickListener(view -> {
            KlassroomManager.getInstance().getBitmapManager().remove("childPhoto");
            NavigationContoller.getInstance().pop(navigationName, KRConfirmPhotoActivity.this);
        });

        btnSave.setOnClickListener(view -> savePhotoAlbum());

    }

    private void savePhotoAlbum() {

        Bitmap photo = KlassroomManager.getInstance().getBitmapManager().get("childPhoto");
        // The progress dialog stays open across both asynchronous steps and is closed only by the
        // error handler here or by either callback in `savePhoto`.
        ProgressDlg.showProcess(this, getString(R.string.saving_picture));

        // A random UUID file name makes every save a new file; the album is named after the class,
        // or `"class"` when there is none.
        KRFileUtil.saveImage(this, photo, UUID.randomUUID().toString()+".jpg",klass != null ? klass.getName(): "class", new KRApiHandler() {@Override
        public void onSuccess() {
            // The upload starts only after the file write succeeds, so a failed write never
            // reaches the student update.
            savePhoto();
        }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRConfirmPhotoActivity.this);
                MessageDialog.showErrorAlert(KRConfirmPhotoActivity.this,e);
            }
        });
    }

    private void savePhoto() {

        Bitmap photo = KlassroomManager.getInstance().getBitmapManager().get("childPhoto");

        Calendar calendar = Calendar.getInstance();
        if (klass != null) {
            calendar.setTime(klass.getStartDate());
        } else {
            calendar.setTime(new Date());
        }
        // The school year is the calendar year of the class start, so a class starting late in one
        // year and running into the next is filed under its starting year; without a class, the
        // current year is used.
        int schoolYear = calendar.get(Calendar.YEAR);

        student.setYearPhoto(photo, schoolYear, new KRApiHandler() {

            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRConfirmPhotoActivity.this);
                Toast.makeText(KRConfirmPhotoActivity.this, getString(R.string.original_picture_saved), Toast.LENGTH_SHORT).show();
                KlassroomManager.getInstance().getBitmapManager().remove("childPhoto");
                // Fires `klass_edited` so other listeners can refresh, then uses `dismiss` rather
                // than the `pop` that back and retake use.
                KRClient.getInstance().triggerEvent(KREvent.klass_edited);
                NavigationContoller.getInstance().dismiss(navigationName,KRConfirmPhotoActivity.this);
            }

            @Override
            public void onError(KRException exception) {
                // The bitmap is left in the manager here, so the user can press Save again without
                // retaking.
                ProgressDlg.closeprocess(KRConfirmPhotoActivity.this);
                MessageDialog.showErrorAlert(KRConfirmPhotoActivity.this,exception);
            }
        });

    }

}
