/*
 * Lists a student's yearly photos, newest year first, lets the user delete one per year, and
 * starts adding a new photo. The add button opens showTakePhotosDialog, which checks camera and
 * storage permissions and then offers camera or gallery. The camera choice starts
 * KRTakePhotoActivity. A gallery pick comes back through onActivityResult to
 * didSelectImagesFromGallery, which starts the cropper. The crop result goes through didEditPhoto,
 * which stores the bitmap under the key "childPhoto" in the shared bitmap manager and opens
 * KRConfirmPhotoActivity. reloadUI waits for layoutRoot to be bound, so setKlassStudent can be
 * called before the view exists.
 */
package co.velvovex.klassroom.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.takephoto.KRConfirmPhotoActivity;
import co.velvovex.klassroom.activity.takephoto.KRTakePhotoActivity;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.avatar.KRMemberView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KRStudentPhotoFragment extends Fragment {
    /**
     * Optional: its id is sent to the next screen only when it is set.
     */
    KRKlass klass;
    /**
     * Needed for the photo list and the camera flow; actionContinue reads its id without a null
     * check.
     */
    KRStudent student;

    /**
     * Also used as a marker that onViewCreated has run; reloadUI returns early while it is null.
     */
    LinearLayout layoutRoot;
    private LinearLayout emptyLayout;
    private TextView emptyTitle;
    private TextView emptySubTitle;
    private Button btnInvite;
    private LinearLayout membersLinearLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_student_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        layoutRoot = (LinearLayout) view.findViewById(R.id.layoutRoot);
        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLinearLayout);
        emptyTitle = (TextView) view.findViewById(R.id.txtEmptyTitle);
        emptySubTitle = (TextView) view.findViewById(R.id.txtEmptySubTitle);
        btnInvite = (Button) view.findViewById(R.id.btnAddMember);
        membersLinearLayout = (LinearLayout) view.findViewById(R.id.membersLinearLayout);

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTakePhotosDialog();
            }
        });

        // Draws any student that was set before the view existed.
        reloadUI();
    }

    public void reloadUI() {
        if (layoutRoot != null) {
            // Starts from an empty list with the empty message visible; the message is hidden as
            // soon as one photo row is added.
            membersLinearLayout.removeAllViews();
            emptyLayout.setVisibility(View.VISIBLE);
            if (student != null) {
                emptyTitle.setText(getContext().getString(R.string.take_in_photo, student.getFirstName()));
                emptySubTitle.setText(getContext().getString(R.string.we_dont_have, student.getFirstName()));
                btnInvite.setText(getString(R.string.take_child_photo));

                // Photos are keyed by year; the keys are copied into a list so they can be sorted.
                List<Integer> years = new ArrayList<>(student.getPhotos().keySet());
                // The comparator reverses the natural order, so years 2019, 2021 and 2020 are
                // shown as 2021, 2020, 2019.
                Collections.sort(years, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer year1, Integer year2) {
                        return year2.compareTo(year1);
                    }
                });
                // key is final so the delete callback created inside this loop removes the year of
                // its own row.
                for (final Integer key : years) {
                    KRMemberView memberLayout = new KRMemberView(getActivity());
                    memberLayout.initWithPhoto(student.getPhotos().get(key), key);
                    memberLayout.setOnOptionSelect(new KRMemberView.OnOptionSelect() {
                        @Override
                        public void select() {
                            // Deletion happens only after the user confirms in this dialog.
                            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name),getString(R.string.delete_picture_student),
                                    R.string.str_label_delete, R.string.cancel ,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ProgressDlg.showProcess(KRStudentPhotoFragment.this.getContext(), null);
                                            student.removeYearPhoto(key, new KRApiHandler() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    // The reply can arrive after the fragment is
                                                                    // detached, when getContext() would return null; it
                                                                    // is ignored then.
                                                                    if (!isAdded()) return;
                                                                    ProgressDlg.closeprocess(KRStudentPhotoFragment.this.getContext());
                                                                    // Rebuilds the rows from student.getPhotos() so the
                                                                    // list matches the model after the removal.
                                                                    reloadUI();
                                                                }

                                                                @Override
                                                                public void onError(KRException error) {
                                                                    if (!isAdded()) return;
                                                                    ProgressDlg.closeprocess(KRStudentPhotoFragment.this.getContext());
                                                                    MessageDialog.showErrorAlert(KRStudentPhotoFragment.this.getContext(), error);
                                                                }
                                                            });
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        // Cancel only closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                        }
                    });
                    // Shows a close icon on each row as its delete control.
                    memberLayout.imgSelect.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_close));
                    emptyLayout.setVisibility(View.GONE);
                    membersLinearLayout.addView(memberLayout);
                }
            }
        }
    }

    private void showTakePhotosDialog() {
        String cameraRuntimePermission = Manifest.permission.CAMERA;
        String readExtRuntimePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String writeExtRuntimePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The same three permissions are checked again in actionContinue before the camera screen
        // opens.
        String[] perms = {cameraRuntimePermission, readExtRuntimePermission, writeExtRuntimePermission};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            // The order of these items fixes the indices checked below: 0 is camera, 1 is gallery,
            // 2 is cancel.
            CharSequence[] items={getString(R.string.take_child_photo),getString(R.string.choose_from_your_library_actionsheet_items),getString(R.string.str_btn_cancel)};
            final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i==1) {
                        chooseFromGallery();
                    }
                    if (i == 0) {
                        actionContinue();
                    }
                    if (i==2) {
                        builder.setCancelable(true);
                    }
                }
            });
            AlertDialog dlg=builder.create();

            dlg.show();
        } else {
            // When any permission is missing, the dialog is not shown; a request goes out with the
            // camera and storage request code.
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    private void chooseFromGallery() {
        // The gallery picker is limited to one image.
        KRManageMediaUtil.chooseImagesFromGallery(getActivity(),1);
    }

    /**
     * Only the first non-null processed file is used; for files [null, f2] the cropper opens f2,
     * and a list with no file shows an import error.
     */
    public void didSelectImagesFromGallery(List<String> selected) {
        KRManageMediaUtil.didSelectImagesFromGallery(getActivity(),selected, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> listBitmap, List<File> listFile) {
                File exportFile=null;
                for (File file:listFile) {
                    if (file!=null) {
                        exportFile=file;
                        break;
                    }
                }
                // The crop screen shows guidelines and writes its output at JPEG quality 80.
                if (exportFile!=null)
                    CropImage.activity(Uri.fromFile(exportFile))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start(getActivity());
                else
                    MessageDialog.showErrorAlert(getActivity(),new KRException(getString(R.string.str_img_import_error)));
            }
        });
    }

    /**
     * The bitmap goes through the shared manager, and the intent carries only its key "childPhoto"
     * plus the ids.
     */
    public void didEditPhoto(Uri exportUri) {
        KRManageMediaUtil.didEditPhoto(getActivity(),exportUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap bitmap, File file) {
                KlassroomManager.getInstance().getBitmapManager().put("childPhoto",bitmap);
                Intent intent = new Intent(getActivity(), KRConfirmPhotoActivity.class);
                intent.putExtra("bitmapID", "childPhoto");
                intent.putExtra("navigation","photo");
                intent.putExtra("is_parent", true);
                if (klass != null)
                    intent.putExtra("klassID", klass.getId());
                if (student != null)
                    intent.putExtra("studentID", student.getId());
                startActivity(intent);
                // Slides the new screen in from the right, with no animation for the screen being
                // left.
                getActivity().overridePendingTransition(R.anim.slide_right_enter,R.anim.noanim);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-OK result stops here, including cancel; the cropper's error code is reported.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                MessageDialog.showErrorAlert(getActivity(),new KRException(getString(R.string.str_img_import_error)));
            return;
        }

        if (requestCode == Constants.kGALLERY_MULTIPLE) {
            // Matisse turns the result intent into the list of picked file paths.
            List<String> selected = Matisse.obtainPathResult(data);
            didSelectImagesFromGallery(selected);
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper's result holds the URI of the cropped image, which didEditPhoto passes
            // on.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                didEditPhoto(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }

    }

    /**
     * Starts the camera screen directly; it is reached from the dialog, so the permissions are
     * normally already granted.
     */
    private void actionContinue() {
        String cameraRuntimePermission = Manifest.permission.CAMERA;
        String readExtRuntimePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String writeExtRuntimePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        String[] perms = {cameraRuntimePermission, readExtRuntimePermission, writeExtRuntimePermission};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Intent intent = new Intent(getContext(), KRTakePhotoActivity.class);
            // This flow marks its origin with the extra "navigation_root", while didEditPhoto uses
            // "navigation".
            intent.putExtra("navigation_root", "photo");
            intent.putExtra("is_parent", true);
            if (klass != null)
                intent.putExtra("klassID", klass.getId());
            intent.putExtra("studentID", student.getId());
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            // Unlike showTakePhotosDialog, this request goes through the host activity rather than
            // the fragment.
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    /**
     * Both values are stored before the redraw; a null klass is allowed, but the camera flow needs
     * a non-null student.
     */
    public void setKlassStudent(KRKlass klass, KRStudent student) {
        this.klass = klass;
        this.student = student;
        this.reloadUI();
    }
}
