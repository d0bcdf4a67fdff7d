/*
 * Lets the user choose a decorative frame for the photo stored under "childPhoto" in the shared
 * bitmap manager, preview it and save the result. onCreate resolves the class from the "klassID"
 * extra, fetching the class list first if it is not cached, and only then builds the frame list
 * and the UI. Taps in the adapter come back through onItemClick, which updates the preview overlay
 * and the decoded frame bitmap kept in filter. Saving blends that frame over the photo, writes
 * JPEG files, uploads the chosen image through the class, and on success clears "childPhoto" and
 * dismisses the navigation stack.
 */
package co.velvovex.klassroom.activity.takephoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.model.KRClassPhotoForeground;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRFileUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.UUID;

public class KRCustomizePhotoActivity extends BaseActivity implements KRPhotoForegroundsAdapter.ItemClickListener {

    TextView txtTakeNewPhoto;
    TextView btnSave;
    ImageView imgClassPhoto;
    ImageView imgProfilePictureForeground;
    RecyclerView photoForegroundsRecyclerView;
    private KRPhotoForegroundsAdapter adapter;
    KRKlass klass;
    /**
     * Decoded frame at its resource size, or null when the no-frame entry is chosen;
     * savePhotoAlbum tests it to decide whether to blend and to write a second file.
     */
    Bitmap filter = null;

    /**
     * The adapter gets this same list object, so index positions reported by clicks index directly
     * into it; entry 0 is the no-frame option with drawable id -1.
     */
    ArrayList<KRClassPhotoForeground> krClassPhotoForegrounds = new ArrayList<>();


    // <editor-fold defaultstate="collapsed" desc="Life Cycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content
        setContentView(R.layout.activity_customize_photo);

