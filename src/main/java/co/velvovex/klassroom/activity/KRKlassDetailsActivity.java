/*
 * Shows and edits one class, looked up by the "klassID" intent extra. A header shows its name, "@"
 * key and cover, and a three-tab pager holds an info fragment that performs the save. The class
 * comes from the client's cached map, and the list is fetched once when it is missing; only then
 * are views bound and detailed information requested, and the pager adapter is attached after that
 * request succeeds. Cover edits pass through shared fields: a camera or gallery image is cropped,
 * didEditPhoto stores the crop's Uri and bitmap, and removePhoto clears them and sets
 * removePicture. The Save button hands these fields to the info fragment, which reports back
 * through the ClassSaveListener callbacks.
 */
package co.velvovex.klassroom.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KlassDetailsFragmentPagerAdapter;
import co.velvovex.klassroom.fragment.KlassInfoFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Passes itself to saveKlass as the ClassSaveListener, so the info fragment calls
 * onClassCoverChanged or onClassCoverRemoved here after a save.
 */
public class KRKlassDetailsActivity extends BaseActivity implements KREventListener, EasyPermissions.PermissionCallbacks
        , KlassInfoFragment.ClassSaveListener {
    /**
     * These request codes and CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE share one switch in
     * onActivityResult, so each value must differ from the others.
     */
    private static final int CAPTURE_PHOTO_TAKEN = 1112;
    private static final int SELECT_POST_PHOTOS = 1116;
    private static final int TAKE_PHOTOS_PERMS = 1202;

    private TextView txtSave;
    private KRTopTabView tabView;
    private CircleImageView imgKlassPhoto;
    private TextView txtKlassName, txtKlassKey;
    /**
     * Set only by removePhoto. While it is true, Save ignores fileUri and refreshData does not
     * reload the server cover over the placeholder. didEditPhoto and onClassCoverRemoved reset it
     * to false.
     */
    boolean removePicture = false;
    int index = 0;

    /**
     * fileUri is the cropped image chosen in didEditPhoto. cameraUri is the output target given to
     * the camera app, kept so the capture can be processed when the result returns.
     */
    private Uri fileUri;
    private Uri cameraUri;
    String filename;

    private ViewPager viewPager;
    private KlassDetailsFragmentPagerAdapter klassDetailsPagerAdapter;
    private KRKlass klass;
    /**
     * Cropped cover bitmap passed to saveKlass. removePhoto and onClassCoverChanged clear it.
     */
    Bitmap savedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_details);
        initVariable();
    }

    /**
     * If the id is not cached, the list is fetched and the lookup retried in onSuccess. If it
     * still misses, klass stays null, reloadInfo skips loading and the pager never gets an
     * adapter. Only onSuccess is overridden, so UI setup waits for that callback.
     */
    public void initVariable() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (this.klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);

                    _initAfter();
                }
            });
        } else {
            this._initAfter();
        }
    }

    public void _initAfter() {
        // initUI must run first, because updateUI dereferences every view and the adapter that
        // initUI assigns.
        this.initUI();
        this.updateUI();
    }

    public void initUI() {
        this.navigationHeaderView = findViewById(R.id.navigationHeaderView);
        this.imgKlassPhoto = findViewById(R.id.imgKlassPhoto);
        this.txtSave = findViewById(R.id.txtSave);
        this.tabView = findViewById(R.id.viewTab);
        this.txtKlassName = findViewById(R.id.txtKlassName);
        this.txtKlassKey = findViewById(R.id.txtKlassKey);
        // The adapter is built here but not attached; refreshData attaches it after the class
        // information loads.
        this.klassDetailsPagerAdapter = new KlassDetailsFragmentPagerAdapter(getSupportFragmentManager(), this.klass);
        this.viewPager = findViewById(R.id.pager);
    }

    public void updateUI() {
        this.navigationHeaderView.lblTitle.setText("");
        this.navigationHeaderView.enableCloseButton();
        this.navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        // With three pages, a limit of 3 keeps every fragment alive once created, so
        // getInfoFragment on Save reaches the fragment holding the edits.
        this.viewPager.setOffscreenPageLimit(3);
        this.imgKlassPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTakePhotosDialog();
            }
        });
        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new file path is sent only when no removal is pending and a crop exists. For
                // example, crop then remove: removePhoto nulls fileUri and sets the flag, so
                // saveKlass gets a null path and removePicture true.
                File file = null;
                if (!removePicture) {
                    if (fileUri != null) {
                        file = KRFileManageUtil.getFinalFileFromUri(KRKlassDetailsActivity.this, fileUri);
                    }
                }
                klassDetailsPagerAdapter.getInfoFragment().saveKlass(savedImage, file != null ? file.getPath() : null, removePicture, KRKlassDetailsActivity.this);
            }
        });

        // The tab index goes straight to setCurrentItem, so the order of these labels and colours
        // must match the adapter's page order.
        this.tabView.setOptions(new String[]{getString(R.string.st_tab_infos),
                getString(R.string.st_tab_stats), getString(R.string.st_tab_photos)}, new int[]{R.color.krPrimary,
                R.color.krPurple, R.color.krTurquoise});
        this.tabView.setListener(new KRTopTabView.OnSelectListener() {
            @Override
            public void onSelectIndex(int index) {
                KRKlassDetailsActivity.this.index = index;
                viewPager.setCurrentItem(index, true);
            }
        });

        // The Save button is visible only while the adapter reports the edits as valid.
        this.klassDetailsPagerAdapter.onValidationChanged = valid -> {
            if (valid) {
                this.txtSave.setVisibility(View.VISIBLE);
            } else {
                this.txtSave.setVisibility(View.GONE);
            }
        };

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // The header is synced only when a scroll settles, not on every frame. After a tab
                // tap, this reselects the same index.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    tabView.setSelectedIndex(viewPager.getCurrentItem());
                }
            }
        });

        reloadInfo();
    }

    /**
     * Shows the cached name, key and cover at once, then keeps a progress dialog up while the full
     * information loads. On success, refreshData redraws and attaches the adapter. On error, only
     * the dialog closes and the pager stays without an adapter.
     */
    private void reloadInfo() {
        if (this.klass != null) {
            txtKlassName.setText(this.klass.getName());
            txtKlassKey.setText("@" + this.klass.getKey());
            if (this.klass.getCoverThumbUrl() != null) {
                // Loads the thumbnail cropped to fill the view and shows img_profile while loading
                // or on failure.
                Picasso.with(this).load(this.klass.getCoverThumbUrl()).fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit().centerCrop()
                        .error(R.drawable.img_profile)
                        .fit().centerCrop().into(this.imgKlassPhoto);
            }

            ProgressDlg.showProcess(this, null);
            this.klass.getKlassInformation(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KRKlassDetailsActivity.this);
                    refreshData();
                }

                @Override
                public void onError(KRException error) {
                    ProgressDlg.closeprocess(KRKlassDetailsActivity.this);
                }
            });
        }
    }

    /**
     * Also runs on klass_edited events. The cover is not reloaded while a removal is pending, so
     * the placeholder stays. The adapter is attached only once; later calls just pass the class to
     * setKlass.
     */
    private void refreshData() {
        txtKlassName.setText(klass.getName());
        txtKlassKey.setText("@" + klass.getKey());
        if (klass.getCoverThumbUrl() != null && !removePicture) {
            Picasso.with(this).load(klass.getCoverThumbUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop().into(imgKlassPhoto);
        }
        klassDetailsPagerAdapter.setKlass(klass);
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(klassDetailsPagerAdapter);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> userData) {
        super.onKREvent(event, userData);

        // A non-null adapter means initUI has run, so events that arrive before setup finishes are
        // ignored.
        if (event == KREvent.klass_edited && klass != null && klassDetailsPagerAdapter != null) {
            refreshData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showTakePhotosDialog() {
        // All three permissions are needed. If any is missing, they are requested, and
        // onPermissionsGranted calls this method again, which re-checks them.
        String perms[] = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            final CharSequence[] items = {
                    getString(R.string.str_label_gallery), getString(R.string.str_label_camera), getString(R.string.str_label_remove_picture),
                    getString(R.string.str_label_cancel)
            };
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Item positions follow the items array: 0 gallery, 1 camera, 2 remove, 3
                    // cancel.
                    if (item == 0) {
                        chooseFromGallery();
                    }
                    if (item == 1) {
                        takePhoto();
                    }
                    if (item == 2) {
                        removePhoto();
                    }
                    if (item == 3) {
                        builder.setCancelable(true);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera),
                    TAKE_PHOTOS_PERMS, perms);
        }
    }

    /**
     * Changes only local state and the preview: it shows the classroom drawable and drops the
     * "cover" bitmap entry. The server learns of the removal only when Save passes removePicture
     * true.
     */
    private void removePhoto() {
        this.savedImage = null;
        this.filename = null;
        this.fileUri = null;
        this.removePicture = true;
        imgKlassPhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.classroom));
        KlassroomManager.getInstance().getBitmapManager().remove("cover");
    }

    private void chooseFromGallery() {
        KRManageMediaUtil.chooseImagesFromGallery(KRKlassDetailsActivity.this, 1);
    }

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is "IMG-" followed by the current time in milliseconds. cameraUri is stored
        // because the camera writes to EXTRA_OUTPUT rather than returning the image in the result
        // data.
        filename = "IMG-" + new Date().getTime();
        cameraUri = KRFileManageUtil.getFinalUriForName(KRKlassDetailsActivity.this, filename, "image/jpeg", "jpg", false);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(takePictureIntent, CAPTURE_PHOTO_TAKEN);
    }

    public void didFinishTakingPicture() {
        KRManageMediaUtil.didFinishTakingPicture(KRKlassDetailsActivity.this, cameraUri);
    }

    /**
     * Uses the first non-null processed file, or shows an import error if there is none. That file
     * is sent to the cropper at quality 80, whose result returns under the crop request code and
     * reaches didEditPhoto.
     */
    public void didSelectImagesFromGallery(List<String> paths) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, paths, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> bitmaps, List<File> files) {
                File file = null;
                for (File f : files) {
                    if (f != null) {
                        file = f;
                        break;
                    }
                }
                if (file != null) {
                    CropImage.activity(Uri.fromFile(file))
                            .setGuidelines(CropImageView.Guidelines.ON).setOutputCompressQuality(80)
                            .start(KRKlassDetailsActivity.this);
                } else {
                    MessageDialog.showErrorAlert(KRKlassDetailsActivity.this,
                            new KRException(getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    public void didEditPhoto(Uri resultUri) {
        // Set before processing so Save can find the crop. The callback clears removePicture, so
        // cropping after a removal cancels that removal.
        this.fileUri = resultUri;
        KRManageMediaUtil.didEditPhoto(this, resultUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap savedImage, File finalFile) {
                KRKlassDetailsActivity.this.savedImage = savedImage;
                removePicture = false;
                filename = null;
                imgKlassPhoto.setImageBitmap(KRKlassDetailsActivity.this.savedImage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is dropped here, including a cancelled camera or
        // gallery pick; crop results always reach the switch so a crop error can be reported.
        if (resultCode != RESULT_OK && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            return;
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    didEditPhoto(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    MessageDialog.showErrorAlert(KRKlassDetailsActivity.this,
                            new KRException(getString(R.string.str_img_import_error)));
                }
                break;
            // Uses the stored cameraUri; the result intent is not read.
            case CAPTURE_PHOTO_TAKEN:
                didFinishTakingPicture();
                break;
            case SELECT_POST_PHOTOS:
                // Matisse reads the selected paths out of the result intent.
                didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then dispatches to onPermissionsGranted or onPermissionsDenied with the
        // same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == TAKE_PHOTOS_PERMS) {
            showTakePhotosDialog();
        }
    }

    /**
     * On denial the photo menu is not shown and no message appears.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClassCoverChanged() {
        savedImage = null;
    }

    @Override
    public void onClassCoverRemoved() {
        removePicture = false;
    }
}
