/*
 * Runs the second class-creation step, where the user names the class and may attach a cover
 * picture. The class arrives and leaves as a serialized "klass" extra. The cover bitmap and its
 * KRFile travel separately, stored under "cover" in KlassroomManager's bitmap and file managers. A
 * picture can be taken with the camera or picked from the gallery. A gallery pick goes through
 * Matisse, then the cropper, then didEditPhoto, which sets savedImage and coverFile.
 * onActivityResult routes each returning request code to its handler. Camera, storage read and
 * storage write permissions are checked before the picture menu opens.
 */
package co.velvovex.klassroom.activity.createklass;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KRCreateKlassNameActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private TextView txtStep;
    private DoubleHintEditText edtFullName;
    private ImageView imgKlassPicture;
    private FrameLayout viewCover;
    private Button btnNext;
    KRKlass klass = new KRKlass();
    /**
     * Locally chosen or restored cover bitmap; null means no local cover, and goNext then clears
     * the shared "cover" entries.
     */
    Bitmap savedImage;
    String filename;
    /**
     * Holds the camera output target between takePhoto and the camera's result, and later the
     * cropped image's URI.
     */
    private Uri fileUri;
    /**
     * Path and name of the cropped image file, kept alongside savedImage so both are saved or
     * removed together.
     */
    private KRFile coverFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_klass_name);
        // initUI runs before initVariable here because initVariable may set a restored bitmap on
        // imgKlassPicture.
        initUI();
        initVariable();
        updateUI();
        checkValid();
    }

    public void initVariable() {
        if (getIntent().hasExtra("klass")) {
            klass = AppUtil.unserializeObject(getIntent().getStringExtra("klass"), KRKlass.class);
        }
        // Reloads a cover saved by an earlier visit, for example when the user comes back from the
        // settings step.
        if (KlassroomManager.getInstance().getBitmapManager().containsKey("cover")) {
            savedImage = KlassroomManager.getInstance().getBitmapManager().get("cover");
            coverFile = KlassroomManager.getInstance().getFileManager().get("cover");
            if (savedImage != null)
                imgKlassPicture.setImageBitmap(savedImage);
        }
    }

    private void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_class_create);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        txtStep = (TextView) findViewById(R.id.txt_step);
        edtFullName = (DoubleHintEditText) findViewById(R.id.edtFullName);
        imgKlassPicture = (ImageView) findViewById(R.id.imgKlassPicture);
        viewCover = (FrameLayout) findViewById(R.id.viewCover);
        btnNext = (Button) findViewById(R.id.btnNext);

        viewCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTakePhotosDialog();
            }
        });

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

        edtFullName.addTextChangedListener(textWatcher);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });
    }

    private void updateUI() {
        txtStep.setText(getString(R.string.str_step, 2, 4).toUpperCase());
        edtFullName.setText(klass.getName());
        // Falls back to the bundled classroom drawable both while loading and when the class has
        // no reachable thumbnail.
        Picasso.with(this)
                .load(klass.getCoverThumbUrl())
                .fit().centerCrop()
                .placeholder(R.drawable.classroom)
                .fit().centerCrop()
                .error(R.drawable.classroom)
                .fit().centerCrop()
                .into(imgKlassPicture);

        // Shows a locally chosen cover over the network thumbnail request.
        if (savedImage != null)
            imgKlassPicture.setImageBitmap(savedImage);
    }

    private void goNext() {
        // The bitmap is not put in the intent, so the shared managers carry it to later steps;
        // with no image, both entries are removed so no stale cover carries forward.
        if (savedImage != null) {
            KlassroomManager.getInstance().getBitmapManager().put("cover", savedImage);
            KlassroomManager.getInstance().getFileManager().put("cover", coverFile);
        } else {
            KlassroomManager.getInstance().getBitmapManager().remove("cover");
            KlassroomManager.getInstance().getFileManager().remove("cover");
        }
        // The name is trimmed, so "  Math 101 " is stored as "Math 101".
        klass.setName(edtFullName.getText().toString().trim());
        Intent intent = new Intent(this, KRCreateKlassSettingsActivity.class);
        intent.putExtra("klass", AppUtil.serializeObject(klass));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }


    public void checkValid() {
        if (edtFullName.getText().toString().trim().isEmpty()) {
            btnNext.setEnabled(false);
            btnNext.setTextColor(Color.GRAY);
        } else {
            btnNext.setEnabled(true);
            btnNext.setTextColor(Color.WHITE);
        }
    }

    private void goBack() {
        // Recreates the key screen with the serialized class, because that screen finished itself
        // when moving here.
        Intent intent = new Intent(this, KRCreateKlassInfoActivity.class);
        intent.putExtra("klass", AppUtil.serializeObject(klass));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    private void showTakePhotosDialog() {
       
        // All three permissions must already be held. If any is missing, the request runs, and a
        // grant reopens this method through onPermissionsGranted.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            CharSequence[] items = {getString(R.string.str_label_gallery), getString(R.string.str_label_camera), getString(R.string.str_label_remove_picture), getString(R.string.str_label_cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Item indexes follow the items array: 0 gallery, 1 camera, 2 remove, 3
                    // cancel.
                    if (i == 0) {
                        chooseFromGallery();
                    }
                    if (i == 1) {
                        takePhoto();
                    }
                    if (i == 2) {
                        removePhoto();
                    }
                    if (i == 3) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }

    }

    /**
     * Clears both the local fields and the shared "cover" entries at once, so the removal holds
     * even if the user leaves without pressing Next.
     */
    private void removePhoto() {
        savedImage = null;
        coverFile = null;
        filename = null;
        imgKlassPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.classroom));
        KlassroomManager.getInstance().getBitmapManager().remove("cover");
        KlassroomManager.getInstance().getFileManager().remove("cover");
    }

    private void chooseFromGallery() {
        // The result comes back in onActivityResult under the kGALLERY_MULTIPLE case, which reads
        // paths through Matisse.
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name comes from the current millisecond timestamp and is passed to
        // getFinalUriForName to build the capture target.
        filename = "IMG-" + new Date().getTime();
        fileUri = KRFileManageUtil.getFinalUriForName(this, filename, "image/jpeg", "jpg", false);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The camera writes to fileUri rather than returning data, so fileUri must still hold this
        // value when the result arrives.
        startActivityForResult(intent, Constants.kCAMERA);
    }

    public void didFinishTakingPicture() {
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    public void didSelectImagesFromGallery(List<String> files) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, files, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> imageBitmaps, List<File> imageFiles) {
                File fileToCrop = null;
                // Crops only the first non-null file; for [null, fileB, fileC] fileB is used and
                // the rest are ignored.
                for (File file : imageFiles) {
                    if (file != null) {
                        fileToCrop = file;
                        break;
                    }
                }
                if (fileToCrop != null) {
                    // Crop output returns through onActivityResult with
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE and then reaches didEditPhoto.
                    CropImage.activity(Uri.fromFile(fileToCrop))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start(KRCreateKlassNameActivity.this);
                } else {
                    MessageDialog.showErrorAlert(KRCreateKlassNameActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    public void didEditPhoto(Uri fileUri) {
        // Replaces the camera target URI with the cropped image's URI.
        this.fileUri = fileUri;
        KRManageMediaUtil.didEditPhoto(this, fileUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap imageBitmap, File imageFile) {

                savedImage = imageBitmap;
                filename = null;
                // A fresh KRFile is built for each edit, so a previous cover's file data is not
                // reused.
                coverFile = new KRFile();
                coverFile.setPath(imageFile.getPath());
                coverFile.setFileName(imageFile.getName());
                imgKlassPicture.setImageBitmap(savedImage);
                // Re-run after picking a picture, although the Next button's state depends only on
                // the name.
                checkValid();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are dropped, except a crop error, which is let through so
        // an alert can be shown. For example, a cancelled crop returns RESULT_CANCELED and ends
        // here.
        if (resultCode != RESULT_OK && !(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
                && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)) {
            return;
        }
        switch (requestCode) {
            case Constants.kCAMERA:
                didFinishTakingPicture();
                break;
            case Constants.kGALLERY_MULTIPLE:
                List<String> files = Matisse.obtainPathResult(data);
                didSelectImagesFromGallery(files);
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    didEditPhoto(resultUri);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_img_import_error)));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // calls on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == Constants.kPERMISSION_CAMERA_STORAGE) {
            showTakePhotosDialog();
        }
    }


    /**
     * When permission is denied the menu stays closed; tapping the cover again asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }
}
