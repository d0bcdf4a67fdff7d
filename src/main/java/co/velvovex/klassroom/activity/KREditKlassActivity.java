/*
 * Lets the user edit an existing class and save it. The class is looked up by the "klassID" extra
 * in the client's cache, or the class list is fetched first; the form is then filled from a copy
 * of it, and every edit, picker result and image choice lands on that copy and on a few saved*
 * fields. checkValid runs after each change and shows the save button only when the required
 * fields are filled, a school and language are chosen and capacity parses above zero. Saving sends
 * the copy with save() and then, only if a new picture was cropped, uploads it as the cover.
 * School, dates and the picture come back through pickers, dialogs and onActivityResult.
 */
package co.velvovex.klassroom.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.school.KRSchoolListActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.DoubleHintEditText;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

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

public class KREditKlassActivity  extends BaseActivity  implements EasyPermissions.PermissionCallbacks {
    private DoubleHintEditText edtFullName;
    private DoubleHintEditText edtSchool;
    private EditText edtLevel;
    private EditText edtTopic;
    private EditText edtCapacity;
    private DoubleHintEditText edtFrom;
    private DoubleHintEditText edtTo;
    private Switch swtChat;
    private Switch swtKys;
    private Switch swtComment;
    private Switch swtCommentValidation;

    private TextView edtClassName;

    private TextView txtHint;
    private Spinner spnRole;
    private EditText edtPosition;
    private Spinner spnLanguage;

    /**
     * Role choices in spinner order: position 0 is teacher, 1 is administration, 2 is
     * parentrelative. onItemSelected and the preselection in initUI both map positions through
     * this list.
     */
    ArrayList<KRMemberType> type;

    /**
     * The class as found in the client cache; the form writes only to klass, which is made from
     * mklass.copy().
     */
    KRKlass mklass;
    String filename;
    KRKlass klass;
    private ImageView imgKlassPicture;
    private TextView btnCamera;

    private TextView btnNext;

    /**
     * One calendar shared by both date pickers, so a picker without its own date opens on whatever
     * date was last picked in either field.
     */
    final Calendar myCalendar = Calendar.getInstance();

