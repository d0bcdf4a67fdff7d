/*
 * Lets a user add a student to a class or edit one, including the student's name, gender, birthday
 * and picture. onCreate first makes sure the client has a user. initVariable then finds the class
 * from the "klassID" extra, fetching the class list if it is not cached. initAfter loads the
 * student named by the "studentID" extra, and only after that are views bound (initUI) and filled
 * (updateUI). Saving copies the form into mStudent, asks for confirmation when the student is new,
 * then saves the record and chains at most one picture step. The picture choice lives in
 * savedImage, strAvatar and removed, which setSavedImage, setAvatar and removePicture keep
 * consistent until save.
 */
package co.velvovex.klassroom.activity.attendance;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRListAvatarsActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.edit_text.FloatLabeledEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own click listener for the save and delete buttons, and as the EasyPermissions
 * callback so the picture dialog can reopen once camera and storage access is granted.
 */
public class KREditKlassStudentActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Starts as a fresh student so add mode has an object to fill; initAfter replaces it with the
     * stored student when a "studentID" extra is present, and isNew later picks create or update.
     */
    private KRKlassStudent mStudent = new KRKlassStudent();
    /**
     * Found by the "klassID" extra; saving and deleting both go through this object.
     */
    KRKlass klass;

    private EditText edtFirstName;

    private EditText edtLastName;

    private RadioGroup rgGender;

    private RadioButton rbMale;

    private RadioButton rbFemale;

    private DoubleHintEditText edtBirthday;
    private FloatLabeledEditText viewBirthday;

    private Button btnDelete;
    private Button btnSave;

    private ImageView imgProfile;
    private RelativeLayout blockProfile;

    /**
     * Set by removePicture and cleared whenever a new bitmap or avatar is chosen, so the photo is
     * removed on save only if no new picture replaced it.
     */
    boolean removed = false;

    private TextView navTitle;

    private TextView txtHint;


    /**
     * New students default to male; updateUI and the radio listeners keep this flag and the two
     * buttons in step.
     */
    private boolean isMale = true;
    private ImageButton btnBack;
    /**
     * Stays null for a new student until a date is picked; in edit mode it falls back to today
     * when the stored student has no date of birth.
     */
    private Date dateBirthday;
    /**
     * True only when a "studentID" extra was given; it shows the delete button and picks the edit
     * title.
     */
    private boolean isEdit;

    /**
     * After setSavedImage or setAvatar, at most one of savedImage and strAvatar is non-null, and
     * saveFinalStudent checks savedImage first.
     */
    private Bitmap savedImage = null;
    private String strAvatar;
    /**
     * Holds the camera output location set by takePhoto, and later the cropped image location set
     * by didEditPhoto.
     */
    private Uri fileUri;
    /**
     * Name stem for the camera file; it is cleared once an edited photo has been processed.
     */
    String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_klass_student);

        // Without a user, initialisation waits for connect to succeed. The layout is set
        // beforehand, so the views exist whichever path runs.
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

        // With no "klassID" extra, klass stays unset and setup goes straight to initAfter.
        if (getIntent().hasExtra("klassID")) {
            final String strKlassID = getIntent().getStringExtra("klassID");
            klass = KRClient.getInstance().getKlasses().get(strKlassID);

            // A class missing from the cached map triggers a fetch of the class list, followed by
            // a second lookup with the same ID.
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);
                        initAfter();
                    }
                });
            } else {
                initAfter();
            }
            
        } else {
            initAfter();
        }
    }

    public void initAfter() {

        // The student is looked up in the class's own student map. If it is not found, the screen
        // closes before any view is bound.
        if (getIntent().hasExtra("studentID")) {
            String strStudentID = getIntent().getStringExtra("studentID");
            mStudent = klass.getListStudents().get(strStudentID);
            isEdit = true;
            if (mStudent == null) {
                goBack();
                return;
            }
            if (mStudent != null) {
                // Any gender spelled "m" or "M" counts as male and everything else as female,
                // which matches the "m"/"f" codes written by saveStudent.
                this.isMale = mStudent.getGender().equalsIgnoreCase("m");
                // For example, a student with no stored date of birth shows today's date in the
                // birthday field and saves it unless the user changes it.
                this.dateBirthday = mStudent.getDob() == null ? new Date() : mStudent.getDob();
            }
        }

        _initAfter();
    }


    /**
     * Binding has to come first because updateUI writes straight into the views found by initUI.
     */
    public void _initAfter() {
        initUI();
        updateUI();
    }

    public void initUI() {

        // navigationHeaderView is not declared in this class, so it comes from BaseActivity.
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        edtFirstName = (EditText) findViewById(R.id.edt_addstudent_firstname);
        edtLastName = (EditText) findViewById(R.id.edt_addstudent_lastname);
        rgGender = (RadioGroup) findViewById(R.id.rg_addstudent_gender);
        rbMale = (RadioButton) findViewById(R.id.rg_addstudent_male);
        rbFemale = (RadioButton) findViewById(R.id.rg_addstudent_female);
        edtBirthday = (DoubleHintEditText) findViewById(R.id.edt_addstudent_birthday);
        viewBirthday = (FloatLabeledEditText) findViewById(R.id.viewBirthday);
        imgProfile = findViewById(R.id.comment_imgUser);
        blockProfile = findViewById(R.id.blockProfile);

        navigationHeaderView.enableCloseButton();

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);


        btnDelete = (Button) findViewById(R.id.btn_addstudent_delete);
        // Starts hidden; updateUI shows it only in edit mode.
        btnDelete.setVisibility(View.GONE);

        btnSave.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        // With a null input type the soft keyboard does not open for the birthday field; dates
        // come only from the picker.
        edtBirthday.setInputType(InputType.TYPE_NULL);
        // Focus is dropped at once so the next tap gains focus again and reopens the picker. The
        // picker starts on the current birthday, or on today when none is set.
        edtBirthday.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                edtBirthday.clearFocus();
                if (hasFocus) {
                    final Calendar calendarDatePicker = Calendar.getInstance();
                    if (dateBirthday != null)
                        calendarDatePicker.setTime(dateBirthday);

                    DatePickerDialog dpDialog = new DatePickerDialog(KREditKlassStudentActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based in the Calendar style and are
                            // passed on unchanged, in month, day, year order.
                            dateBirthday = DateUtil.convertIntToDate(monthOfYear, dayOfMonth, year);


                            // Changing the text also fires the shared text watcher, which re-runs
                            // checkValid.
                            edtBirthday.setText(DateUtil.convertDateToShortPrettyString(KREditKlassStudentActivity.this, dateBirthday));

                        }
                    }, calendarDatePicker.get(Calendar.YEAR), calendarDatePicker.get(Calendar.MONTH), calendarDatePicker.get(Calendar.DAY_OF_MONTH));
                    dpDialog.show();
                }
            }

        });

        // The two buttons share a RadioGroup, so checking one unchecks the other. Both listeners
        // fire and agree on isMale; for example, picking female sets it false from each listener.
        rbMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isMale = b;
            }
        });

        rbFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isMale = !b;
            }
        });

        blockProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTakePhotosDialog();
            }
        });

        // One watcher serves first name, last name and birthday, so any edit to them re-checks
        // whether the save button should show.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkValid();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };


        edtFirstName.addTextChangedListener(textWatcher);
        edtBirthday.addTextChangedListener(textWatcher);

        edtLastName.addTextChangedListener(textWatcher);

        edtBirthday.setInputType(InputType.TYPE_NULL);
        // The birthday is only set through the date picker, so key input is ignored
        edtBirthday.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_NULL;
            }

            @Override
            public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable editable, int i) {

            }
        });

    }

    /**
     * Fills the views from mStudent and the fields set in initAfter. Picasso shows the placeholder
     * both while the thumbnail loads and if loading fails.
     */
    public void updateUI() {

        edtFirstName.setText(mStudent.getFirstName());
        edtLastName.setText(mStudent.getLastName());

        rbMale.setChecked(isMale);
        rbFemale.setChecked(!isMale);

        Picasso.with(this).load(mStudent.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.photo_placeholder).fit().centerCrop()
                .error(R.drawable.photo_placeholder).fit().centerCrop().into(imgProfile);



        // A new student's birthday field stays empty until a date is picked, because dateBirthday
        // is still null.
        if (dateBirthday != null)
            edtBirthday.setText(DateUtil.convertDateToShortPrettyString(this, dateBirthday));

        if (isEdit) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        // The header title reads "edit" or "add" from the same isEdit flag that controls the
        // delete button.
        navigationHeaderView.lblTitle.setText(getString(isEdit ? R.string.edit_student : R.string.add_student));
    }

    @Override
    public void onClick(View view) {

        // Only the save and delete buttons are routed here; any other view id does nothing.
        switch (view.getId()) {
            case R.id.btnSave:
                saveStudent();
                break;

            case R.id.btn_addstudent_delete:
                deleteStudent();
                break;
        }
    }

    public void goBack() {
        // Pops this screen under the navigationName inherited from BaseActivity.
        NavigationContoller.getInstance().pop(navigationName, this);
    }

    /**
     * Form values are copied into mStudent before branching, so the confirm dialog and the save
     * both work on the current input. The birthday is stored both as a Date and as the displayed
     * text.
     */
    public void saveStudent() {
        mStudent.setFirstName(edtFirstName.getText().toString());
        mStudent.setLastName(edtLastName.getText().toString());
        mStudent.setDob(dateBirthday);

       mStudent.setDOBString( edtBirthday.getText().toString());
        mStudent.setGender(isMale ? "m" : "f");

        // New students go through a confirmation dialog; existing ones are saved at once.
        if (mStudent.isNew()) {
            createChild();
        } else {
            saveFinalStudent();
        }

    }


    /**
     * The confirm button leads to saveFinalStudent. No action is passed for the other choice, so
     * nothing is saved through it.
     */
    public void createChild() {
        MessageDialog.showAlertMsg(this,
                getString(R.string.app_name),
                getString(R.string.str_dialog_content_student_create_student),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveFinalStudent();
                    }
                }, null);
    }

    /**
     * The save button is disabled and a progress dialog shown while the request runs. The student
     * record is saved first; only on success is one picture step chained, and every branch closes
     * the progress dialog.
     */
    public void saveFinalStudent() {
        btnSave.setEnabled(false);
        ProgressDlg.showProcess(this, getString(R.string.str_guide_savestudent));
        klass.saveStudent(mStudent, new KRApiHandler() {
            @Override
            public void onSuccess() {
                // A new bitmap wins over an avatar. Because setSavedImage and setAvatar each clear
                // the other, only one of these two can be pending.
                if (savedImage != null) {
                    mStudent.setPhoto(savedImage, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                            goBack();
                        }

                        @Override
                        public void onError(KRException e) {
                            ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                            btnSave.setEnabled(true);
                            MessageDialog.showAlertMsg(KREditKlassStudentActivity.this,
                                    getResources().getString(R.string.str_title_error),
                                    e.getMessage());

                        }
                    });
                } else if (strAvatar != null) {
                    mStudent.setAvatar(strAvatar, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                            btnSave.setEnabled(true);
                            goBack();
                        }

                        @Override
                        public void onError(KRException e) {
                            ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                            btnSave.setEnabled(true);
                            MessageDialog.showAlertMsg(KREditKlassStudentActivity.this,
                                    getResources().getString(R.string.str_title_error),
                                    e.getMessage());

                        }
                    });
                } else if (removed) {
                    mStudent.removePhoto(new KRApiHandler() {
                        @Override
                        public void onError(KRException e) {
                            ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                            btnSave.setEnabled(true);
                            MessageDialog.showErrorAlert(KREditKlassStudentActivity.this, e);
                        }

                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                            goBack();
                        }
                    });
                } else {
                    // No picture change is pending, so the screen closes right after the record is
                    // saved.
                    ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                    goBack();
                }
            }

            // The record save failed, so save is enabled again and no picture step runs.
            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                btnSave.setEnabled(true);
                MessageDialog.showErrorAlert(KREditKlassStudentActivity.this, e);
            }
        });

    }


    /**
     * Deletion uses the student's ID on the class after the user confirms. On success the screen
     * is dismissed through the navigation controller rather than popped as in goBack.
     */
    public void deleteStudent() {
        MessageDialog.showAlertMsg(this,
                getString(R.string.str_dialog_title_student_delete),
                getString(R.string.str_dialog_content_student_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ProgressDlg.showProcess(KREditKlassStudentActivity.this, getString(R.string.str_progress_student_delete));
                        klass.deleteStudent(mStudent.getId(), new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                                NavigationContoller.getInstance().dismiss(navigationName, KREditKlassStudentActivity.this);
                            }

                            @Override
                            public void onError(KRException e) {
                                ProgressDlg.closeprocess(KREditKlassStudentActivity.this);
                                MessageDialog.showAlertMsg(KREditKlassStudentActivity.this,
                                        getResources().getString(R.string.str_title_error),
                                        e.getMessage());

                            }
                        });
                    }
                }, null);
    }

    /**
     * The save button is shown only when both names contain some non-whitespace text; for example,
     * a first name of "  " hides it. The birthday is not required, even though changing it
     * triggers this check.
     */
    public void checkValid() {
        boolean isValid = true;
        if (edtFirstName.getText().toString().trim().isEmpty() ||
                edtLastName.getText().toString().trim().isEmpty()) {
            isValid = false;
        }

        if (isValid) {
            btnSave.setVisibility(View.VISIBLE);
        } else {
            btnSave.setVisibility(View.GONE);
        }
    }


    /**
     * The picture menu needs camera and both storage permissions. If any is missing, they are
     * requested with kPERMISSION_CAMERA_STORAGE, and onPermissionsGranted opens this menu again.
     */
    private void showTakePhotosDialog() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {
            final CharSequence[] items = {getString(R.string.str_label_gallery), getString(R.string.str_label_avatar), getString(R.string.str_label_camera),
                    getString(R.string.str_label_remove_picture),
                    getString(R.string.str_label_cancel)};

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Item indices follow the order of the items array: gallery, avatar list,
                    // camera, remove picture, cancel.
                    if (item == 0) {
                        // Choose from gallery
                        chooseFromGallery();
                    }

                    if (item == 1) {
                        chooseAvatar();
                    }

                    if (item == 2) {
                        // Take photo
                        takePhoto();
                    }

                    if (item == 3) {
                        // Remove picture
                        removePicture();
                    }

                    if (item == 4) {
                        // Cancel
                        builder.setCancelable(true);
                    }

                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera),
                    Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }


    }


    /**
     * The flag is set before the two clears. Both calls get null, so neither resets removed, and
     * both show the default profile drawable.
     */
    private void removePicture() {
        this.removed = true;
        setSavedImage(null);
        setAvatar(null);
    }

    /**
     * A real bitmap displaces any chosen avatar and cancels a pending removal. Null just shows the
     * default profile drawable.
     */
    private void setSavedImage(Bitmap image) {
        savedImage = image;
        if (savedImage != null) {
            strAvatar = null;
            imgProfile.setImageBitmap(image);
            removed = false;
        } else {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        }
    }

    /**
     * Mirrors setSavedImage: an avatar URL displaces any pending bitmap and cancels removal, and
     * the image is loaded into the profile view by Picasso.
     */
    private void setAvatar(String avatar) {
        strAvatar = avatar;
        if (strAvatar != null) {
            savedImage = null;

            Picasso.with(this).load(avatar).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop().into(imgProfile);
            removed = false;
        } else {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        }
    }

    private void chooseFromGallery() {
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }

    /**
     * The avatar list returns under kAVATAR_PICK, and onActivityResult reads the chosen URL from
     * its "avatar" extra.
     */
    private void chooseAvatar() {
        Intent intent = new Intent(KREditKlassStudentActivity.this, KRListAvatarsActivity.class);
        startActivityForResult(intent, Constants.kAVATAR_PICK);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is "IMG-" plus the current time in milliseconds. The camera app writes the
        // full-size image to the location passed as EXTRA_OUTPUT, and fileUri keeps that location
        // for the kCAMERA result.
        filename = "IMG-" + new Date().getTime();
        Uri outputFileUri = KRFileManageUtil.getFinalUriForName(this, filename, "image/jpeg", "jpg", false);
        fileUri = outputFileUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, Constants.kCAMERA);
    }

    public void didSelectAvatar(String avatar) {
        setAvatar(avatar);
    }

    /**
     * Hands the location saved by takePhoto to KRManageMediaUtil for processing.
     */
    public void didFinishTakingPicture() {
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    /**
     * Only the first non-null processed file goes to the cropper, with guidelines on and output
     * compression quality 80. If every file is null, an import error is shown instead.
     */
    public void didSelectImagesFromGallery(List<String> imagePaths) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, imagePaths, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> photos, List<File> files) {

                File _file = null;
                for (File file : files) {
                    if (file != null) {
                        _file = file;
                        break;
                    }
                }
                if (_file != null) {
                    CropImage.activity(Uri.fromFile(_file))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start(KREditKlassStudentActivity.this);
                } else {
                    MessageDialog.showErrorAlert(KREditKlassStudentActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    /**
     * The cropped image's location replaces fileUri. The processed bitmap becomes savedImage,
     * replacing any avatar and clearing removal, and is uploaded on the next save.
     */
    public void didEditPhoto(Uri imageUri) {
        fileUri = imageUri;
        KRManageMediaUtil.didEditPhoto(this, imageUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap photo, File file) {
                filename = null;
                setSavedImage(photo);
            }
        });

    }


    /**
     * Passes the result on to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the camera and storage request reopens the picture menu; other request codes are
        // ignored.
        if (requestCode == Constants.kPERMISSION_CAMERA_STORAGE) {
            showTakePhotosDialog();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Any cancelled or failed result is dropped here, except a crop error, which is reported
        // below.
        if (resultCode != RESULT_OK && !(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
                && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)) {
            return;
        }

        // Each request code matches the screen that produced it: the cropper, the Matisse gallery
        // picker, the avatar list or the camera.
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(imageReturnedIntent);
                if (resultCode == RESULT_OK) {
                    didEditPhoto(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_img_import_error)));
                }
                break;
            case Constants.kGALLERY_MULTIPLE:
                List<String> imagePaths = Matisse.obtainPathResult(imageReturnedIntent);
                didSelectImagesFromGallery(imagePaths);
                break;
            case Constants.kAVATAR_PICK:
                // This local strAvatar hides the field; the field is set only through
                // didSelectAvatar and setAvatar.
                String strAvatar = imageReturnedIntent.getExtras().getString("avatar");
                didSelectAvatar(strAvatar);
                break;
            case Constants.kCAMERA:
                didFinishTakingPicture();
                break;

        }

    }


    /**
     * Opens the same birthday picker as the focus listener in initUI, starting from the current
     * birthday or today, and writes the picked date and its short text back the same way.
     */
    View.OnClickListener mDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final Calendar calendarDatePicker = Calendar.getInstance();
            if (dateBirthday != null)
                calendarDatePicker.setTime(dateBirthday);

            DatePickerDialog dpDialog = new DatePickerDialog(KREditKlassStudentActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    dateBirthday = DateUtil.convertIntToDate(monthOfYear, dayOfMonth, year);


                    edtBirthday.setText(DateUtil.convertDateToShortPrettyString(KREditKlassStudentActivity.this, dateBirthday));
                }
            }, calendarDatePicker.get(Calendar.YEAR), calendarDatePicker.get(Calendar.MONTH), calendarDatePicker.get(Calendar.DAY_OF_MONTH));
            dpDialog.show();
        }
    };
}