        // get variable
        initVariable();
    }


    public void initVariable() {

        final String strKlassID = getIntent().getStringExtra("klassID");

        klass = KRClient.getInstance().getKlasses().get(strKlassID);

        if (klass == null) {
            // The class is not cached yet, so the list is fetched asynchronously and the lookup is
            // repeated when it succeeds before the screen is built.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }

    }

    public void _initAfter() {

        // The frame list is filled first so the adapter created in initUI starts over all 11
        // entries.
        initClassPhotoForegrounds();

        initUI();
        updateUI();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Initialize">
    public void initUI() {
        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);

        txtTakeNewPhoto = (TextView) findViewById(R.id.txtTakeNewPhoto);

        btnSave = (TextView) findViewById(R.id.btnSave);

        imgClassPhoto = (ImageView) findViewById(R.id.imgClassPhoto);

        imgProfilePictureForeground = findViewById(R.id.imgProfilePictureForeground);

        photoForegroundsRecyclerView = (RecyclerView) findViewById(R.id.photoForegroundsRecyclerView);
        // set up the RecyclerView
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        photoForegroundsRecyclerView.setLayoutManager(horizontalLayoutManager);
        adapter = new KRPhotoForegroundsAdapter(this, krClassPhotoForegrounds);
        adapter.setClickListener(this);
        photoForegroundsRecyclerView.setAdapter(adapter);

        // Runs after the first layout, when row views exist, and highlights row 0 to match the
        // adapter's default selection and the null filter; it removes itself so later layouts
        // after a tap do not re-highlight row 0.
        photoForegroundsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // once laid out, mark the first item as selected and stop listening
                ImageView imgSelected = photoForegroundsRecyclerView.getChildAt(0).findViewById(R.id.imgSelected);
                TextView txtForegroundName = photoForegroundsRecyclerView.getChildAt(0).findViewById(R.id.txtForegroundName);
                imgSelected.setVisibility(View.VISIBLE);
                txtForegroundName.setTextColor(txtForegroundName.getContext().getResources().getColor(R.color.krPhotoForegroundSelected));
                photoForegroundsRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.class_photo);
        // Back pops this screen off the named navigation stack.
        navigationHeaderView.setListener(() -> NavigationContoller.getInstance().pop(navigationName, this));

        if (NavigationContoller.getInstance().isRoot(navigationName, this)) {
            navigationHeaderView.enableCloseButton();
        }

        // The photo is shared through the bitmap manager rather than passed in the intent.
        Bitmap bmp = KlassroomManager.getInstance().getBitmapManager().get("childPhoto");
        imgClassPhoto.setImageDrawable(new BitmapDrawable(getResources(), bmp));

        txtTakeNewPhoto.setOnClickListener(v -> {
            // Dropping the stored photo before popping means the previous screen starts without
            // it, ready for a new capture.
            KlassroomManager.getInstance().getBitmapManager().remove("childPhoto");
            NavigationContoller.getInstance().pop(navigationName, this);
        });

        btnSave.setOnClickListener(v -> savePhotoAlbum());
        // Retake is hidden in the same root case where the header shows a close button.
        if (NavigationContoller.getInstance().isRoot(navigationName, this)) {
            txtTakeNewPhoto.setVisibility(View.GONE);
        }
    }

    private void initClassPhotoForegrounds() {
        this.krClassPhotoForegrounds.clear();

        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(-1, getString(R.string.no_frame_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_flowers, getString(R.string.flowers_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_holiday, getString(R.string.holiday_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_autumn, getString(R.string.autumn_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_sea, getString(R.string.sea_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_space, getString(R.string.space_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_balloon, getString(R.string.balloon_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_love, getString(R.string.love_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_candy, getString(R.string.candy_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_jungle, getString(R.string.jungle_foreground)));
        this.krClassPhotoForegrounds.add(new KRClassPhotoForeground(R.drawable.foreground_winter, getString(R.string.winter_foreground)));
    }

    @Override
    public void onItemClick(int position) {
        // Position 0 is the no-frame entry whose id is -1, so no drawable is looked up; the
        // preview and filter are both cleared.
        if (position == 0) {
            imgProfilePictureForeground.setImageBitmap(null);
            filter = null;
        } else {
            // The preview uses a drawable, while a separate bitmap is decoded because the save
            // step needs raw pixels to scale and draw onto a canvas.
            imgProfilePictureForeground.setImageDrawable(ContextCompat.getDrawable(this, krClassPhotoForegrounds.get(position).getForegroundDrawableId()));
            filter = BitmapFactory.decodeResource(getResources(), krClassPhotoForegrounds.get(position).getForegroundDrawableId());
        }
    }

    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Photo Album">

    private void savePhotoAlbum() {
        Bitmap bitmap = KlassroomManager.getInstance().getBitmapManager().get("childPhoto");
        // With a frame, the photo is drawn first and the frame on top, so the frame's opaque
        // pixels cover the photo and its transparent pixels let it show through.
        if (filter != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // The frame is stretched to the photo's exact size without bilinear smoothing; for
            // example a 1024x768 frame over a 4000x3000 photo becomes 4000x3000, so both draws at
            // 0,0 line up.
            filter = Bitmap.createScaledBitmap(filter, width, height, false);

            // The blended bitmap takes the photo's pixel config and dimensions.
            Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());

            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(filter, 0, 0, null);

            bitmap = result;
        }

        // The progress dialog opened here is closed in both callbacks of savePhoto.
        ProgressDlg.showProcess(this, getString(R.string.saving_picture));

        // One random base name ties the files together, giving name.jpg and name.filtered.jpg in a
        // folder named after the class.
        String name = UUID.randomUUID().toString();

        // This file is always the untouched photo read again from the bitmap manager, not the
        // blended bitmap.
        KRFileUtil.saveImage(this, KlassroomManager.getInstance().getBitmapManager().get("childPhoto"), name + ".jpg", klass.getName(), null);
        if (filter != null){
            KRFileUtil.saveImage(this, bitmap, name + ".filtered.jpg", klass.getName(), null);
        }

        // Uploads the blended bitmap when a frame was chosen, otherwise the original photo.
        savePhoto(bitmap);
    }

    private void savePhoto(Bitmap bitmap) {
        klass.setClassPhoto(bitmap, Constants.getCacheDir(KRCustomizePhotoActivity.this), new KRApiHandler() {
            @Override
            public void onSuccess() {
                ProgressDlg.closeprocess(KRCustomizePhotoActivity.this);

                Toast.makeText(KRCustomizePhotoActivity.this, KRCustomizePhotoActivity.this.getString(R.string.original_alter_picture_saved), Toast.LENGTH_LONG).show();

                // The stored photo is released only on success, so after an error the user can
                // press save again with the same photo.
                KlassroomManager.getInstance().getBitmapManager().remove("childPhoto");
                // Dismiss closes the whole named navigation flow rather than popping only this
                // screen.
                NavigationContoller.getInstance().dismiss(navigationName, KRCustomizePhotoActivity.this);
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRCustomizePhotoActivity.this);
                MessageDialog.showErrorAlert(KRCustomizePhotoActivity.this, e);
            }
        });
    }

    // </editor-fold>


}
