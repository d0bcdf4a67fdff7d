/*
 * Shows a student's photo for a given year and lets a parent replace it by camera or from the
 * gallery. initWithKlass fills the texts and loads the current photo. The edit button opens a
 * source choice after checking camera and storage permissions. Camera capture is handed to a
 * separate activity, while gallery and crop results arrive as app events from KlassroomManager, so
 * the view reacts to them only while attached to a window. A selected gallery image goes to a
 * cropper, and the cropped result is parked in the shared bitmap manager before the confirmation
 * screen opens with the klass and student ids.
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
import co.velvovex.klassroom.activity.takephoto.KRTakePhotoActivity;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KRPhotoTakenView extends RelativeLayout implements KRAppEventListener {
    public ImageView imgClose;
    public TextView txtTitle;
    public TextView txtTakeInPhoto;
    public TextView txtDescription;
    public Button btnEditPhoto;
    public CircleImageView imgProfilePicture;
    /**
     * Both are set by initWithKlass and read when building the intents; the photo screens get a
     * studentID only when student is non-null.
     */
    KRStudent student;
    KRKlass klass;

    /**
     * Called with 0 when the close icon is tapped; may stay null.
     */
    private OnCloseListener onCloseListener;

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public interface OnCloseListener {
        void onClose(int days);
    }

    public KRPhotoTakenView(Context context) {
        super(context);
        init();
    }

    public KRPhotoTakenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRPhotoTakenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRPhotoTakenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Unregistering on detach stops gallery and crop events from reaching a view that is no longer
     * in a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        KlassroomManager.getInstance().removeEventListener(this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding means a repeated attach replaces the earlier registration instead
        // of adding a second one.
        KlassroomManager.getInstance().removeEventListener(this);
        KlassroomManager.getInstance().addEventListener(this);
    }

    /**
     * Runs from every constructor; the close and edit listeners are set here, so they respond
     * before initWithKlass, but the camera path later needs klass to be set.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_picture_taken, this);

        txtTitle = findViewById(R.id.txt_title);
        txtTakeInPhoto = findViewById(R.id.txtTakeInPhoto);
        txtDescription = findViewById(R.id.txtDescription);
        imgClose = findViewById(R.id.imgClose);
        imgProfilePicture = findViewById(R.id.imgProfilePicture);
        btnEditPhoto = findViewById(R.id.btnEditPhoto);

        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseListener != null) {
                    onCloseListener.onClose(0);
                }
            }
        });

        btnEditPhoto.setOnClickListener(view -> showTakePhotosDialog());

    }

    /**
     * student must be non-null here, since its first name fills both texts; year picks which photo
     * getYearPhoto fetches.
     */
    public void initWithKlass(KRKlass klass, KRStudent student, int year) {
        this.klass = klass;
        this.student = student;

        imgClose.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
        txtTakeInPhoto.setText(getContext().getString(R.string.child_photo, student.getFirstName()));
        txtDescription.setText(getContext().getString(R.string.nice_shooting, student.getFirstName()));

        // The photo URL arrives asynchronously; Glide shows img_profile both while loading and
        // when the load fails.
        student.getYearPhoto(year, new KRApiHandler<String>() {
            @Override
            public void onSuccess(String url) {
                Glide.with(getContext())
                    .load(url)
                    .fitCenter()
                    .placeholder(R.drawable.img_profile)
                    .fitCenter()
                    .error(R.drawable.img_profile)
                    .fitCenter()
                    .dontAnimate()
                    .into(imgProfilePicture);
            }
        });
    }

    /**
     * Reached from the first dialog option. With all three permissions granted, it opens the
     * camera activity for this class. Otherwise it requests them, and the host Activity receives
     * the result under Constants.kPERMISSION_CAMERA_STORAGE.
     */
    private void actionContinue() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            Intent intent = new Intent(getContext(), KRTakePhotoActivity.class);
            intent.putExtra("navigation_root", "photo");
            intent.putExtra("is_parent", true);

            // klass must be set by initWithKlass before this path runs, since its id is read
            // without a check.
            intent.putExtra("klassID", klass.getId());
            if(student != null){
                intent.putExtra("studentID", student.getId());
            }

            getContext().startActivity(intent);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        else{
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, permissions);
        }
    }

    /**
     * Checks the same three permissions before showing the choice, so both the camera and gallery
     * paths start with them granted.
     */
    private void showTakePhotosDialog() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            CharSequence[] items = {getContext().getString(R.string.take_child_photo), getContext().getString(R.string.choose_from_your_library_actionsheet_items), getContext().getString(R.string.str_btn_cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_guide_picture));

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into items: 0 takes a photo, 1 opens the library, 2 is
                    // the cancel entry.
                    if (which == 1) {
                        chooseFromGallery();
                    }
                    if (which == 0) {
                        actionContinue();
                    }
                    if (which == 2) {
                        builder.setCancelable(true);
                    }
                }
            });
            builder.create().show();
        }
        else{
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, permissions);
        }
    }

    private void chooseFromGallery() {
        KRManageMediaUtil.chooseImagesFromGallery(getContext(), 1);
    }

    /**
     * Turns the picked gallery paths into files through KRManageMediaUtil and sends one of them to
     * the cropper.
     */
    public void didSelectImagesFromGallery(List<String> assets) {
        KRManageMediaUtil.didSelectImagesFromGallery(getContext(), assets, new KRManageMediaUtil.OnImagesProcessed() {
            @Override
            public void onDone(List<Bitmap> images, List<File> filesUrl) {
                // Use the first file that could be processed
                File fileUrl = null;
                for (File file : filesUrl) {
                    if (file != null) {
                        fileUrl = file;
                        break;
                    }
                }

                // If the paths yield files [null, f2], f2 is cropped; if every entry is null or
                // the list is empty, an import error is shown instead.
                if (fileUrl != null) {
                    // Cropping runs in an activity started on the host Activity, with guidelines
                    // shown and output compressed at quality 80.
                    CropImage.activity(Uri.fromFile(fileUrl))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .start((Activity) getContext());
                }
                else{
                    MessageDialog.showErrorAlert(getContext(), new KRException(getContext().getString(R.string.str_img_import_error)));
                }
            }
        });
    }

    /**
     * Processes the cropped image into a bitmap and opens the confirmation screen for it.
     */
    public void didEditPhoto(Uri resultUri) {
        KRManageMediaUtil.didEditPhoto(getContext(), resultUri, new KRManageMediaUtil.OnImageProcessed() {
            @Override
            public void onDone(Bitmap image, File fileUrl) {
                // The key stored here is the one sent as the bitmapID extra below, so the two
                // strings must stay equal.
                KlassroomManager.getInstance().getBitmapManager().put("childPhoto", image);

                Intent intent = new Intent(getContext(), KRConfirmPhotoActivity.class);
                intent.putExtra("bitmapID", "childPhoto");
                intent.putExtra("navigation", "photo");
                intent.putExtra("is_parent", true);
                // klass and student are checked here, so this path also runs before initWithKlass
                // and sends only the ids that exist.
                if(klass != null){
                    intent.putExtra("klassID", klass.getId());
                }
                if(student != null) {
                    intent.putExtra("studentID", student.getId());
                }
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });
    }

    /**
     * Events reach this method only while the view is attached, because registration follows the
     * window lifecycle.
     */
    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> params) {
        switch (event) {
            case image_selected_gallery:
                // For a gallery pick, the result is a single path String, wrapped in a one-element
                // list to reuse the multi-image handler.
                String imgUrlSelected = (String) params.get("result");
                ArrayList<String> assets = new ArrayList<>();
                assets.add(imgUrlSelected);
                didSelectImagesFromGallery(assets);
                break;
            case image_edited_crop:
                // For a crop, the result is a Uri, handed to didEditPhoto.
                Uri resultUri = (Uri) params.get("result");
                didEditPhoto(resultUri);
                break;
            default:
                break;
        }
    }
}
