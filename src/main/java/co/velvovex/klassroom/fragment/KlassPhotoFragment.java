/*
 * Shows a klass's photo thumbnail and lets the user replace it, either through the camera
 * onboarding flow or by picking one gallery image with Matisse. setKlass may come before or after
 * the view exists, and reloadUI draws only once both the views and a klass are present. Both
 * capture paths first check camera and storage permissions, and ask for them through
 * EasyPermissions when any is missing. A gallery pick returns in onActivityResult, which opens the
 * customize screen and also fires a KRClient custom event carrying the path. onKREvent opens the
 * same screen for such an event. The picked bitmap reaches the next activity through the shared
 * bitmap manager under a fixed key, not inside the intent.
 */
package co.velvovex.klassroom.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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

import com.squareup.picasso.Picasso;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KlassPhotoFragment extends Fragment implements KREventListener {
    private TextView mainTextView;
    private TextView txtTakeNewPhoto;
    private ImageView imgKlassPhoto;
    private ImageView imgKlassFilter;
    private Button btnEditPhoto;

    /**
     * Set through setKlass. takePicture and didSelectImagesFromGallery read its id, and the
     * listeners that reach them are installed only by updateUI, which runs only when this is
     * non-null.
     */
    KRKlass klass;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_klass_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initUI must run first, because reloadUI uses btnEditPhoto being non-null as its sign
        // that the views exist.
        initUI(view);
        reloadUI();
    }

    private void initUI(View view){
        imgKlassPhoto = view.findViewById(R.id.imgKlassPhoto);
        imgKlassFilter = view.findViewById(R.id.imgKlassFilter);
        txtTakeNewPhoto = view.findViewById(R.id.txtTakeNewPhoto);
        btnEditPhoto = view.findViewById(R.id.btnEditPhoto);


    }

    private void updateUI(){
        btnEditPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Loads the thumbnail URL into the photo view, showing the classroom drawable while
        // loading and again if loading fails. fit() waits until the image view has been measured.
        Picasso.with(getContext())
                .load(klass.getClassPhotoThumbUrl())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.classroom)
                .fit()
                .centerCrop()
                .error(R.drawable.classroom)
                .fit()
                .centerCrop()
                .into(imgKlassPhoto);
        // Tapping this text goes straight to the camera flow and skips the action sheet that the
        // edit button shows.
        txtTakeNewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();

            }
        });

        btnEditPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionContinue();
            }
        });

    }
    /**
     * Does nothing until the views exist and a klass is set. A klass set before onViewCreated is
     * still drawn, because onViewCreated calls this again.
     */
    private void reloadUI(){
        if(btnEditPhoto!=null && klass!=null){
            updateUI();
        }
    }
    /**
     * Each call redraws, so calling it again reinstalls the listeners and reloads the thumbnail
     * for the new klass.
     */
    public void setKlass(KRKlass klass) {
        this.klass = klass;
        reloadUI();
    }

    /**
     * Builds a three-row action sheet: take a picture, choose from the library, and cancel in red.
     * The order of the adds sets the row order, because the click handler below maps the clicked
     * position straight back into this list.
     */
    private void actionContinue(){
        ArrayList<DialogOptionsItem> options = new ArrayList<>();
        options.add(new DialogOptionsItem(getContext().getString(R.string.take_a_picture_actionsheet_items),
                0, 0, new DialogOptionsItem.OnClickListener()
        {
            @Override
            public void onClick() {
                takePicture();
            }
        })
        );
        options.add(new DialogOptionsItem(getContext().getString(R.string.choose_an_image_actionsheet_items),
                0, 0, new DialogOptionsItem.OnClickListener()
        {
            @Override
            public void onClick() {
                choosePicture();
            }
        })
        );
        options.add(new DialogOptionsItem(getContext().getString(R.string.cancel_actionsheet_items),
                0, R.color.krRed, new DialogOptionsItem.OnClickListener()
        {
            // Cancel does nothing of its own. Tapping a row in an adapter-backed AlertDialog
            // already dismisses the dialog.
            @Override
            public void onClick() {

            }
        })
        );
        AlertDialog.Builder actionsheetBuilder = new AlertDialog.Builder(getContext());
        actionsheetBuilder.setTitle(getContext().getString(R.string.choose_from_your_library_actionsheet_items));
        DialogOptionsAdaper dialogOptionsAdaper = new DialogOptionsAdaper(getContext(), options);
        actionsheetBuilder.setAdapter(dialogOptionsAdaper, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the adapter position, and the adapter was built from this same list, so
                // position 1 is the choose-picture option.
                DialogOptionsItem item = options.get(which);
                if (item.clickListener!=null)
                {
                    item.clickListener.onClick();
                }
            }
        });
        actionsheetBuilder.show();
    }


    private void choosePicture(){
        // All three permissions must be granted. If any one is missing, the picker is not opened
        // at all.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            // Images only, with preview, and Glide drawing the thumbnails at 0.85 scale. Because
            // the selection starts from this fragment, the result comes back to this fragment's
            // onActivityResult.
            SelectionCreator selectionCreator = Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .showSingleMediaType(true)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .showPreview(true);

            // A single selection is why onActivityResult reads only the first path.
            selectionCreator.maxSelectable(1);

            selectionCreator.forResult(Constants.kGALLERY_MULTIPLE_CLASSPHOTO);
        } else {
            // The request goes through the hosting activity, so the grant result is delivered
            // there. Nothing here retries the picker, so the user taps again once permission is
            // granted.
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE,
                    perms
            );

        }
    }
    private void takePicture(){
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            // The onboarding screen receives the "photo" navigation root, a non-parent flag and
            // the klass id. These are the same extras the customize screen gets in
            // didSelectImagesFromGallery.
            Intent intent = new Intent(getContext(), KROnboardingTurnPhoneActivity.class);
            intent.putExtra("navigation_root", "photo");
            intent.putExtra("is_parent", false);
            intent.putExtra("klassID", klass.getId());
            // Starts from the context, then plays a slide-up enter animation with no exit
            // animation.
            getContext().startActivity(intent);
            ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            EasyPermissions.requestPermissions((Activity)getContext(), getContext().getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE,
                    perms
            );

        }
    }

    /**
     * Decodes the whole file into a bitmap and stores it in the shared bitmap manager under
     * "childPhoto". The same key travels as bitmapID, so the customize screen can look the bitmap
     * up, and each pick replaces the previous entry. BitmapFactory.decodeFile returns null for a
     * file it cannot decode, and that null is what gets stored.
     */
    public void didSelectImagesFromGallery(String imagePath)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        KlassroomManager.getInstance().getBitmapManager().put("childPhoto", bitmap);



        Intent intent = new Intent(getContext(), KRCustomizePhotoActivity.class);
        intent.putExtra("bitmapID", "childPhoto");
        intent.putExtra("navigation_root", "photo");
        intent.putExtra("is_parent", false);
        intent.putExtra("klassID", klass.getId());
        getContext().startActivity(intent);
        ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery request code is handled here. Results for other codes are ignored.
        if (requestCode == Constants.kGALLERY_MULTIPLE_CLASSPHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> paths = Matisse.obtainPathResult(data);
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("image", paths.get(0));
                // The customize screen opens only for a non-empty path, but the event below fires
                // either way with whatever path came back.
                if(paths.get(0)!=null && ! paths.get(0).isEmpty()) {
                    didSelectImagesFromGallery((paths.get(0)));
                }

                KRClient.getInstance().triggerEvent(KREvent.custom, extra);
            }
            else {
                // On cancel or failure, the custom event still fires, but with no extra map.
                KRClient.getInstance().triggerEvent(KREvent.custom);

            }
        }
    }

    @Override
    public void onKREvent(KREvent e, HashMap<String, Object> extraData) {
        // Acts only on custom events whose "image" entry is a non-empty string. The extra-less
        // event fired on cancel opens nothing.
        if(e.equals(KREvent.custom)){
            String image =(String) extraData.get("image");
            if(image!=null && ! image.isEmpty()) {
                didSelectImagesFromGallery(image);
            }
        }
    }



}
