/*
 * Shows a class photo thumbnail with a close icon and an edit button, and starts the flow for
 * replacing that photo. The edit button opens a three-item dialog. One item launches a camera
 * onboarding screen. Another opens a single-image gallery picker and registers this view for
 * client events. A later custom event that carries an image path decodes the file, places the
 * bitmap in the shared bitmap manager and opens the customize screen. Call initWithKlass before
 * the edit flow, since both launch paths read the class id. The view's context must be an
 * Activity, because several steps cast it.
 */
package co.velvovex.klassroom.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.takephoto.KRCustomizePhotoActivity;
import co.velvovex.klassroom.activity.takephoto.KROnboardingTurnPhoneActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.Constants;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

public class KRClassPhotoTakenView extends RelativeLayout implements KREventListener {
    /**
     * Null until setOnCloseListener is called; every path that notifies it checks for null first,
     * so closing without a listener does nothing.
     */
    private OnCloseListener onCloseListener;
    public TextView txtTitle;
    public TextView txtTakeInPhoto;
    public TextView txtDescription;
    public ImageView imgClose;
    public ImageView imgClassPhoto;
    public Button btnEditPhoto;
    /**
     * Assigned only by initWithKlass; takePicture and didSelectImagesFromGallery read its id for
     * the launched screens.
     */
    KRKlass klass;

    public void setOnCloseListener(OnCloseListener close) {
        onCloseListener = close;
    }


    /**
     * Every constructor ends in init, so the child view fields are filled whichever constructor
     * layout inflation uses.
     */
    public KRClassPhotoTakenView(Context context) {
        super(context);
        init();
    }

    public KRClassPhotoTakenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRClassPhotoTakenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRClassPhotoTakenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout with this view as the parent and caches the child views; the public
     * fields stay null until this has run.
     */
    public void init() {
        inflate(getContext(), R.layout.view_classphoto_taken, this);
        txtTitle = findViewById(R.id.txtTitle);
        txtTakeInPhoto = findViewById(R.id.txtTakeInPhoto);
        txtDescription = findViewById(R.id.txtDescription);
        imgClose = findViewById(R.id.imgClose);
        imgClassPhoto = findViewById(R.id.imgClassPhoto);
        btnEditPhoto = findViewById(R.id.btnEditPhoto);
    }

    public void initWithKlass(KRKlass klass) {
        // SRC_ATOP keeps the icon's own shape and alpha and paints the krBlue color over its
        // opaque pixels.
        imgClose.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
        this.klass = klass;
        // The same img_profile drawable shows while the thumbnail loads and if loading fails;
        // dontAnimate skips Glide's transition when the image arrives.
        Glide
                .with(getContext())
                .load(klass.getClassPhotoThumbUrl())
                .fitCenter()
                .placeholder(R.drawable.img_profile)
                .fitCenter()
                .error(R.drawable.img_profile)
                .fitCenter()
                .dontAnimate()
                .into(imgClassPhoto);
        // The close icon always reports 0 to the listener; other values reach it only through
        // remind.
        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCloseListener != null) {
                    onCloseListener.onClose(0);
                }
            }
        });
        btnEditPhoto.setOnClickListener(v -> {
            actionContinue();
        });
    }

    /**
     * Forwards a caller-chosen code through the same listener, and only when one is set.
     */
    private void remind(int remind){
        if (onCloseListener != null) {
            onCloseListener.onClose(remind);
        }
    }

    public interface OnCloseListener {
        void onClose(int remind);
    }

    /**
     * Builds the option list and shows it through DialogOptionsAdaper; the dialog's click handler
     * uses the clicked position as an index into this same list, so the display order and the list
     * order must stay in step.
     */
    private void actionContinue() {
        ArrayList<DialogOptionsItem> options = new ArrayList<>();
        options.add(new DialogOptionsItem(getContext().getString(R.string.take_a_picture_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                takePicture();
            }
        }));
        options.add(new DialogOptionsItem(getContext().getString(R.string.choose_an_image_actionsheet_items), 0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                choosePicture();
            }
        }));
        // The cancel item passes R.color.krRed where the other two pass 0, and its handler is
        // empty; picking it only closes the dialog.
        options.add(new DialogOptionsItem(getContext().getString(R.string.cancel_actionsheet_items), 0, R.color.krRed, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {

            }
        }));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.choose_from_your_library_actionsheet_items));
        builder.setAdapter(new DialogOptionsAdaper(getContext(), options), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Position i comes from the adapter built on options, so it maps back to the
                // matching item.
                DialogOptionsItem item = options.get(i);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });
        builder.show();
    }

    /**
     * All three permissions must be granted before the picker opens. If any is missing, the user
     * is only asked for them and no picker appears, so the option has to be chosen again. The
     * picker allows one image and returns its result under Constants.kGALLERY_MULTIPLE_CLASSPHOTO.
     */
    private void choosePicture() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Matisse.from((Activity) getContext())
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .showSingleMediaType(true)
                    .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .showPreview(true)
                    .maxSelectable(1)
                    .forResult(Constants.kGALLERY_MULTIPLE_CLASSPHOTO);
            // Registering here is what lets the picked path come back through onKREvent; onKREvent
            // removes the registration again.
            KRClient.getInstance().addEventListener(this);

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera),
                    Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }

    /**
     * Uses the same permission check as choosePicture. Once granted, it opens the onboarding
     * screen with the "photo" root, a non-parent flag and the class id, and slides that screen up
     * while this one stays still.
     */
    private void takePicture() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Intent intent = new Intent(getContext(), KROnboardingTurnPhoneActivity.class);
            intent.putExtra("navigation_root", "photo");
            intent.putExtra("is_parent", false);
            intent.putExtra("klassID", klass.getId());
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.str_guide_permission_camera),
                    Constants.kPERMISSION_CAMERA_STORAGE, perms);
        }
    }


    /**
     * The bitmap goes through the shared bitmap manager under "childPhoto" rather than as an
     * intent extra, and the customize screen gets that key as "bitmapID". BitmapFactory.decodeFile
     * returns null for a file it cannot decode, in which case null is what gets stored.
     */
    public void didSelectImagesFromGallery(String path) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        KlassroomManager.getInstance().getBitmapManager().put("childPhoto", bmp);
        Intent intent = new Intent(getContext(), KRCustomizePhotoActivity.class);
        intent.putExtra("bitmapID", "childPhoto");
        intent.putExtra("navigation_root", "photo");
        intent.putExtra("is_parent", false);
        intent.putExtra("klassID", klass.getId());
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Only custom events are handled. The listener is removed after any custom event, even one
     * without an "image" path, so a new pick needs choosePicture to register again.
     */
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        if (event.equals(KREvent.custom)) {
            String path = (String) params.get("image");
            if (null != path) {
                didSelectImagesFromGallery(path);
            }
            KRClient.getInstance().removeEventListener(this);
        }
    }
}
