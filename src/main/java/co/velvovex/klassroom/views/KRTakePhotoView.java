/*
 * Shows a prompt card that asks for a class photo, or a child photo in parent mode, and then runs
 * the capture flow. The flow checks permissions, offers camera or gallery, crops a gallery pick
 * and opens the next screen. Gallery and crop results come back as app events from
 * KlassroomManager, and the view only receives them while it is attached to a window. setParent
 * must be called before initWithKlass, because the texts are chosen there, and the photo button
 * does nothing until initWithKlass wires it. The close icon opens a remind-me sheet, and the
 * chosen number of days goes to the OnCloseListener.
 */
package co.velvovex.klassroom.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.takephoto.KRConfirmPhotoActivity;
import co.velvovex.klassroom.activity.takephoto.KRCustomizePhotoActivity;
import co.velvovex.klassroom.activity.takephoto.KROnboardingTurnPhoneActivity;
import co.velvovex.klassroom.activity.takephoto.KRTakePhotoActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KRTakePhotoView extends RelativeLayout implements EasyPermissions.PermissionCallbacks, KRAppEventListener {

    public TextView txtTitle;
    public TextView txtTakeInPhoto;
    public TextView txtDescription;
    public ImageView imgClose;
    public Button btnTakePhoto;

    /**
     * Chooses the texts and the activities that follow. It defaults to the class (teacher) flow,
     * and the parent texts read the student's first name.
     */
    boolean isParent = false;

    /**
     * Set by initWithKlass. actionContinue reads its id directly, so initWithKlass must run before
     * the camera option is used.
     */
    KRKlass klass;
    KRStudent student;

    /**
     * Receives the delay the user picked in the close sheet, in days: 1, 7 or 30.
     */
    public interface OnCloseListener {
        void onClose(int reminderTime);
    }


    private OnCloseListener onCloseListener;

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public KRTakePhotoView(Context context) {
        super(context);
        init();
    }

    public KRTakePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRTakePhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRTakePhotoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all constructors. It inflates the layout into this view and wires only the close
     * icon, because the photo button is wired later in initWithKlass.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_take_picture, this);
        txtTitle = findViewById(R.id.txtTitle);
        txtTakeInPhoto = findViewById(R.id.txtTakeInPhoto);
        txtDescription = findViewById(R.id.txtDescription);
        imgClose = findViewById(R.id.imgClose);
        btnTakePhoto = findViewById(R.id.btnTakePhoto);


        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClose();
            }
        });

    }
    /**
     * Unregisters so the manager stops delivering gallery and crop events to a view that is no
     * longer on screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        KlassroomManager.getInstance().removeEventListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps this view from appearing twice in the manager's listener
        // list across repeated attaches.
        KlassroomManager.getInstance().removeEventListener(this);
        KlassroomManager.getInstance().addEventListener(this);
    }

    public void initWithKlass(KRKlass klass) {
        initWithKlass(klass,null);
    }

    /**
     * Student may be null, as it is from the one-argument overload. It is needed when isParent is
     * true, because the parent texts format its first name.
     */
    public void initWithKlass(KRKlass klass, KRStudent student) {
        // SRC_ATOP paints krBlue only over the icon's drawn pixels, so its transparent areas stay
        // transparent.
        imgClose.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);

        this.klass = klass;
        this.student = student;

        if(!isParent) {
            txtTitle.setText(getContext().getString(R.string.class_photo).toUpperCase());
            txtTakeInPhoto.setText(getContext().getString(R.string.take_class_photo));
            txtDescription.setText(getContext().getString(R.string.ready_for_the_class));
            btnTakePhoto.setText(getContext().getString(R.string.take_class_photo));
        }else {
            txtTitle.setText(getContext().getString(R.string.photo_of_child).toUpperCase());
            txtTakeInPhoto.setText(getContext().getString(R.string.take_in_photo,student.getFirstName()));
            txtDescription.setText(getContext().getString(R.string.we_dont_have,student.getFirstName()));
            btnTakePhoto.setText(getContext().getString(R.string.take_child_photo));
        }

        btnTakePhoto.setOnClickListener(v -> {
            showTakePhotosDialog();
        });
    }

    public void setParent(boolean parent) {
        isParent = parent;
    }

    private void actionContinue() {

        // All three permissions must already be granted. Otherwise EasyPermissions asks with a
        // rationale, and the answer returns through onRequestPermissionsResult with
        // Constants.kPERMISSION_CAMERA_STORAGE, where onPermissionsGranted reopens the choice
        // dialog.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Intent intent;
            // Parents go straight to KRTakePhotoActivity, while teachers first pass through
            // KROnboardingTurnPhoneActivity.
            if(isParent)
                intent = new Intent(getContext(), KRTakePhotoActivity.class);
            else
                intent = new Intent(getContext(), KROnboardingTurnPhoneActivity.class);

            // The receiving activity reads these extras to know the entry point, the mode and
            // which class and student the photo belongs to; studentID is added only when a student
            // was given.
            intent.putExtra("navigation_root", "photo");
            intent.putExtra("is_parent",isParent);
            intent.putExtra("klassID",this.klass.getId());
            if(student != null)
                intent.putExtra("studentID",this.student.getId());
            // The cast on the next line requires the view's context to be an Activity.
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    /**
     * Asks for the same permissions as actionContinue before showing the choice, so the dialog
     * only appears once camera and storage access are in place.
     */
    private void showTakePhotosDialog() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            final CharSequence[] options = {getContext().getString(R.string.take_child_photo), getContext().getString(R.string.choose_from_your_library_actionsheet_items), getContext().getString(R.string.str_btn_cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_picture));

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The item index follows the order of the options array: 0 is the camera, 1 is
                    // the gallery and 2 is cancel.
                    if (item == 1) {
                        chooseFromGallery();
                    }

                    if (item == 0) {
                        actionContinue();
                    }

                    // AlertDialog dismisses itself on any item click, so cancel closes the dialog
                    // without further work.
                    if (item == 2) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        } else {
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    private void chooseFromGallery() {
        // Requests a single image. The picked path comes back through onAppEvent as
        // image_selected_gallery.
        KRManageMediaUtil.chooseImagesFromGallery(getContext(), 1);
    }

    /**
     * Uses the first non-null file from the processed selection and opens the cropper on it with
     * guidelines shown and 80 percent output quality. The cropped result comes back through
     * onAppEvent as image_edited_crop. If every file is null, an import error alert is shown
     * instead.
     */
    public void didSelectImagesFromGallery(List<String> mSelectPath) {

        KRManageMediaUtil.didSelectImagesFromGallery(getContext(), mSelectPath, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> bitmaps, List<File> files) {
                File currentFile = null;
                for (File file : files) {
                    if (file != null) {
                        currentFile = file;
                        break;
                    }
                }
                if (currentFile != null) {
                    CropImage.activity(Uri.fromFile(currentFile))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start((Activity) getContext());
                } else {
                    MessageDialog.showErrorAlert(getContext(), new KRException(getContext().getString(R.string.str_img_import_error)));
                }
            }
        });

    }

    /**
     * Passes the processed bitmap to the next screen through the bitmap manager under the key
     * "childPhoto". The bitmapID extra tells that screen which key to read.
     */
    public void didEditPhoto(Uri uri) {
        KRManageMediaUtil.didEditPhoto(getContext(), uri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap bitmap, File file) {

                KlassroomManager.getInstance().getBitmapManager().put("childPhoto", bitmap);
                // This first intent is always replaced below: teachers go to
                // KRCustomizePhotoActivity and parents go to KRConfirmPhotoActivity.
                Intent intent = new Intent(getContext(), KRConfirmPhotoActivity.class);
                if (!isParent)
                    intent = new Intent(getContext(), KRCustomizePhotoActivity.class);
                else
                    intent = new Intent(getContext(), KRConfirmPhotoActivity.class);
                intent.putExtra("bitmapID", "childPhoto");
                intent.putExtra("navigation", "photo");
                intent.putExtra("is_parent",isParent);
                // Unlike actionContinue, this path checks klass for null, so the intent only
                // carries the ids that are set.
                if(klass != null)
                    intent.putExtra("klassID",klass.getId());
                if(student != null)
                    intent.putExtra("studentID",student.getId());
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });
    }

    /**
     * Reopens the choice dialog after the grant, so the user continues without tapping the button
     * again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == Constants.kPERMISSION_CAMERA_STORAGE) {
            showTakePhotosDialog();
        }
    }

    /**
     * Denial leaves the user on the card with no message.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Hands the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Both events carry their payload under "result": a String file path for a gallery pick and a
     * Uri for a finished crop. Any other event is ignored.
     */
    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> data) {
        switch (event) {
            case image_selected_gallery: {
                // The single path is wrapped in a list because didSelectImagesFromGallery takes a
                // list of paths.
                String path = (String) data.get("result");
                ArrayList<String> selectPath = new ArrayList<>();
                selectPath.add(path);
                didSelectImagesFromGallery(selectPath);
                break;
            }

            case image_edited_crop: {
                Uri result = (Uri) data.get("result");
                didEditPhoto(result);
                break;
            }
        }
    }
    /**
     * Builds the remind-me sheet. Each DialogOptionsItem carries its own handler, and the
     * adapter's click position is mapped back to the item in the options list.
     */
    private void actionClose() {

        final ArrayList<DialogOptionsItem> options = new ArrayList<>();

        // Each option converts its label into a delay in days for remind: tomorrow is 1, next week
        // is 7 and next month is 30.
        options.add(new DialogOptionsItem(getContext().getString(R.string.tomorrow_actionsheet_items),0,0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(1);
            }
        }));
        options.add(new DialogOptionsItem(getContext().getString(R.string.next_week_actionsheet_items),0,0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(7);
            }
        }));
        options.add(new DialogOptionsItem(getContext().getString(R.string.next_month_actionsheet_items),0,0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(30);
            }
        }));
        // Cancel has an empty handler and is shown in krRed. Picking it only closes the sheet.
        options.add(new DialogOptionsItem(getContext().getString(R.string.cancel_actionsheet_items),0, R.color.krRed, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {

            }
        }));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getContext().getString(R.string.remind_me_actionsheet_items));

        builder.setAdapter(new DialogOptionsAdaper(getContext(),options), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogOptionsItem optionsItem = options.get(which);
                if(optionsItem.clickListener != null)
                    optionsItem.clickListener.onClick();
            }
        });

        builder.show();

    }

    /**
     * Forwards the delay in days to the listener. With no listener set, choosing a reminder has no
     * effect.
     */
    private void remind(int reminderTime) {
        if(onCloseListener != null) {
            onCloseListener.onClose(reminderTime);
        }
    }
}