    private Date dateStart, dateEnd;
    Bitmap savedImage;
    private Uri fileUri;
    /**
     * Null while the spinner shows the placeholder at position 0; a null value keeps the save
     * button hidden.
     */
    private KRLanguage savedLanguage;
    /**
     * School that checkValid checks and saveKlass writes back. It is seeded from the class and
     * replaced only by an OK result from the school picker.
     */
    private KRSchool savedSchool;
    private KRMemberType savedType;
    /**
     * Copy of the language catalogue; initVariables puts a placeholder at index 0, so real
     * languages sit one position later than in KRLanguage.languages().
     */
    final ArrayList<KRLanguage> languages = new ArrayList<KRLanguage>(KRLanguage.languages());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_class);
        initVariables();
    }

    private void initVariables() {
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);

        btnNext = (TextView)findViewById(R.id.editKlass_btnSave);

        edtFullName = (DoubleHintEditText)findViewById(R.id.edt_classsetting_fullname);
        edtLevel = (EditText)findViewById(R.id.edt_classsetting_level);
        edtTopic = (EditText)findViewById(R.id.edt_classsetting_topic);
        edtSchool = (DoubleHintEditText)findViewById(R.id.edtSchool);
        edtFrom = (DoubleHintEditText)findViewById(R.id.edt_classsetting_periodstart);
        edtTo = (DoubleHintEditText)findViewById(R.id.edt_classsetting_periodend);
        swtChat = (Switch)findViewById(R.id.swt_classsetting_chat);
        swtKys = (Switch)findViewById(R.id.swtKys);
        swtComment = (Switch)findViewById(R.id.swt_classsetting_comment);
        swtCommentValidation = (Switch)findViewById(R.id.switchModerate);
        imgKlassPicture = (ImageView)findViewById(R.id.img_classinfo_picture);
        btnCamera = (TextView)findViewById(R.id.txt_classinfo_edit);
        edtClassName = (TextView)findViewById(R.id.editKlass_txtName);
        txtHint = (TextView)findViewById(R.id.txt_classposition_hint);
        txtHint.setVisibility(View.VISIBLE);
        spnRole = (Spinner)findViewById(R.id.spn_classposition_role);
        edtPosition = (EditText)findViewById(R.id.edt_classposition_position);
        spnLanguage = (Spinner)findViewById(R.id.spn_classsetting_postlanguage);
        edtCapacity = (EditText)findViewById(R.id.editKlass_capacity);

        type = new ArrayList<>();
        type.add(KRMemberType.teacher);
        type.add(KRMemberType.administration);
        type.add(KRMemberType.parentrelative);
        ArrayAdapter<KRMemberType> typeAttachments = new ArrayAdapter<KRMemberType>(this, android.R.layout.simple_spinner_dropdown_item, type);
        spnRole.setAdapter(typeAttachments);
        spnRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                savedType = type.get(position);
                checkValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });

        // With the placeholder at 0, a spinner position maps straight to a list index, and indexOf
        // in _initAfter returns the shifted position. For example, the first catalogue language is
        // at position 1.
        languages.add(0, new KRLanguage(null, getString(R.string.str_select_language)));
        ArrayAdapter<KRLanguage> adapter = new ArrayAdapter<KRLanguage>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        spnLanguage.setAdapter(adapter);
        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder and gives null, which hides the save button; any
                // other position keeps the matching language.
                savedLanguage = position > 0 ? languages.get(position) : null;
                checkValid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });

        // Text watcher for the field set here; each edit of these fields runs checkValid again.
        TextWatcher mTextChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                checkValid();
            }
        };
        this.edtLevel.addTextChangedListener(mTextChangeListener);
        this.edtCapacity.addTextChangedListener(mTextChangeListener);
        this.edtPosition.addTextChangedListener(mTextChangeListener);
        this.edtTopic.addTextChangedListener(mTextChangeListener);
        this.edtSchool.addTextChangedListener(mTextChangeListener);
        this.edtFrom.addTextChangedListener(mTextChangeListener);
        this.edtTo.addTextChangedListener(mTextChangeListener);

        // Blocks typing: school and dates are only set through their pickers
        KeyListener keyListerner = new KeyListener() {
            // 0 is InputType.TYPE_NULL, so the field asks the soft keyboard for no text input.
            @Override
            public int getInputType() {
                return 0;
            }

            @Override
            public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
                // Returning false for each key means no keystroke edits the text; only setText
                // from the picker callbacks changes it.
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
        };
        this.edtSchool.setKeyListener(keyListerner);
        this.edtFrom.setKeyListener(keyListerner);
        this.edtTo.setKeyListener(keyListerner);

        final String klassId = getIntent().getStringExtra("klassID");
        // Cache lookup first; it can return null when the class list has not been loaded yet.
        mklass =  KRClient.getInstance().getKlasses().get(klassId);
        if (mklass == null) {
            // Fetch the class list and look again. If the class is still missing, the screen
            // closes with RESULT_CANCELED and the form is never built.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    mklass =  KRClient.getInstance().getKlasses().get(klassId);
                    if (mklass == null) {
                        onBack();
                        return;
                    }
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // From here on every edit goes to klass, never to mklass, so closing without saving leaves
        // mklass unchanged by this screen.
        klass = mklass.copy();

        if (klass.getLanguage() != null) {
            // Preselect the class's language; selecting a position other than 0 also sets
            // savedLanguage through the spinner listener.
            spnLanguage.setSelection(languages.indexOf(KRLanguage.language(klass.getLanguage())));
        }

        edtSchool.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                // The school field works as a button: gaining focus opens the school list instead
                // of letting the user type.
                if (hasFocus) {
                    ExtensionsKt.disableForTime(edtSchool, 1_000);
                    Intent intent = new Intent(KREditKlassActivity.this, KRSchoolListActivity.class);
                    if (klass.getSchool() != null) {
                        // The current school is passed in serialized form so the list can start
                        // from it.
                        intent.putExtra("school", AppUtil.<KRSchool>serializeObject(klass.getSchool()));
                    }
                    startActivityForResult(intent, Constants.kSCHOOL_SELECT);
                    KREditKlassActivity.this.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    // Dropping focus lets the next tap gain focus again and reopen the list. A
                    // field that stayed focused would not report hasFocus true on a second tap.
                    edtSchool.clearFocus();
                }
            }
        });

        final DatePickerDialog.OnDateSetListener startDatePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date fields change; the time of day already in myCalendar is kept.
                // DatePicker's month is zero-based like Calendar.MONTH, so March arrives as 2 and
                // is stored as 2.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
                updateTextFieldStartDate();
            }
        };

        this.edtFrom.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                // Open the picker on the saved start date if there is one. Otherwise it opens on
                // myCalendar's current value, which may be today or the date last picked in the
                // end field.
                if (dateStart != null) {
                    myCalendar.setTime(dateStart);
                }
                new DatePickerDialog(KREditKlassActivity.this, startDatePicker, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                // Same focus release as the school field, so each tap opens a fresh dialog.
                edtFrom.clearFocus();
                }
            }
        });

        final DatePickerDialog.OnDateSetListener endDatePicker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
                updateTextFieldEndDate();
            }
        };

        this.edtTo.setOnFocusListener(new DoubleHintEditText.OnFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    // Same rule as the start field, using dateEnd.
                    if (dateEnd != null) {
                        myCalendar.setTime(dateEnd);
                    }
                    new DatePickerDialog(KREditKlassActivity.this, endDatePicker, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    edtTo.clearFocus();
                }
            }
        });

        initUI();
    }

    private void initUI() {
        navigationHeaderView.lblTitle.setText(getString(R.string.str_title_class_edit));
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KREditKlassActivity.this.onBack();
            }
        });
        // Without a cover URL the image view keeps its layout default. Picasso shows the classroom
        // drawable while loading and on failure.
        if(klass.getCoverThumbUrl() != null) {
            Picasso.with(this).load(klass.getCoverThumbUrl()).fit().centerCrop()
                    .placeholder(R.drawable.classroom)
                    .fit().centerCrop()
                    .error(R.drawable.classroom)
                    .fit().centerCrop()
                    .into(imgKlassPicture);
        }

        edtClassName.setText(klass.getKey());
        edtFullName.setText(klass.getName());
        edtLevel.setText(klass.getLevel());
        edtTopic.setText(klass.getTopic());
        // dateStart and dateEnd are set together with their text, so a non-empty date field always
        // has a Date behind it for saveKlass.
        if (klass.getStartDate() != null) {
            dateStart = klass.getStartDate();
            edtFrom.setText(DateUtil.convertDateToShortPrettyString(this, dateStart));
        }
        if (klass.getEndDate() != null) {
            dateEnd = klass.getEndDate();
            edtTo.setText(DateUtil.convertDateToShortPrettyString(this, dateEnd));
        }

        swtChat.setChecked(klass.getMembersChat());
        swtKys.setChecked(klass.getKys());
        swtComment.setChecked(klass.getComment());
        swtCommentValidation.setChecked(klass.getCommentValidation());

        // The full-name field has no watcher from initVariables. It is attached only after the
        // text is set, so the initial fill is covered by the explicit checkValid at the end of
        // initUI.
        edtFullName.addTextChangedListener(mTextChangeListener);
        edtCapacity.addTextChangedListener(mTextChangeListener);
        edtLevel.addTextChangedListener(mTextChangeListener);
        edtTopic.addTextChangedListener(mTextChangeListener);

        // Switch values never affect validity; toggling only runs the check again.
        swtChat.setOnCheckedChangeListener(mSwitchListener);
        swtKys.setOnCheckedChangeListener(mSwitchListener);
        swtComment.setOnCheckedChangeListener(mSwitchListener);

        if (klass.getMember() != null) {
            edtPosition.setText(klass.getMember().getPosition());
            // Preselect the member's role; savedType is set through the spinner listener.
            spnRole.setSelection(type.indexOf(klass.getMember().getType()));
        }

        // The capacity is shown as its integer value; "0" would keep the save button hidden
        // because capacityValue must be above zero.
        edtCapacity.setText(String.valueOf(klass.getCapacity()));

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveKlass();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addImage();
            }
        });

        // Seeding savedSchool from the class lets an unchanged school count as chosen without
        // opening the picker.
        this.savedSchool = this.klass.getSchool();
        if (klass.getSchool() != null) {
            edtSchool.setText(klass.getSchool().toString());
        }
        // One full evaluation after all fields are filled, so the button state matches the loaded
        // data.
        checkValid();
    }

    /**
     * Listener for the chat, kys and comment switches.
     */
    CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            checkValid();
        }
    };

    /**
     * Field-level watcher used by initUI. The local one in initVariables has the same behaviour,
     * so either one ends in checkValid.
     */
    TextWatcher mTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable editable) {
            checkValid();
        }
    };

    /**
     * Hides (GONE, not disabled) the save button unless name, level, both dates and capacity are
     * non-empty, capacity parses above zero, and a language and school are chosen. Topic and
     * position are optional. For example, capacity "abc" makes capacityValue return 0 and the
     * button disappears.
     */
    public void checkValid() {
        if (this.edtFullName.getText().toString().isEmpty()
                || this.edtLevel.getText().toString().isEmpty()
                || this.edtFrom.getText().toString().isEmpty()
                || this.edtTo.getText().toString().isEmpty()
                || this.edtCapacity.getText().toString().isEmpty()
                || capacityValue() <= 0
                || this.savedLanguage == null
                || this.savedSchool == null) {
            this.btnNext.setVisibility(View.GONE);
        } else {
            this.btnNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Trimmed parse: " 25 " gives 25. Empty text, letters or a value beyond int range throw
     * NumberFormatException and give 0; "-3" gives -3. Both 0 and negative values fail checkValid.
     */
    private int capacityValue() {
        try {
            return Integer.parseInt(this.edtCapacity.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void onBack() {
        // Cancelled result, then finish, then the slide-down exit animation.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    private void updateTextFieldStartDate() {
        checkValid();
        // Reads the date the start listener just set in myCalendar. setText then triggers the
        // field's watcher, which also runs checkValid.
        dateStart = myCalendar.getTime();
        edtFrom.setText(DateUtil.convertDateToShortPrettyString(this, dateStart));
        checkValid();
    }

    private void updateTextFieldEndDate() {
        checkValid();
        // Same as the start date, stored in dateEnd and shown in the end field.
        dateEnd = myCalendar.getTime();
        edtTo.setText(DateUtil.convertDateToShortPrettyString(this, dateEnd));
        checkValid();
    }

    /**
     * Reached only through the save button, which checkValid shows only when capacity parses above
     * zero and savedLanguage is set. That makes Integer.valueOf and getId below work on checked
     * values, because they use the same trimmed text and field.
     */
    private void saveKlass() {
        klass.setName(edtFullName.getText().toString().trim());
        klass.setLevel(edtLevel.getText().toString().trim());
        klass.setTopic(edtTopic.getText().toString().trim());
        klass.setCapacity(Integer.valueOf(edtCapacity.getText().toString().trim()));
        klass.setStartDate(dateStart);
        klass.setEndDate(dateEnd);
        klass.setMembersChat(swtChat.isChecked());
        klass.setKys(swtKys.isChecked());
        klass.setCommentValidation(swtCommentValidation.isChecked());
        klass.setComment(swtComment.isChecked());
        klass.setAdminInfoPosition(edtPosition.getText().toString().trim());
        klass.setAdminInfoType(savedType);
        klass.setSchool(this.savedSchool);
        // The language is stored by id, not as the KRLanguage object.
        klass.setLanguage(this.savedLanguage.getId());

        ProgressDlg.showProcess(KREditKlassActivity.this, getString(R.string.str_guide_update_klass));
        // Two steps: save the fields first, then upload a cover only if a cropped image is
        // waiting. Each step shows its own progress dialog and closes it in both callbacks.
        klass.save(new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KREditKlassActivity.this);
                if (savedImage == null) {
                    // No new picture, so the screen closes as soon as the fields are saved.
                    finish();
                } else {
                    ProgressDlg.showProcess(KREditKlassActivity.this, getString(R.string.str_guide_upload_cover));
                    // fileUri holds the cropped image's URI set by didEditPhoto. If it cannot be
                    // resolved to a file, a null path goes to setCover along with the bitmap.
                    File file = KRFileManageUtil.getFinalFileFromUri(KREditKlassActivity.this, fileUri);
                    klass.setCover(savedImage, file == null ? null : file.getPath(), new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KREditKlassActivity.this);
                            finish();
                        }

                        // Field changes are already saved when this runs; only the cover failed.
                        // The screen stays open and shows the message.
                        @Override
                        public void onError(KRException exception) {
                            ProgressDlg.closeprocess(KREditKlassActivity.this);
                            MessageDialog.showAlertMsg(KREditKlassActivity.this, getString(R.string.str_title_error),exception.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onError(KRException exception) {
                // Save failed; the dialog closes and the form stays open with its edits, so the
                // user can try again.
                ProgressDlg.closeprocess(KREditKlassActivity.this);
                MessageDialog.showAlertMsg(KREditKlassActivity.this, getString(R.string.str_title_error),exception.getMessage());
            }
        });
    }

    private void addImage() {
        showTakePhotosDialog();
    }

    private void showTakePhotosDialog() {
        // All three permissions must be granted before the source dialog opens. Otherwise they are
        // requested under kPERMISSION_CAMERA_STORAGE, and onPermissionsGranted calls this method
        // again.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            final CharSequence[] items = { getString(R.string.str_label_gallery), getString(R.string.str_label_camera),
                    getString(R.string.str_label_cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The choice is matched by its label text, not by index, so reordering items
                    // keeps each action tied to its label.
                    if (items[i].equals(getString(R.string.str_label_gallery))) {
                        chooseFromGallery();
                    }
                    if (items[i].equals(getString(R.string.str_label_camera))) {
                        takePhoto();
                    }
                    if (items[i].equals(getString(R.string.str_label_cancel))) {
                        builder.setCancelable(true);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    private void chooseFromGallery() {
        // Gallery picker asked for one image; its result is handled under kGALLERY_MULTIPLE in
        // onActivityResult.
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name comes from the current epoch milliseconds, so two photos taken in different
        // milliseconds get different names.
        filename = "IMG-" + (new Date()).getTime();
        this.fileUri = KRFileManageUtil.getFinalUriForName(this, filename, "image/jpeg", "jpg", false);
        // With EXTRA_OUTPUT the camera writes the photo to fileUri. That is why the kCAMERA branch
        // passes fileUri on and does not read the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(takePictureIntent, Constants.kCAMERA);
    }

    public void didFinishTakingPicture() {
        // Passes the photo's URI on to KRManageMediaUtil.
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    public void didSelectImagesFromGallery(List<String> paths) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, paths, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> imgs, List<File> files) {

                File file = null;
                // Only the first non-null file is used; with none, an import error is shown and
                // nothing changes.
                for (File f : files) {
                    if (f != null) {
                        file = f;
                        break;
                    }
                }

                if (file != null) {
                    // Opens the cropper with guidelines and 80 percent output quality. Its result
                    // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(Uri.fromFile(file))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start(KREditKlassActivity.this);
                } else {
                    MessageDialog.showErrorAlert(KREditKlassActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    public void didEditPhoto(Uri uri) {
        // The cropped URI replaces the camera URI, so a later cover upload uses the cropped file.
        this.fileUri = uri;
        KRManageMediaUtil.didEditPhoto(this, uri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap img, File file) {
                // savedImage being non-null is what makes saveKlass upload a cover; the preview
                // updates at once, before saving.
                savedImage = img;
                filename = null;
                imgKlassPicture.setImageBitmap(savedImage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK returns here, including a cancelled school picker. In that case
        // the current school and any earlier image are left as they were. Crop results always
        // reach the switch so a crop error can be reported.
        if (resultCode != Activity.RESULT_OK && requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            return;
        }

        // Each request code belongs to one step: crop, gallery, camera or the school picker.
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // Only an OK crop changes the picture. A cropper error shows the import message,
                // and any other code, such as a cancel, changes nothing.
                if (resultCode == RESULT_OK) {
                    didEditPhoto(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    MessageDialog.showErrorAlert(KREditKlassActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
                break;
            case Constants.kGALLERY_MULTIPLE:
                // Matisse returns the chosen file paths.
                didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                break;
            case Constants.kCAMERA:
                didFinishTakingPicture();
                break;
            case Constants.kSCHOOL_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result with a "school" extra sets that school. An OK result without
                    // one clears the school and empties the field.
                    if (data != null && data.hasExtra("school")) {
                        klass.setSchool(AppUtil.<KRSchool>unserializeObject(data.getStringExtra("school"), KRSchool.class));
                        edtSchool.setText(klass.getSchool().toString());
                    } else {
                        klass.setSchool(null);
                        edtSchool.setText("");
                    }
                    // Keep savedSchool in step with the copy, then check again; a cleared school
                    // hides the save button.
                    this.savedSchool = klass.getSchool();
                    checkValid();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the camera and storage request is handled; a grant reopens the source dialog the
        // user first asked for.
        switch (requestCode) {
            case Constants.kPERMISSION_CAMERA_STORAGE:
                showTakePhotosDialog();
                break;
        }
    }

    /**
     * On denial nothing happens; tapping the camera button asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
