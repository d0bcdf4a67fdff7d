/*
 * Runs a form for creating or editing a class event: it fills the fields from an event passed in
 * the intent, lets the user choose start and end through a date dialog followed by a time dialog,
 * and sets a cover picture from the gallery or camera, which then goes through a cropper. All four
 * pickers write into one shared Calendar, and its time is copied into startDate or endDate after
 * each pick. The save button shows only while the title, start and end are all set. Saving returns
 * the event to the caller as a result, or, when an existing post was found from the klassID and
 * postID extras, asks about a reminder and sends that post with the event attached.
 */
package co.velvovex.klassroom.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives the permission callbacks from EasyPermissions so the picture dialog can open again once
 * camera and storage access are granted.
 */
public class KREventFormActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Output target handed to the camera app; after cropping it is overwritten with the cropped
     * image's uri.
     */
    private Uri fileUri;
    /**
     * Set only by a finished crop; saveEvent turns it into the cover file path on the event.
     */
    private Uri coverUri;
    /**
     * Base name of the camera output file, "IMG-" plus the current time in milliseconds; cleared
     * once a cropped image is processed.
     */
    String filename;
    /**
     * In the code shown, this flag only chooses between the edit and new header titles.
     */
    boolean editMode = false;
    /**
     * Both stay null until they are loaded from the event or picked; checkValid needs both to be
     * non-null before it shows the save button.
     */
    Date startDate, endDate;
    KRKlass klass;
    /**
     * Non-null only when both the klassID and postID extras are present; it switches saving from
     * returning a result to sending the post, and it shows the delete button.
     */
    KRPost post;
    /**
     * Starts as an empty event and is replaced when the "event" extra deserializes to a non-null
     * object.
     */
    KRPostEvent event = new KRPostEvent();

    EditText txtEventTitle, txtEventDescription, txtEventLocation, txtEventStart, txtEventEnd;
    ImageView btnCamera, imgCover;
    TextView btnNext;
    Button btnDelete;

    /**
     * Shared by the start and end pickers: the date listener sets year, month and day, then the
     * time listener sets hour and minute and zeroes seconds and milliseconds.
     */
    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Bitmap of the cropped cover; saveEvent copies it onto the event.
     */
    Bitmap savedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_form);
        // initVariables must run first, because initUI reads event, post and every view reference
        // that it assigns.
        initVariables();
        initUI();
    }

    private void initVariables(){
        navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
        editMode = getIntent().getBooleanExtra("editMode", false);
        txtEventTitle = (EditText)findViewById(R.id.eventForm_txtEventTitle);
        txtEventLocation = (EditText)findViewById(R.id.eventForm_txtEventLocation);
        txtEventDescription = (EditText)findViewById(R.id.eventForm_txtEventDescription);
        txtEventStart = (EditText)findViewById(R.id.eventForm_txtEventStart);
        txtEventEnd = (EditText)findViewById(R.id.eventForm_txtEventEnd);
        btnNext = (TextView)findViewById(R.id.eventForm_btnNext);
        btnCamera = (ImageView)findViewById(R.id.eventForm_btnCamera);
        imgCover = (ImageView)findViewById(R.id.eventForm_imgCover);
        btnDelete = (Button)findViewById(R.id.btnDelete);

        if(getIntent().hasExtra("event")){
            // If the string does not deserialize, the default empty event is kept and the form
            // opens blank.
            KRPostEvent event = AppUtil.unserializeObject(getIntent().getStringExtra("event"), KRPostEvent.class);
            if(event != null){
                this.event = event;
            }
        }

        if(getIntent().hasExtra("klassID") && getIntent().hasExtra("postID")){
            // The post is looked up in the client's cached klasses by the two ids; it is not
            // fetched from the server here.
            KRKlass klass = KRClient.getInstance().getKlasses().get(getIntent().getStringExtra("klassID"));
            this.post = klass.getPosts().get(getIntent().getStringExtra("postID"));
        }
    }

    private void initUI(){
        navigationHeaderView.lblTitle.setText(editMode ? R.string.str_title_event_edit : R.string.str_title_event_new);
        // The close button appears only when this screen is the root of its navigation stack.
        if(NavigationContoller.getInstance().isRoot(navigationName, this)){
            navigationHeaderView.enableCloseButton();
        }

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KREventFormActivity.this.onBack();
            }
        });

        // A remote thumbnail URL takes priority over a bitmap held in memory; the bitmap is used
        // only when there is no URL.
        if(event.getCoverThumbUrl() != null){
            Glide.with(this)
                    .load(event.getCoverThumbUrl())
                    .fitCenter()
                    .placeholder(R.drawable.classroom)
                    .fitCenter()
                    .error(R.drawable.classroom)
                    .fitCenter()
                    .dontAnimate()
                    .into(imgCover);
        }
        else if(event.getCoverImage() != null){
            imgCover.setImageBitmap(event.getCoverImage());
        }

        txtEventTitle.setText(event.getTitle());
        txtEventDescription.setText(event.getDescription());
        txtEventLocation.setText(event.getLocation());


        // Loading dates from an existing event also sets the fields that checkValid tests, so a
        // complete event shows the save button at once.
        if(event.getStartDate() != null){
            startDate = event.getStartDate();
            txtEventStart.setText(DateUtil.convertDateToPrettyString(startDate));
        }

        if(event.getEndDate() != null){
            endDate = event.getEndDate();
            txtEventEnd.setText(DateUtil.convertDateToPrettyString(endDate));
        }

        // Second step of choosing the start: it runs after the date dialog, so the calendar
        // already holds the picked day.
        final TimePickerDialog.OnTimeSetListener startTimePicker = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);

                updateTextFieldStartDate();
            }
        };

        // First step: it stores the day and then opens the time dialog, seeded with the calendar's
        // current hour and minute in the device's 12- or 24-hour format.
        final DatePickerDialog.OnDateSetListener startDatePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                new TimePickerDialog(KREventFormActivity.this, startTimePicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(KREventFormActivity.this)).show();
            }

        };

        txtEventStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(startDate != null){
                    // Without a startDate, the calendar keeps whatever it last held, either its
                    // creation time or the previous pick from either field.
                    myCalendar.setTime(startDate);
                }
                // Calendar months are zero-based, and both DatePickerDialog and the listener use
                // that same base, so no offset is needed.
                new DatePickerDialog(KREventFormActivity.this, startDatePicker,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        // The end pair mirrors the start pair, but writes its result into endDate.
        final TimePickerDialog.OnTimeSetListener endTimePicker = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);

                updateTextFieldEndDate();
            }
        };

        final DatePickerDialog.OnDateSetListener endDatePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                new TimePickerDialog(KREventFormActivity.this, endTimePicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(KREventFormActivity.this)).show();
            }

        };

        txtEventEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(endDate != null){
                    // Seeding from endDate makes the dialog open on the current end, not on the
                    // value the start picker left behind.
                    myCalendar.setTime(endDate);
                }
                new DatePickerDialog(KREventFormActivity.this, endDatePicker,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Deleting only makes sense for an existing post.
        btnDelete.setVisibility(post != null ? View.VISIBLE : View.GONE);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.showAlertMsg(KREventFormActivity.this, getString(R.string.str_dialog_title_delete_post), getString(R.string.str_dialog_content_delete_post), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only success is handled here: the screen is dismissed after the post is
                        // deleted.
                        post.delete(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                NavigationContoller.getInstance().dismiss(navigationName, KREventFormActivity.this);
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });

        // TYPE_NULL keeps the soft keyboard closed, so tapping these fields only opens the
        // pickers.
        txtEventStart.setInputType(InputType.TYPE_NULL);
        txtEventEnd.setInputType(InputType.TYPE_NULL);

        // Only the title is watched; date changes call checkValid from their own update methods.
        txtEventTitle.addTextChangedListener(new TextWatcher() {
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
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEvent();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addImage();
            }
        });

        // The initial check hides or shows the save button for the prefilled values.
        checkValid();
    }

    private void onBack(){
        // RESULT_CANCELED tells the caller that no event is being returned.
        setResult(RESULT_CANCELED);
        NavigationContoller.getInstance().pop(navigationName, this);
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    private void checkValid(){
        // The title is trimmed, so a title of only spaces counts as empty and keeps the button
        // hidden.
        if(txtEventTitle.getText().toString().trim().isEmpty() || startDate == null || endDate == null){
            btnNext.setVisibility(View.GONE);
        }
        else {
            btnNext.setVisibility(View.VISIBLE);
        }
    }

    private void updateTextFieldStartDate(){
        checkValid();
        // Calendar.getTime returns a new Date, so later picks that change myCalendar do not change
        // startDate.
        startDate = myCalendar.getTime();
        txtEventStart.setText(DateUtil.convertDateToPrettyString(startDate));
        checkValid();
    }

    private void updateTextFieldEndDate(){
        checkValid();
        // Start and end are not compared, so an end before the start is accepted here.
        endDate = myCalendar.getTime();
        txtEventEnd.setText(DateUtil.convertDateToPrettyString(endDate));
        checkValid();
    }

    private void saveEvent(){
        // The event is updated from the form every time, both for a new post and for an existing
        // one.
        event.setTitle(txtEventTitle.getText().toString().trim());

        if(txtEventLocation.getText() != null){
            event.setLocation(txtEventLocation.getText().toString().trim());
        }

        if(txtEventDescription.getText() != null){
            event.setDescription(txtEventDescription.getText().toString().trim());
        }

        // These null checks keep any dates that were loaded into the event.
        if(startDate != null) event.setStartDate(startDate);
        if(endDate != null) event.setEndDate(endDate);

        if(savedImage != null){
            event.setCoverImage(savedImage);
        }

        // If the uri cannot be turned into a file, the path is set to null.
        if(coverUri != null){
            File file = KRFileManageUtil.getFinalFileFromUri(this, coverUri);
            event.setCoverFilePath(file == null ? null : file.getPath());
        }

        if(post != null){
            // Yes sends the post with an event reminder; No sends it with the reminder cleared.
            MessageDialog.showAlertMsg(KREventFormActivity.this, getString(R.string.app_name), getString(R.string.remind_update_post), R.string.str_label_yes, R.string.str_label_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _finish(true);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _finish(false);
                }
            });
        }
        else {
            Intent intent = new Intent();
            // With no existing post, the caller gets the event in the "event" extra with
            // RESULT_OK, and the caller does the sending.
            intent.putExtra("event", event);
            setResult(RESULT_OK, intent);
            NavigationContoller.getInstance().pop(navigationName, KREventFormActivity.this);
        }
    }

    private void _finish(boolean remind){
        // The reminder type must be set before send, since the same post object is what gets
        // uploaded.
        if(remind)
            post.setRemindType(KRPostType.event);
        else
            post.setRemindType(null);

        post.setEvent(event);
        // The progress dialog is shown only when a cover bitmap is being uploaded; its maximum of
        // 100 matches the percent computed in onProgress.
        if(post.getEvent() != null && post.getEvent().getCoverImage() != null){
            ProgressDlg.showProgressProcess(KREventFormActivity.this, getString(R.string.str_guide_upload_event));
            ProgressDlg.pd.setMax(100);
        }

        // Disabling the button blocks a second send while this one runs; onError enables it again.
        btnNext.setEnabled(false);

        post.send(null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KREventFormActivity.this);
                NavigationContoller.getInstance().pop(navigationName, KREventFormActivity.this);
            }

            @Override
            public void onError(KRException exception) {
                ProgressDlg.closeprocess(KREventFormActivity.this);
                btnNext.setEnabled(true);
                MessageDialog.showAlertMsg(KREventFormActivity.this, getString(R.string.str_title_error), exception.getMessage());
            }

            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {

                // The progress dialog is updated only on the UI thread, and only if it was created
                // above.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ProgressDlg.pd != null){

                            // Multiplying by 1.0 first forces floating-point division: 512000 of
                            // 2048000 bytes gives 0.25 * 100 = 25, whereas plain long division
                            // would give 0.
                            int percent = (int)(1.0 * bytesWritten / totalSize * 100);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(percent);
                        }
                    }
                });
            }
        });
    }

    private void addImage(){
        showTakePhotosDialog();
    }

    private void showTakePhotosDialog() {
        // All three permissions must already be granted before the picture dialog opens.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if(EasyPermissions.hasPermissions(this, perms)){
            final CharSequence[] items = {getString(R.string.str_label_gallery), getString(R.string.str_label_camera), getString(R.string.str_label_cancel)};
            final AlertDialog.Builder builder = new AlertDialog.Builder(KREventFormActivity.this);
            builder.setTitle(getString(R.string.str_guide_picture));
            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    // The tapped item is matched by its label text against the same string
                    // resources used to build the list.
                    if (items[item].toString().equals(getString(R.string.str_label_gallery))) {

                        chooseFromGallery();
                    }
                    if (items[item].toString().equals(getString(R.string.str_label_camera))) {
                        takePhoto();
                    }

                    if (items[item].toString().equals(getString(R.string.str_label_cancel))) {
                        builder.setCancelable(true);
                    }
                }
            });

            builder.create().show();
        }
        else {
            // If the user grants access, onPermissionsGranted opens this dialog again.
            EasyPermissions.requestPermissions(KREventFormActivity.this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }

    }

    private void chooseFromGallery() {
        // The limit of 1 means a single cover image is picked.
        KRManageMediaUtil.chooseImagesFromGallery(this, 1);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        filename = "IMG-" + new Date().getTime();
        // The camera writes its full-size image to this uri, and onActivityResult then hands the
        // same uri to didFinishTakingPicture.
        fileUri = KRFileManageUtil.getFinalUriForName(this, filename, "image/jpeg", "jpg", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, Constants.kCAMERA);
    }

    public void didFinishTakingPicture() {
        KRManageMediaUtil.didFinishTakingPicture(this, fileUri);
    }

    /**
     * The first non-null processed file is sent to the cropper at compression quality 80; if every
     * file is null, an import error is shown.
     */
    public void didSelectImagesFromGallery(List<String> paths) {
        KRManageMediaUtil.didSelectImagesFromGallery(this, paths, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> results, List<File> listImages) {
                File resultFile = null;
                for (File file: listImages) {
                    if(file != null){
                        resultFile = file;
                        break;
                    }
                }
                if(resultFile != null){
                    CropImage.activity(Uri.fromFile(resultFile))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start(KREventFormActivity.this);
                }
                else {
                    MessageDialog.showErrorAlert(KREventFormActivity.this, new KRException(getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    /**
     * Both uris are set to the cropped image; only coverUri is read when saving.
     */
    public void didEditPhoto(Uri uri) {

        this.fileUri = uri;
        this.coverUri = uri;

        KRManageMediaUtil.didEditPhoto(this, uri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap result, File file) {

                savedImage = result;
                // Once the cropped image has been processed, the camera filename is no longer
                // needed, so it is cleared.
                filename = null;

                imgCover.setImageBitmap(savedImage);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Apart from a crop error, only successful results are processed.
        if(resultCode != RESULT_OK){
            // A failed crop is the only non-OK result that gets a message; cancels and other
            // failures return quietly.
            if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                MessageDialog.showErrorAlert(KREventFormActivity.this, new KRException(getString(R.string.str_img_import_error)));
            }
            return;
        }
        switch (requestCode) {
            // photo taken with the camera
            case Constants.kCAMERA: {
                // KRManageMediaUtil processes the camera image at fileUri.
                didFinishTakingPicture();
                break;
            }
            // images picked from the gallery
            case Constants.kGALLERY_MULTIPLE: {
                // Matisse returns the paths of the chosen images from the gallery result intent.
                didSelectImagesFromGallery(Matisse.obtainPathResult(data));
                break;
            }

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                // The cropper wraps its output uri in this result object.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    didEditPhoto(result.getUri());
                }
                else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                    Exception error = result.getError();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions lets it call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the camera and storage request opens the picture dialog again.
        if(requestCode == Constants.kPERMISSION_CAMERA_STORAGE){
            showTakePhotosDialog();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
