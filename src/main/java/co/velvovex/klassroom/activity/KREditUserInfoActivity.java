/*
 * Lets the signed-in user edit first name, last name, email, post language, newsletter opt-in,
 * password and profile picture, then saves them through the KRClient user. Setup waits until a
 * user is connected, copies its values into fields, builds the form and validates it. Every edit
 * to the four text fields and every language change reruns checkNextValid, which enables the
 * header's Done action only when the form is complete. Picture choices come back through
 * onActivityResult and end in one of three mutually exclusive states: a new cropped bitmap, a
 * picked avatar URL, or a removal flag. register saves the text fields first and applies the
 * picture state only after that succeeds; goToHomeScreen then sends the newsletter choice and
 * password and closes the screen.
 */
package co.velvovex.klassroom.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so a camera and storage permission grant can reopen the
 * picture dialog.
 */
public class KREditUserInfoActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    private EditText edtPassword;

    private boolean user_already_exists;

    private TextView txtEdit;
    private CircleImageView imgProfile;

    private String strFirstName;
    private String strLastName;
    private String strEmail;
    /**
     * URL of an avatar picked from the avatar list. It is non-null only while it is the pending
     * picture choice, and setting a new bitmap clears it.
     */
    private String strAvatar;
    private KRLanguage mLanguage;

    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtEmail;

    private Spinner spnLanguage;

    /**
     * Camera output location set by takePhoto and read back by didFinishTakingPicture;
     * didEditPhoto overwrites it with the cropped image URI.
     */
    private Uri fileUri;
    String filename;
    /**
     * True only after Remove picture was chosen and no bitmap or avatar has been picked since;
     * register then deletes the server photo.
     */
    boolean removed = false;
    private CheckBox cbEmail;
    /**
     * Cropped bitmap waiting for register to upload; register checks it before strAvatar and
     * removed.
     */
    private Bitmap savedImage = null;

    @Override
    protected void onCreate(Bundle privedInstanceState) {
        super.onCreate(privedInstanceState);
        setContentView(R.layout.activity_edit_user_info);

        initVariable();
    }

    public void initVariable() {
        // With no user yet, connect first. The form is built only from onSuccess, so it stays
        // unpopulated until a connection succeeds.
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    /**
     * Copies the user's values before initUI because initUI writes them into the views and selects
     * mLanguage in the spinner. checkNextValid has to come after initUI, since it uses
     * navigationHeaderView, which initUI assigns.
     */
    private void _initAfter() {
        KRUser user = KRClient.getInstance().getUser();
        if(user != null) {
            strFirstName = user.getFirstName();
            strLastName = user.getLastName();
            strEmail = user.getEmail();
            mLanguage = KRLanguage.language(user.getPostLanguage());
        }

        initUI();
        checkNextValid();
    }

    public void initUI(){
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_profile);
        // Done calls register and back calls goBack, which discards every unsaved edit.
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                register();
            }
        });

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });
        navigationHeaderView.setActionText(R.string.str_btn_done);

        txtEdit = (TextView)findViewById(R.id.txt_userinfo_edit);
        imgProfile = (CircleImageView)findViewById(R.id.img_userinfo_profile);
        cbEmail = findViewById(R.id.cbEmail);

        // One watcher is shared by all four edit fields; only onTextChanged acts, revalidating the
        // form on each keystroke.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkNextValid();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        edtFirstName = (EditText)findViewById(R.id.edt_userinfo_firstname);
        edtLastName = (EditText)findViewById(R.id.edt_userinfo_lastname);
        edtEmail = (EditText)findViewById(R.id.edt_userinfo_email);
        edtPassword = (EditText)findViewById(R.id.edt_userinfo_password);

        // Marks the password optional when the account already has one and required otherwise,
        // which matches the password rule in checkNextValid.
        if (KRClient.getInstance().getUser() != null && KRClient.getInstance().getUser().isHasPassword()) {
            edtPassword.setHint(getString(R.string.str_label_password) + " " + getString(R.string.str_label_optional));
        }else {
            edtPassword.setHint(getString(R.string.str_label_password) + "*");
        }

        // The watchers are attached before the setText calls below, so prefilling also runs
        // checkNextValid. This works only because navigationHeaderView was assigned at the top of
        // initUI.
        edtFirstName.addTextChangedListener(textWatcher);
        edtLastName.addTextChangedListener(textWatcher);
        edtEmail.addTextChangedListener(textWatcher);
        edtPassword.addTextChangedListener(textWatcher);

        spnLanguage = (Spinner)findViewById(R.id.edtUser_language);

        // Copies the list so that inserting the placeholder does not change the list returned by
        // KRLanguage.languages(). The placeholder has a null id and takes index 0, shifting real
        // languages up by one.
        final ArrayList<KRLanguage> languages = new ArrayList<KRLanguage>(KRLanguage.languages());
        languages.add(0, new KRLanguage(null, getString(R.string.str_select_language)));

        ArrayAdapter<KRLanguage> languageAdapter = new ArrayAdapter<KRLanguage>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        spnLanguage.setAdapter(languageAdapter);
        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking the placeholder at position 0 sets mLanguage to null, which makes
                // checkNextValid disable Done.
                mLanguage = position > 0 ? languages.get(position) : null;
                checkNextValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if(mLanguage != null) {
            spnLanguage.setSelection(languages.indexOf(mLanguage));
        }

        edtEmail.setText(strEmail);
        edtFirstName.setText(strFirstName);
        edtLastName.setText(strLastName);

        if (KRClient.getInstance().getUser() != null) {
            cbEmail.setChecked(KRClient.getInstance().getUser().isNewsletter());
        }

        txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTakePhotosDialog();
            }
        });

        if (KRClient.getInstance().getUser() != null) {
            // Shows the user's current thumbnail, with the default profile drawable used while
            // loading and on failure.
            Picasso.with(this).load(KRClient.getInstance().getUser().getThumbImageUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.img_profile)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.img_profile)
                    .fit()
                    .centerCrop()
                    .into(imgProfile);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, apart from a crop error, which is reported. The
        // current picture choice stays unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case Constants.kCAMERA:
                        didFinishTakingPicture();
                        break;
                    // Gallery picks are not used directly; they go through
                    // didSelectImagesFromGallery to the cropper first.
                    case Constants.kGALLERY_MULTIPLE:
                        didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                        break;
                    case Constants.kAVATAR_PICK:
                        // Avatar URL returned by KRListAvatarsActivity in its "avatar" extra.
                        String avatarUrl = data.getExtras().getString("avatar");
                        didSelectAvatar(avatarUrl);
                        break;
                    // The cropped image URI becomes the pending bitmap through didEditPhoto.
                    case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                        CropImage.ActivityResult result = CropImage.getActivityResult(data);
                        if (resultCode == Activity.RESULT_OK) {
                            Uri resultUri = result.getUri();
                            didEditPhoto(resultUri);
                        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                            Exception error = result.getError();
                        }
                        break;
                }
                break;
            // A crop failure arrives as its own result code, so it is handled at this level rather
            // than inside the RESULT_OK branch.
            case CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE:
                if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                    MessageDialog.showErrorAlert(KREditUserInfoActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
                break;
        }
    }

    public void register(){

        // An empty password means the current one is kept. A non-empty one must be at least 8
        // characters after trimming. For example, "abc" is rejected, and "   " is also rejected:
        // it is non-empty as typed but has length 0 once trimmed, even though checkNextValid
        // treats it as blank.
        if (!TextUtil.isNullOrEmpty(edtPassword.getText().toString()) && edtPassword.getText().toString().trim().length() < 8) {
            MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_password_error)));
        }else {
            ProgressDlg.showProcess(this, getString(R.string.str_guide_wait));

            // mLanguage.getId() needs a non-null language; checkNextValid disables Done whenever
            // mLanguage is null.
            KRClient.getInstance().getUser().save(edtFirstName.getText().toString(), edtLastName.getText().toString(), edtEmail.getText().toString(), mLanguage.getId(), new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KREditUserInfoActivity.this);
                    // Only after the profile save succeeds is the picture state applied, in this
                    // order: new bitmap, then avatar, then removal, otherwise nothing. If a
                    // picture call fails, an error is shown and the screen stays open, although
                    // the text fields are already saved.
                    if (savedImage != null) {
                        KRClient.getInstance().getUser().setPhoto(savedImage, new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                navigationHeaderView.setActionButtonEnabled(true);
                                goToHomeScreen();
                            }

                            @Override
                            public void onError(KRException error) {
                                navigationHeaderView.setActionButtonEnabled(true);
                                MessageDialog.showAlertMsg(KREditUserInfoActivity.this, getString(R.string.str_title_error), error.getMessage());
                            }
                        });
                    } else if(strAvatar != null){
                        KRClient.getInstance().getUser().setAvatar(strAvatar, new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                navigationHeaderView.setActionButtonEnabled(true);
                                goToHomeScreen();
                            }

                            @Override
                            public void onError(KRException error) {
                                navigationHeaderView.setActionButtonEnabled(true);
                                MessageDialog.showAlertMsg(KREditUserInfoActivity.this, getString(R.string.str_title_error), error.getMessage());
                            }
                        });
                    }else if(removed) {
                        KRClient.getInstance().getUser().removePhoto(new KRApiHandler() {
                            @Override
                            public void onError(KRException error) {
                                MessageDialog.showErrorAlert(KREditUserInfoActivity.this, error);
                            }

                            @Override
                            public void onSuccess() {
                                goToHomeScreen();
                            }
                        });
                    }else {
                        goToHomeScreen();
                    }
                }

                @Override
                public void onError(KRException error) {
                    ProgressDlg.closeprocess(KREditUserInfoActivity.this);

                    MessageDialog.showAlertMsg(KREditUserInfoActivity.this, getString(R.string.str_title_error), error.getMessage());
                }
            });
        }
    }

    private void goToHomeScreen() {
        // Newsletter and password are sent with a null handler, and the activity finishes without
        // waiting, so any failure of these two calls is not reported here. The password is sent
        // trimmed, so " secret12 " is sent as "secret12".
        KRClient.getInstance().getUser().setNewsletter(cbEmail.isChecked(), null);
        if(!TextUtil.isNullOrEmpty(edtPassword.getText().toString())) {
            KRClient.getInstance().getUser().setPassword(edtPassword.getText().toString().trim(), null);
        }

        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    private void goBack() {
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void showTakePhotosDialog() {

        // All three permissions are needed. If any is missing, they are requested, and
        // onPermissionsGranted reopens this dialog.
        String permissions[] = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, permissions)) {
            final String[] items = new String[]{
                    getString(R.string.str_label_gallery),
                    getString(R.string.str_label_avatar),
                    getString(R.string.str_label_camera),
                    getString(R.string.str_label_remove_picture),
                    getString(R.string.str_label_cancel)};

            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(KREditUserInfoActivity.this);
            builder.setTitle(getString(R.string.str_guide_picture));

            // Item indexes map to gallery 0, avatar 1, camera 2, remove 3 and cancel 4. Selecting
            // a list item closes the dialog, so cancel needs no other action.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if(item == 0) {
                        chooseFromGallery();
                    }
                    if(item == 1) {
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

            final android.app.AlertDialog mAlert = builder.create();
            mAlert.show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, permissions);
        }
    }

    /**
     * removed is set first because setSavedImage(null) and setAvatar(null) leave it untouched.
     * Both of those calls also reset the view to the default drawable.
     */
    private  void removePicture() {
        removed = true;
        setSavedImage(null);
        setAvatar(null);
    }

    /**
     * A non-null bitmap clears the avatar and the removal flag, so it becomes the only pending
     * choice. A null bitmap only resets the view and leaves strAvatar and removed as they were.
     */
    private void setSavedImage(Bitmap bitmap) {
        savedImage = bitmap;

        if(savedImage != null) {
            strAvatar = null;
            imgProfile.setImageBitmap(savedImage);

            removed = false;
        }else {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(KREditUserInfoActivity.this, R.drawable.img_profile));
        }
    }

    /**
     * A non-null URL clears the bitmap and the removal flag, mirroring setSavedImage; a null URL
     * only resets the view.
     */
    private void setAvatar(String strUrl) {
        strAvatar = strUrl;
        if(strAvatar != null) {
            savedImage = null;
            Picasso.with(this).load(strUrl)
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
        }else {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(KREditUserInfoActivity.this, R.drawable.img_profile));
        }
    }

    //Avatar
    private void chooseAvatar() {
        Intent intent = new Intent(this, KRListAvatarsActivity.class);
        // The chosen avatar comes back in onActivityResult under kAVATAR_PICK.
        startActivityForResult(intent, Constants.kAVATAR_PICK);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    //Gallery
    private void chooseFromGallery() {
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }

    //Camera

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The file name is "IMG-" followed by the current epoch milliseconds.
        filename = "IMG-" + new Date().getTime();
        fileUri = KRFileManageUtil.getFinalUriForName(this, filename, "image/jpeg", "jpg", false);

        // EXTRA_OUTPUT makes the camera write the full image to fileUri, which is why the kCAMERA
        // branch ignores the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(takePictureIntent, Constants.kCAMERA);
    }

    public void didFinishTakingPicture() {
        // Passes the fileUri that takePhoto set before launching the camera.
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    public void didSelectImagesFromGallery(List<String> imagePaths) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, imagePaths, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> bitmaps, List<File> files) {
                // Uses the first non-null processed file. For example, [null, f2] crops f2; an
                // empty or all-null list shows the import error instead.
                File coverFile = null;
                for(File file : files) {
                    if(file != null) {
                        coverFile = file;
                        break;
                    }
                }

                if(coverFile != null) {
                    // Crops with guidelines and 80 compression quality. The result returns through
                    // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE and from there
                    // reaches didEditPhoto.
                    CropImage.activity(Uri.fromFile(coverFile)).setGuidelines(CropImageView.Guidelines.ON).setOutputCompressQuality(80)
                            .start(KREditUserInfoActivity.this);
                }else {
                    MessageDialog.showErrorAlert(KREditUserInfoActivity.this, new KRException(KREditUserInfoActivity.this.getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    public void didEditPhoto(Uri fileUri) {
        this.fileUri = fileUri;
        // The processed bitmap becomes the pending picture through setSavedImage, which clears any
        // avatar or removal choice.
        KRManageMediaUtil.didEditPhoto(this, fileUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap bitmap, File file) {
                filename = null;
                setSavedImage(bitmap);
            }
        });
    }

    public void didSelectAvatar(String avatarUrl) {
        setAvatar(avatarUrl);
    }

    public boolean checkNextValid(){
        // Disables Done when the language is unset, any of email, first name or last name is blank
        // after trimming, the email is invalid, or a password is required but blank. The password
        // clause reduces to this: a password is required unless a user exists and already has one.
        // For example, for a user without a password and all other fields valid, a blank password
        // field disables Done, and typing "x" enables it.
        if (mLanguage == null || edtEmail.getText().toString().trim().isEmpty() || edtLastName.getText().toString().trim().isEmpty() || edtFirstName.getText().toString().trim().isEmpty() || !((KRClient.getInstance().getUser() == null || KRClient.getInstance().getUser().isHasPassword()) && KRClient.getInstance().getUser() != null || !edtPassword.getText().toString().trim().isEmpty()) || !AppUtil.isValidEmail(edtEmail.getText())){
            navigationHeaderView.setActionButtonEnabled(false);
            return false;
        }
        navigationHeaderView.setActionButtonEnabled(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Reopening the dialog rechecks all three permissions, so the menu appears only once every
        // one is held.
        if(requestCode == Constants.kPERMISSION_CAMERA_STORAGE) {
            showTakePhotosDialog();
        }
    }

    /**
     * A denial does nothing, so the picture menu is not shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
