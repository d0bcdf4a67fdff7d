/*
 * Screen for adding a new student or editing one named by the "studentID" intent extra. onCreate
 * makes sure a user is connected. initVariable then resolves the student, reloading the user's
 * students once if needed. initUI wires the views and listeners, updateUI copies the working
 * fields into them, and checkValid shows Save only once the form is complete. For a new student,
 * saving first asks the server for similar students, and any matches go to a check screen whose
 * answer returns through onActivityResult. After the record is saved, one pending photo change is
 * applied: a cropped bitmap, a picked avatar URL, or removal.
 */
package co.velvovex.klassroom.activity.student;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRListAvatarsActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.AppUtil;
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

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KREditStudentActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private TextView navTitle, txtHint;
    private ImageButton btnBack;

    private EditText edtFirstName, edtLastName;
    private DoubleHintEditText edtBirthday;
    private FloatLabeledEditText viewBirthday;
    private Spinner spnRelation;

    private RadioButton rbMale, rbFemale;
    private RadioGroup rgGender;

    private Button btnSave, btnDelete;

    /**
     * Starts as an empty student for the add path. The edit path replaces it with the user's
     * stored student, and a successful save replaces it with the copy the server returns.
     */
    private KRStudent mStudent = new KRStudent();

    /**
     * Null means no birthday has been picked yet, which keeps Save hidden in checkValid.
     */
    private Date dateBirthday;
    /**
     * Stays null until the spinner reports a selection or an existing student supplies one.
     */
    private KRRelationship savedRelationship;
    /**
     * Defaults to true, so a new student opens with the male button checked in updateUI.
     */
    private boolean isMale = true;

    //avatar
    private RelativeLayout blockProfile;
    private ImageView imgProfile;
    /**
     * URL of an avatar picked from the avatar list. setAvatar and setSavedImage keep at most one
     * of strAvatar and savedImage non-null.
     */
    private String strAvatar;
    /**
     * Cropped bitmap waiting to be uploaded after the student record is saved.
     */
    private Bitmap savedImage = null;
    private LinearLayout layoutRole;
    /**
     * Set only by _initAfter, so it is true just for an existing student. It decides the title and
     * whether Delete is shown, and it lets saveStudent skip the duplicate check.
     */
    private boolean isEdit;

    /**
     * Opens a date picker at dateBirthday, or at today when none is set. The picked date is
     * written back to dateBirthday and shown as a short string in the birthday field.
     */
    View.OnClickListener mDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar calInit = Calendar.getInstance();
            if (dateBirthday != null) {
                calInit.setTime(dateBirthday);
            }
            new DatePickerDialog(KREditStudentActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // The picker reports month zero-based, as Calendar does, and it is passed to
                    // DateUtil unchanged.
                    dateBirthday = DateUtil.convertIntToDate(month, dayOfMonth, year);
                    edtBirthday.setText(DateUtil.convertDateToShortPrettyString(KREditStudentActivity.this, dateBirthday));
                }
            }, calInit.get(Calendar.YEAR),
                    calInit.get(Calendar.MONTH),
                    calInit.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_student);
        // initVariable reads getUser(), so with no user a connection is made first and
        // initialisation continues from its success callback.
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
        // The "studentID" extra selects edit mode. Without it the screen adds a new student using
        // the empty mStudent.
        if (getIntent().hasExtra("studentID")) {
            String strStudentId = getIntent().getStringExtra("studentID");
            // Looks the id up among the user's loaded students. On a miss the students are
            // reloaded and looked up once more, and if the id is still not found the screen
            // closes.
            mStudent = KRClient.getInstance().getUser().getStudents().get(strStudentId);
            if (mStudent == null) {
                KRClient.getInstance().getUser().loadStudents(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        mStudent = KRClient.getInstance().getUser().getStudents().get(strStudentId);
                        if (mStudent == null) {
                            goBack();
                            return;
                        }
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else {
            // Add path: _initAfter is skipped, so isEdit stays false and the birthday and
            // relationship start null.
            initUI();
            updateUI();
            checkValid();
        }
    }

    /**
     * Copies the student's gender, birthday and relationship into the working fields before
     * initUI, because initUI reads savedRelationship to preselect the spinner. A gender of "m" in
     * any case means male and any other value means female. A missing birthday becomes today, so
     * the form can be valid at once.
     */
    public void _initAfter() {
        isEdit = true;
        isMale = mStudent.getGender().equalsIgnoreCase("m");
        dateBirthday = mStudent.getDob() == null ? new Date() : mStudent.getDob();
        savedRelationship = mStudent.getRelationship();
        initUI();
        updateUI();
        checkValid();
    }

    public void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        edtFirstName = findViewById(R.id.edt_addstudent_firstname);
        edtLastName = findViewById(R.id.edt_addstudent_lastname);
        rgGender = findViewById(R.id.rg_addstudent_gender);
        rbMale = findViewById(R.id.rg_addstudent_male);
        rbFemale = findViewById(R.id.rg_addstudent_female);
        edtBirthday = findViewById(R.id.edt_addstudent_birthday);
        viewBirthday = findViewById(R.id.viewBirthday);
        spnRelation = findViewById(R.id.spn_addstudent_relation);
        layoutRole = findViewById(R.id.layout_editstudent_role);
        imgProfile = findViewById(R.id.comment_imgUser);
        blockProfile = findViewById(R.id.blockProfile);

        // The spinner lists every relationship except self. A spinner position i maps to
        // relationship.get(i), and indexOf on the same list maps a stored value back to a
        // position.
        final ArrayList<KRRelationship> relationship = new ArrayList<>();
        for (KRRelationship r : KRRelationship.values()) {
            if (r == KRRelationship.self) continue;
            relationship.add(r);
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, relationship);
        spnRelation.setAdapter(adapter);
        if (savedRelationship != null) {
            spnRelation.setSelection(relationship.indexOf(savedRelationship));
        }
        // Spinner also reports its initial selection, so savedRelationship is normally set even
        // without a tap. Only the text watcher reruns checkValid.
        spnRelation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                savedRelationship = relationship.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                goBack();
            }
        });

        btnSave = findViewById(R.id.btnSave);
        btnDelete = findViewById(R.id.btn_addstudent_delete);

        btnDelete.setVisibility(View.GONE);

        btnSave.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        // A "klassID" extra keeps Delete hidden. updateUI applies the same rule after setting
        // visibility by isEdit, so that rule decides the final state.
        if (getIntent().hasExtra("klassID")) {
            btnDelete.setVisibility(View.GONE);
        }

        // No input type plus the no-op key listener further down stops typing, so the birthday
        // text changes only through the date picker.
        edtBirthday.setInputType(InputType.TYPE_NULL);
        edtBirthday.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                // Focus is dropped straight away so that the next tap gains focus again and
                // reopens the picker.
                edtBirthday.clearFocus();
                if (hasFocus) {
                    Calendar calInit = Calendar.getInstance();
                    if (dateBirthday != null) {
                        calInit.setTime(dateBirthday);
                    }
                    DatePickerDialog dialog = new DatePickerDialog(KREditStudentActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            // dateBirthday is assigned before setText, so the text watcher's
                            // checkValid already sees the new date.
                            dateBirthday = DateUtil.convertIntToDate(month, dayOfMonth, year);
                            edtBirthday.setText(DateUtil.convertDateToShortPrettyString(KREditStudentActivity.this, dateBirthday));
                        }
                    }, calInit.get(Calendar.YEAR),
                            calInit.get(Calendar.MONTH),
                            calInit.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            }
        });

        // Within the radio group, checking one button unchecks the other. Both listeners then fire
        // and agree on isMale; for example, tapping Female gives false from both.
        rbMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isMale = isChecked;
            }
        });
        rbFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isMale = !isChecked;
            }
        });

        blockProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTakePhotosDialog();
            }
        });


        // Reruns checkValid on every change to the first name, last name or birthday text.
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
        edtBirthday.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                return 0;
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
     * Pushes mStudent and the working fields into the views. It runs after initUI because it needs
     * the bound views.
     */
    public void updateUI() {
        edtFirstName.setText(mStudent.getFirstName());
        edtLastName.setText(mStudent.getLastName());
        rbMale.setChecked(isMale);
        rbFemale.setChecked(!isMale);

        // A null or blank thumbnail URL shows the default profile image. Otherwise Picasso loads
        // the URL, using the default image as placeholder and on error.
        if (mStudent.getThumbImageUrl() == null || mStudent.getThumbImageUrl().trim().isEmpty()) {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        } else {
            Picasso.with(this).load(mStudent.getThumbImageUrl()).fit().centerCrop()
                    .placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop()
                    .into(imgProfile);
        }

        // In edit mode dateBirthday is never null here. In add mode the field stays empty until a
        // date is picked.
        if (dateBirthday != null) {
            edtBirthday.setText(DateUtil.convertDateToShortPrettyString(this, dateBirthday));
        }
        // Delete is visible only when editing and no "klassID" extra is present.
        if (isEdit) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }
        if (getIntent().hasExtra("klassID")) {
            btnDelete.setVisibility(View.GONE);
        }

        layoutRole.setVisibility(View.VISIBLE);
        navigationHeaderView.lblTitle.setText(getString(isEdit ? R.string.str_title_student_edit : R.string.str_title_student_add));
    }

    @Override
    public void onClick(View view) {
        // Save and Delete share this activity as their listener and are told apart by view id.
        switch (view.getId()) {
            case R.id.btnSave:
                saveStudent();
                break;
            case R.id.btn_addstudent_delete:
                deleteStudent();
                break;
            default:
                break;
        }
    }

    public void goBack() {
        NavigationContoller.getInstance().pop(navigationName, this);
    }

    /**
     * Copies the form into mStudent, keeping both the Date and the displayed birthday text. In
     * edit mode the student is saved directly; a new student first goes through checkStudent.
     */
    public void saveStudent() {
        mStudent.setFirstName(edtFirstName.getText().toString());
        mStudent.setLastName(edtLastName.getText().toString());

        mStudent.setDob(dateBirthday);
        mStudent.setDOBString(edtBirthday.getText().toString());

        mStudent.setGender(isMale ? "m" : "f");
        mStudent.setRelationship(savedRelationship);

        if (!isEdit) {
            ProgressDlg.showProcess(this, getString(R.string.str_guide_checkstudent));
            KRClient.getInstance().getUser().checkStudent(mStudent, new KRApiHandler<ArrayList<KRStudent>>() {
                @Override
                public void onSuccess(ArrayList<KRStudent> students) {
                    ProgressDlg.closeprocess(KREditStudentActivity.this);
                    // An empty list means no similar student exists, so the user confirms
                    // creation. Otherwise the matches are shown on the check screen.
                    if (students.size() == 0) {
                        createChild();
                    } else {
                        confirmStudents(students);
                    }
                }

                @Override
                public void onError(KRException ex) {
                    ProgressDlg.closeprocess(KREditStudentActivity.this);
                    MessageDialog.showAlertMsg(KREditStudentActivity.this, getString(R.string.app_name), ex.getLocalizedMessage());
                    super.onError(ex);
                }
            });
        } else {
            saveFinalStudent();
        }
    }

    /**
     * Asks the user to confirm creating the student, and only the positive button goes on to
     * saveFinalStudent.
     */
    public void createChild() {
        MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_dialog_content_student_create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveFinalStudent();
            }
        }, null);
    }

    /**
     * Sends the draft student and the candidate list as serialized extras. The TypeToken carries
     * the generic list type, and the answer returns under kCHECK_STUDENT.
     */
    public void confirmStudents(ArrayList<KRStudent> students) {
        Intent intent = new Intent(this, KRCheckStudentActivity.class);
        intent.putExtra("student", AppUtil.serializeObject(mStudent));
        intent.putExtra("students", AppUtil.serializeObject(students, new TypeToken<ArrayList<KRStudent>>() {
        }.getType()));
        startActivityForResult(intent, Constants.kCHECK_STUDENT);
    }

    /**
     * Save is disabled while the request runs so a second tap cannot submit again. On success
     * mStudent is replaced by the server's copy before any photo call is made on it. Photo changes
     * are tried in order: uploaded bitmap, then avatar URL, then removal, otherwise none. For
     * example, picking an avatar after choosing Remove clears removed, so the avatar branch runs.
     */
    public void saveFinalStudent() {
        //save Student
        btnSave.setEnabled(false);
        ProgressDlg.showProcess(this, getString(R.string.str_guide_savestudent));
        KRClient.getInstance().getUser().saveStudent(mStudent, new KRApiHandler<KRStudent>() {
            @Override
            public void onSuccess(KRStudent student) {
                mStudent = student;
                if (savedImage != null) {
                    mStudent.setPhoto(savedImage, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditStudentActivity.this);
                            goBack();
                        }

                        @Override
                        public void onError(KRException ex) {
                            ProgressDlg.closeprocess(KREditStudentActivity.this);
                            btnSave.setEnabled(true);
                            MessageDialog.showAlertMsg(KREditStudentActivity.this, getString(R.string.str_title_error), ex.getMessage());
                        }
                    });
                } else if (strAvatar != null) {
                    mStudent.setAvatar(strAvatar, new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditStudentActivity.this);
                            btnSave.setEnabled(true);
                            goBack();
                        }

                        @Override
                        public void onError(KRException ex) {
                            ProgressDlg.closeprocess(KREditStudentActivity.this);
                            btnSave.setEnabled(true);
                            MessageDialog.showAlertMsg(KREditStudentActivity.this, getString(R.string.str_title_error), ex.getMessage());
                        }
                    });
                } else if (removed) {
                    mStudent.removePhoto(new KRApiHandler() {
                        @Override
                        public void onError(KRException krException) {
                            ProgressDlg.closeprocess(KREditStudentActivity.this);
                            btnSave.setEnabled(true);
                            MessageDialog.showErrorAlert(KREditStudentActivity.this, krException);
                        }

                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditStudentActivity.this);
                            goBack();
                        }
                    });
                } else {
                    ProgressDlg.closeprocess(KREditStudentActivity.this);
                    goBack();
                }
            }

            @Override
            public void onError(KRException ex) {
                ProgressDlg.closeprocess(KREditStudentActivity.this);
                btnSave.setEnabled(true);
                MessageDialog.showAlertMsg(KREditStudentActivity.this, getString(R.string.str_title_error), ex.getMessage());
            }
        });
    }

    /**
     * Deletes only after the user confirms, by the student's id. On success the navigation is
     * dismissed rather than popped.
     */
    public void deleteStudent() {
        MessageDialog.showAlertMsg(this, getString(R.string.str_dialog_title_student_delete), getString(R.string.str_dialog_content_student_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ProgressDlg.showProcess(KREditStudentActivity.this, getString(R.string.str_progress_student_delete));
                KRClient.getInstance().getUser().deleteStudent(mStudent.getId(), new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KREditStudentActivity.this);
                        NavigationContoller.getInstance().dismiss(navigationName, KREditStudentActivity.this);
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(KREditStudentActivity.this);
                        MessageDialog.showAlertMsg(KREditStudentActivity.this, getString(R.string.str_title_error), exception.getMessage());
                    }
                });
            }
        }, null);
    }

    /**
     * Save is hidden rather than disabled until both names are non-blank after trimming and a
     * birthday and relationship are set. For example, a first name of "  " trims to empty and
     * hides Save.
     */
    public void checkValid() {
        if (edtFirstName.getText().toString().trim().isEmpty() ||
                edtLastName.getText().toString().trim().isEmpty() ||
                dateBirthday == null ||
                savedRelationship == null) {
            btnSave.setVisibility(View.GONE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The photo menu needs camera and storage permissions. If any is missing they are requested
     * under kPERMISSION_CAMERA_STORAGE, and onPermissionsGranted reopens this menu.
     */
    private void showTakePhotosDialog() {
        final String[] perms = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (EasyPermissions.hasPermissions(this, perms)) {
            final CharSequence[] items = {getString(R.string.str_label_gallery), getString(R.string.str_label_avatar),
                    getString(R.string.str_label_camera), getString(R.string.str_label_remove_picture), getString(R.string.str_label_cancel)};
            final AlertDialog.Builder builder = new AlertDialog.Builder(KREditStudentActivity.this);
            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Indexes follow the items array: 0 gallery, 1 avatar list, 2 camera, 3
                    // remove, 4 cancel.
                    if (i == 0) {
                        chooseFromGallery();
                    }
                    if (i == 1) {
                        chooseAvatar();
                    }
                    if (i == 2) {
                        takePhoto();
                    }
                    if (i == 3) {
                        removePicture();
                    }
                    if (i == 4) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }


    //Avatar
    private void removePicture() {
        // removed is set first. setSavedImage(null) and setAvatar(null) reset it only in their
        // non-null branches, so the flag survives and saveFinalStudent removes the stored photo.
        removed = true;
        setSavedImage(null);
        setAvatar(null);
    }

    /**
     * True means the next save should remove the student's photo. Choosing a new image or avatar
     * clears it.
     */
    boolean removed = false;

    /**
     * A non-null bitmap replaces any picked avatar and cancels a pending removal. Null only
     * restores the default preview.
     */
    private void setSavedImage(Bitmap image) {
        savedImage = image;
        if (image != null) {
            strAvatar = null;
            imgProfile.setImageBitmap(image);
            removed = false;
        } else {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        }
    }

    /**
     * A non-null URL drops any pending bitmap and camera URI and cancels a pending removal, then
     * previews the avatar through Picasso.
     */
    private void setAvatar(String strAvatar) {
        this.strAvatar = strAvatar;
        if (strAvatar != null) {
            savedImage = null;
            fileUri = null;
            Picasso.with(this).load(strAvatar).fit().centerCrop()
                    .placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop()
                    .into(imgProfile);
            removed = false;
        } else {
            imgProfile.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_profile));
        }
    }

    private void chooseFromGallery() {
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }


    /**
     * The avatar list returns its pick under kAVATAR_PICK in the "avatar" extra.
     */
    private void chooseAvatar() {
        Intent intent = new Intent(this, KRListAvatarsActivity.class);
        startActivityForResult(intent, Constants.kAVATAR_PICK);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    private Uri fileUri;
    String filename;

    /**
     * The file name comes from the current time in milliseconds. The camera writes to fileUri
     * through EXTRA_OUTPUT, and didFinishTakingPicture reads that same field when kCAMERA returns.
     */
    public void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        filename = "IMG-" + new Date().getTime();
        fileUri = KRFileManageUtil.getFinalUriForName(this, filename, "image/jpeg", "jpg", false);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraIntent, Constants.kCAMERA);
    }

    public void didSelectAvatar(String url) {
        setAvatar(url);
    }

    public void didFinishTakingPicture() {
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    /**
     * The media helper turns the picked paths into local files. The first non-null file goes to
     * the cropper with guidelines and quality 80, and its result comes back under the cropper's
     * request code.
     */
    public void didSelectImagesFromGallery(List<String> result) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, result, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> images, List<File> localPaths) {
                // pick the first non-null file
                File f = null;
                for (File file : localPaths) {
                    f = file;
                    if (f != null) {
                        break;
                    }
                }
                // With no usable file the cropper is not started and an import error is shown
                // instead.
                if (f != null) {
                    CropImage.activity(Uri.fromFile(f)).setGuidelines(CropImageView.Guidelines.ON).setOutputCompressQuality(80).start(KREditStudentActivity.this);
                } else {
                    MessageDialog.showErrorAlert(KREditStudentActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    /**
     * Remembers the cropped URI, has the helper produce a bitmap, and routes that bitmap through
     * setSavedImage so the preview and the avatar and removal state update together.
     */
    public void didEditPhoto(final Uri uri) {
        fileUri = uri;
        KRManageMediaUtil.didEditPhoto(this, uri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap bitmap, File file) {
                savedImage = bitmap;
                filename = null;
                setSavedImage(savedImage);
            }
        });

    }

    /**
     * Forwards the result to EasyPermissions so it can call onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the camera and storage request reopens the photo menu once permission is granted.
        switch (requestCode) {
            case Constants.kPERMISSION_CAMERA_STORAGE: {
                showTakePhotosDialog();
                break;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, is ignored for every request code
        // except the cropper's, which also reports its error result.
        if (resultCode != RESULT_OK && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            return;
        }
        switch (requestCode) {
            case Constants.kAVATAR_PICK: {
                // Reads the chosen avatar URL that the avatar list put in its result extras.
                didSelectAvatar(data.getExtras().getString("avatar"));
                break;
            }
            case Constants.kGALLERY_MULTIPLE: {
                didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                break;
            }
            case Constants.kCAMERA: {
                didFinishTakingPicture();
                break;
            }
            // A successful crop passes the new image URI on. The cropper's error code shows an
            // import error, and any other result does nothing.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    didEditPhoto(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    MessageDialog.showErrorAlert(this, new KRException(getString(R.string.str_img_import_error)));
                }
                break;
            }
            case Constants.kCHECK_STUDENT: {
                // Without a "create" extra the default is true, so creation is still offered.
                // False closes the screen without saving.
                if (data.getBooleanExtra("create", true)) {
                    createChild();
                } else {
                    goBack();
                }
                break;
            }
        }
    }
}
