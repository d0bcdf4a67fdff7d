/*
 * Runs the last step of sign-up, where the user picks a profile picture and then taps Done to
 * create the account. The picture can come from the gallery, the camera, or the avatar list, or
 * the user can remove it. Each choice is shown in the circular image and held in three fields.
 * `savedImage` is a cropped photo, `strAvatar` is an avatar URL, and `removed` is an explicit
 * removal. `register()` sends the details carried in the launching intent, then applies one of
 * these choices, with a photo taking priority over an avatar and an avatar over removal. Only then
 * does it move to the congratulations screen.
 */
package co.velvovex.klassroom.activity.registration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRListAvatarsActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions callbacks so that a camera and storage grant can reopen the picture
 * menu.
 */
public class RegisterUserPhotoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private Button btnEditPicture;
    private CircleImageView imgProfile;
    /**
     * Name of the camera target file, set in takePhoto and set to null once a cropped photo is in
     * place.
     */
    String filename;
    /**
     * Holds the camera target Uri between takePhoto and the camera result, and is later replaced
     * by the cropper's output Uri.
     */
    private Uri fileUri;
    /**
     * True only after the user picks Remove picture; choosing a new photo or avatar sets it back
     * to false.
     */
    boolean removed = false;
    /**
     * Cropped photo waiting to be uploaded after registration; when it is non-null, register
     * uploads it and ignores any avatar.
     */
    private Bitmap savedImage = null;
    /**
     * URL of the chosen avatar, applied after registration only when no photo is held.
     */
    private String strAvatar;

    private String strFirstName;
    private String strLastName;
    private String strEmail;
    private String strPassword;
    private String languageID;
    private String strSource;
    private boolean newsEmail;
    private boolean isNewUser;
    private String strPhoneNumber;
    /**
     * `code` and `phone` are sent to KRUser.register, while `strPhoneNumber` is only passed back
     * when returning to the verification screen.
     */
    private String code;
    private String phone;
    private Country country;
    /**
     * Set once the server has accepted the registration, so a later tap on Done only reapplies the
     * picture and does not register a second time.
     */
    private boolean registered;


    /**
     * Sets `showAsModalWindow` before super.onCreate runs, so that call already sees false. The
     * intent extras are read before the UI is built because the header callbacks use them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        this.showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_photo);
        this.setStatusBarGradiant(this);

        initVariable();
        initUI();
        checkNextValid();

        // Marks the shared manager as being in the registration flow.
        KlassroomManager.getInstance().isRegistration = true;


    }

    /**
     * Copies the sign-up data gathered on earlier screens. `news_email` defaults to true and
     * `isNewUser` to false when absent. `country` must be present, because register and goBack
     * both dereference it.
     */
    public void initVariable() {

        strFirstName = getIntent().getStringExtra("first_name");
        strLastName = getIntent().getStringExtra("last_name");
        strEmail = getIntent().getStringExtra("email");
        strPassword = getIntent().getStringExtra("password");
        languageID = getIntent().getStringExtra("language");
        strSource = getIntent().getStringExtra("source");
        newsEmail = getIntent().getBooleanExtra("news_email", true);
        isNewUser = getIntent().getBooleanExtra("isNewUser", false);
        code = getIntent().getStringExtra("code");
        phone = getIntent().getStringExtra("phone");
        country = getIntent().getParcelableExtra("country");
        strPhoneNumber = getIntent().getStringExtra("phone_number");
    }

    /**
     * Wires the picture button to the choice menu, Done to register, and back to goBack. The
     * header shows step 4 of 4.
     */
    public void initUI() {
        btnEditPicture = (Button) findViewById(R.id.btnAddPicture);

        imgProfile = (CircleImageView) findViewById(R.id.img_userinfo_profile);


        btnEditPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                showTakePhotosDialog();

            }
        });

        this.navigationHeaderView = findViewById(R.id.navigationHeaderView);
        this.navigationHeaderView.lblTitle.setText(R.string.reg_user_photo_nav);
        this.navigationHeaderView.setSubTitle(getString(R.string.str_step, 4, 4), false);
        this.navigationHeaderView.setTitleTopMargin(8);

        this.navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                register();
            }
        });
        this.navigationHeaderView.setActionText(R.string.str_label_done);
        this.navigationHeaderView.setSubTitleTextColor(R.color.white);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });
        // When a client user already exists, its current main image is shown, with the placeholder
        // used while loading and on error.
        if (KRClient.getInstance().getUser() != null) {
            Picasso.with(this)
                    .load(KRClient.getInstance().getUser().getMainImageUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.photo_placeholder)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.photo_placeholder)
                    .fit()
                    .centerCrop()
                    .into(imgProfile);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, apart from a crop error, which is reported. A
        // cancelled picker, camera or cropper leaves the current choice unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The cropper's output Uri is handed to didEditPhoto, which turns it into the held
                // photo.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == RESULT_OK) {
                        didEditPhoto(result.getUri());
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        Exception error = result.getError();
                    }
                    break;
                case Constants.kCAMERA:
                    // Uses the Uri stored in `fileUri` by takePhoto, not anything in `data`.
                    didFinishTakingPicture();
                    break;
                case Constants.kGALLERY_MULTIPLE: // select photos from gallery result
                    // Matisse returns the picked file paths, and these are processed and sent to
                    // the cropper.
                    List<String> pathList = Matisse.obtainPathResult(data);

                    didSelectImagesFromGallery(pathList);
                    break;
                case Constants.kAVATAR_PICK:
                    // The avatar screen returns its URL under the "avatar" extra; this reads
                    // `data` without a null check on the OK path.
                    Bundle extras = data.getExtras();
                    String avatar = extras.getString("avatar");
                    didSelectAvatar(avatar);
                    break;
                default:
                    break;
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            MessageDialog.showErrorAlert(RegisterUserPhotoActivity.this, new KRException(getString(R.string.str_img_import_error)));
        }
    }

    public void register() {

        // Disabled while a request is in flight so a second tap on Done cannot send a second
        // registration. Both outcomes re-enable it; once the account exists, Done only retries
        // the picture.
        navigationHeaderView.setActionButtonEnabled(false);

        // One handler serves two cases: the server's reply to registration, and a direct call when
        // the account already exists.
        KRApiHandler afterRegister = new KRApiHandler() {
            @Override
            public void onError(KRException error) {
                navigationHeaderView.setActionButtonEnabled(true);
                ProgressDlg.closeprocess(RegisterUserPhotoActivity.this);
                MessageDialog.showAlertMsg(RegisterUserPhotoActivity.this, getString(R.string.str_title_error), error.getMessage());
            }

            @Override
            public void onSuccess() {
                // Set before the picture step, so a failed upload followed by another tap on Done
                // skips registration and only retries the picture.
                registered = true;
                ProgressDlg.closeprocess(RegisterUserPhotoActivity.this);

                // Picks the first that applies, in this order: held photo, then avatar URL, then
                // explicit removal, then nothing. For example, picking an avatar and then Remove
                // clears both, so removePhoto runs.
                if (savedImage != null) {
                    KRClient.getInstance().getUser().setPhoto(savedImage, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            navigationHeaderView.setActionButtonEnabled(true);
                            // Navigation waits for the upload to succeed; on error the user stays
                            // here with Done enabled to try again.
                            goToHomeScreen();
                        }

                        @Override
                        public void onError(KRException error) {
                            navigationHeaderView.setActionButtonEnabled(true);

                            MessageDialog.showAlertMsg(RegisterUserPhotoActivity.this, getString(R.string.str_title_error), error.getMessage());
                        }
                    });
                } else {
                    if (strAvatar != null){
                        KRClient.getInstance().getUser().setAvatar(strAvatar, new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                navigationHeaderView.setActionButtonEnabled(true);
                                goToHomeScreen();
                            }

                            @Override
                            public void onError(KRException error) {
                                navigationHeaderView.setActionButtonEnabled(true);

                                MessageDialog.showAlertMsg(RegisterUserPhotoActivity.this, getString(R.string.str_title_error), error.getMessage());
                            }
                        });
                    }
                    else if (removed) {
                        KRClient.getInstance().getUser().removePhoto(new KRApiHandler() {
                            @Override
                            public void onError(KRException error) {
                                navigationHeaderView.setActionButtonEnabled(true);
                                MessageDialog.showErrorAlert(RegisterUserPhotoActivity.this, error);
                            }

                            @Override
                            public void onSuccess() {
                                goToHomeScreen();
                            }
                        });
                    } else {
                        // With no picture choice, the flow goes straight on to the next screen.
                        goToHomeScreen();
                    }
                }
            }
        };
        // Once registered, the progress dialog and network call are skipped and the handler's
        // success path runs at once.
        if (registered) {
            afterRegister.onSuccess();
        } else {
            ProgressDlg.showProcess(this, getString(R.string.str_guide_wait));
            // The password and newsletter choice are not part of this call; goToHomeScreen sends
            // them once the user exists.
            KRUser.register(phone, code, strFirstName, strLastName, strEmail, country.getCode(), languageID, strSource, afterRegister);
        }
    }

    /**
     * Sends the newsletter flag and, if given, the trimmed password without waiting for a reply
     * (null handlers). It then opens the congratulations screen and finishes this one so Back
     * cannot return to it.
     */
    private void goToHomeScreen() {
        KRClient.getInstance().getUser().setNewsletter(newsEmail, null);

        // An empty or null password is not sent at all.
        if (!TextUtil.isNullOrEmpty(strPassword)) {
            KRClient.getInstance().getUser().setPassword(strPassword.trim(), null);
        }

        Intent intent = new Intent(this, RegisterUserCongratActivity.class);
        intent.putExtra("isNewUser", isNewUser);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Recreates the verification screen with the phone data and country it needs, and finishes
     * this one instead of popping the back stack.
     */
    private void goBack() {
        Intent intent = new Intent(RegisterUserPhotoActivity.this, VerifyCodeActivity.class);
        intent.putExtra("country_code", country.getDialCode());

        intent.putExtra("phone_number", strPhoneNumber);
        intent.putExtra("phone", phone);
        intent.putExtra("country", country);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    private void showTakePhotosDialog() {

        // All three permissions must be held; if any is missing the menu is not shown, and a grant
        // later reopens it through onPermissionsGranted.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {
            CharSequence[] items = {
                    getString(R.string.str_label_gallery),
                    getString(R.string.str_label_avatar),
                    getString(R.string.str_label_camera),
                    getString(R.string.str_label_remove_picture),
                    getString(R.string.str_label_cancel)};
            final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterUserPhotoActivity.this);
            builder.setTitle(getString(R.string.str_guide_picture));
            // Indices follow the order of `items`, so reordering the labels means updating these
            // checks to match.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        chooseFromGallery();
                    }
                    if (item == 1) {
                        chooseAvatar();
                    }
                    if (item == 2) {
                        takePhoto();

                    }
                    if (item == 3) {
                        removePicture();

                    }
                    if (item == 4) {
                        builder.setCancelable(true);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The request code here must match the one onPermissionsGranted checks, or a grant
            // will not reopen the menu.
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    /**
     * Sets `removed` first; the two null-setters below reset the image without touching the flag,
     * so it stays true.
     */
    private void removePicture() {
        removed = true;
        // 1st. remove the temp saved Bitmap if any
        setSavedImage(null);

        // 2nd. remove the avatar if any
        setAvatar(null);
    }
    /**
     * A non-null photo replaces any avatar and undoes a removal. Null only resets the view to the
     * default drawable and leaves `removed` as it is.
     */
    private void setSavedImage(Bitmap image){
        this.savedImage = image;
        if(image!=null){
            strAvatar = null;
            this.imgProfile.setImageBitmap(image);
            removed = false;
        }else{
            this.imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        }
    }
    /**
     * Mirrors setSavedImage: a non-null URL drops any held photo and undoes a removal, then loads
     * the URL with the default drawable as placeholder and on error.
     */
    private void setAvatar(String avatar){
        strAvatar = avatar;

        if(avatar!=null) {
            savedImage = null;
            Picasso.with(RegisterUserPhotoActivity.this)
                    .load(avatar)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.img_profile)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.img_profile)
                    .fit()
                    .centerCrop()
                    .into(imgProfile);
            removed = false;
        }else{
            this.imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        }
    }

    private void chooseFromGallery() {
        // The picked paths come back in onActivityResult under `kGALLERY_MULTIPLE`.
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }

    private void chooseAvatar() {
        Intent intent = new Intent(this, KRListAvatarsActivity.class);
        // The chosen URL comes back in onActivityResult under `kAVATAR_PICK`, in the "avatar"
        // extra.
        startActivityForResult(intent, Constants.kAVATAR_PICK);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Target file where the camera app writes the photo
        filename = "IMG-"+(new Date()).getTime();
        // The Uri is kept in a field because the camera writes to it and the result handler reads
        // it back from `fileUri`.
        fileUri= KRFileManageUtil.getFinalUriForName(this, filename,
                "image/jpeg", "jpg", false);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(takePictureIntent, Constants.kCAMERA);
    }
    /**
     * Goes through setAvatar, so an avatar pick also drops any held photo and clears `removed`.
     */
    public void didSelectAvatar(String url){
        setAvatar(url);
    }

    public void didFinishTakingPicture() {
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    /**
     * Only the first non-null file is cropped; for example, [null, a.jpg, b.jpg] crops a.jpg. An
     * empty or all-null list shows the import error.
     */
    public void didSelectImagesFromGallery(List<String> paths){
        KRManageMediaUtil.didSelectImagesFromGallery(this, paths, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> bitmapList,List<File> imageList) {
                Uri uri = null;
                // use the first non-null file
                for (File imgFile : imageList) {
                    if (imgFile != null)
                    {
                        uri = Uri.fromFile(imgFile);
                        break;
                    }
                }
                if(uri!=null) {
                    // Opens the cropper with guidelines and 80% compression; its result returns
                    // under `CROP_IMAGE_ACTIVITY_REQUEST_CODE`.
                    CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start(RegisterUserPhotoActivity.this);
                }else{
                    MessageDialog.showErrorAlert(RegisterUserPhotoActivity.this,
                            new KRException(getString(R.string.str_img_import_error))
                    );

                }

            }
        });
    }
    /**
     * Stores the cropped Uri and sets `savedImage` directly, not through setSavedImage, so
     * `strAvatar` and `removed` are not changed here. Because register checks `savedImage` first,
     * the photo still takes priority.
     */
    public void didEditPhoto(Uri uri){
        fileUri = uri;
        KRManageMediaUtil.didEditPhoto(this, fileUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap bitmap, File imgFile) {
                savedImage = bitmap;
                filename = null;
                imgProfile.setImageBitmap(savedImage);
            }
        });
    }

    public boolean checkNextValid() {

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Reopening the menu re-checks all three permissions, so a partial grant leads to another
        // request and not to the menu.
        if (requestCode == Constants.kPERMISSION_CAMERA_STORAGE) {
            showTakePhotosDialog();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

}
