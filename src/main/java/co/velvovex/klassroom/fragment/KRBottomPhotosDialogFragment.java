/*
 * Lets the user pick an image for a klass, either from a grid of existing photos or by taking a
 * new one with the camera, and hands the result to an OnSuccessListener. Setup runs
 * asynchronously: intiVariable resolves the klass from KRClient's cache and fetches klasses if it
 * is missing, then _initAfter can fetch the book. Only after that are the views bound in initUI
 * and wired in updateUI. A grid tap delivers either a KRAttachment as it is or a gallery image
 * turned into a KRFile. The camera path saves to fileUri, which is kept across recreation in the
 * saved state, compresses the image on a background thread and posts the KRFile back to the main
 * thread.
 */
package co.velvovex.klassroom.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRPhotosAdapter;
import co.velvovex.klassroom.item_decorator.KRSpaceItemDecorator;
import co.velvovex.klassroom.model.GalleryImage;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class KRBottomPhotosDialogFragment extends ExpandedBottomSheetDialogFragment {

    /**
     * Argument keys written by newInstance and read in intiVariable; the two STATE_ keys hold the
     * pending camera output across instance state saves.
     */
    private static final String KLASS_ID = "klass_id";
    private static final String BOOK_ID = "book_id";
    private static final String SOURCE_NAME = "navigationName";
    private static final String STATE_FILE_URI = "state_file_uri";
    private static final String STATE_FILE_NAME = "state_file_name";

    private KRColorImageView imgPhoto;
    private KRColorImageView imgCancel;
    private KRTopTabView ttvPhotoType;
    private RecyclerView recyclerViewPhotos;

    private KRPhotosAdapter adapter;

    private final static int USER_ITEM_SIZE_DP = 100;

    /**
     * Stays null when no book id is given or the book fetch fails; it is passed to KRPhotosAdapter
     * in either case.
     */
    private KRBook book;

    private String bookId;

    private String klassID = null;

    private String source = null;
    private KRKlass klass;
    /**
     * Column count of the photo grid, recalculated by calculateSpans before the layout manager is
     * built and again on each configuration change.
     */
    private int spans = 5;


    /**
     * Target of the camera capture, set in takePhoto and read after the result arrives; filename
     * becomes the name of the resulting KRFile.
     */
    private Uri fileUri;
    String filename;
    OnSuccessListener onSuccessListener;

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    public OnSuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    /**
     * The KRAttachment overload reports a photo already in the grid, and the KRFile overload
     * reports a new file built from a gallery or camera image; every call site checks that the
     * listener is non-null.
     */
    public interface OnSuccessListener {
        void onSuccess(KRFile file);

        void onSuccess(KRAttachment file);
    }

    public KRBottomPhotosDialogFragment() {
    }



    /**
     * klassId is required, and without it the sheet dismisses itself once its view is created;
     * bookId may be null, which skips the book fetch.
     */
    public static KRBottomPhotosDialogFragment newInstance(String bookId,String klassId, String navigationName) {
        Bundle args = new Bundle();
        args.putString(SOURCE_NAME, navigationName);
        args.putString(KLASS_ID, klassId);
        args.putString(BOOK_ID, bookId);
        KRBottomPhotosDialogFragment fragment = new KRBottomPhotosDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_photo_select, container, false);

        KeyboardUtilForBottomSheet keyboardUtilForBottomSheet = new KeyboardUtilForBottomSheet(KRBottomPhotosDialogFragment.this.getActivity(), view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the pending camera target so that a result delivered to a recreated fragment
        // still finds the image.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable(STATE_FILE_URI);
            filename = savedInstanceState.getString(STATE_FILE_NAME);
        }
        intiVariable(view);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that fileUri and filename survive if the fragment is recreated while the camera
        // app is in front.
        outState.putParcelable(STATE_FILE_URI, fileUri);
        outState.putString(STATE_FILE_NAME, filename);
    }

    private void intiVariable(View view){
        Bundle extras = getArguments();
        // The arguments must contain the klass id key; otherwise the sheet dismisses.
        if (extras != null && extras.containsKey(KLASS_ID)) {
            source = extras.getString(SOURCE_NAME);
            klassID = extras.getString(KLASS_ID);
            bookId = extras.getString(BOOK_ID);

            // Looks the klass up in the client's cache first; only on a miss does it request
            // klasses, then looks up again in the success callback before continuing.
            klass = KRClient.getInstance().getKlasses().get(klassID);
            if(klass == null){
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(klassID);
                        _initAfter(view);
                    }
                });
            }else{
                _initAfter(view);
            }
        }else{
            dismiss();
        }
    }


    private void _initAfter(View view){
        // When a book id exists the UI waits for the book; on error it still builds the UI without
        // a book if the fragment is attached, and dismisses otherwise.
        if(bookId != null){
            KRBookManager.getInstance().fetchOneKlassbook(bookId, new KRApiHandler<KRBook>() {
                @Override
                public void onSuccess(KRBook book) {
                    KRBottomPhotosDialogFragment.this.book = book;
                    initUI(view);
                    updateUI();
                }

                @Override
                public void onError(KRException error) {
                    if(isAdded()){
                        initUI(view);
                        updateUI();
                    }else{
                        dismiss();
                    }

                }
            });
        }else{
            initUI(view);
            updateUI();
        }
    }

    private void initUI(View view) {
        imgPhoto = view.findViewById(R.id.imgPhoto);
        imgCancel = view.findViewById(R.id.imgCancel);
        ttvPhotoType = view.findViewById(R.id.ttvPhotoType);
        recyclerViewPhotos = view.findViewById(R.id.recyclerViewPhotos);
    }

    private void updateUI() {
        // Returns early only when the fragment is neither added nor resumed, which covers async
        // callbacks that arrive after the sheet has been removed.
        if (!isAdded() && !isResumed()) return;

        imgCancel.setOnClickListener(v -> {
            dismiss();
        });
        // The tab options and listener are set only once per tab view; the listener reads the
        // adapter field at selection time, so it always drives the adapter created last below.
        if (ttvPhotoType.getOnSelectListener() == null) {
            ttvPhotoType.setOptions(new String[]{getString(R.string.str_kb_class_photos), getString(R.string.str_kb_my_photos)}, new int[]{R.color.krPrimary, R.color.krPurple});
            ttvPhotoType.setListener(new KRTopTabView.OnSelectListener() {
                @Override
                public void onSelectIndex(int index) {
                    // Index 0 is class photos and index 1 is my photos, matching the order of the
                    // options above; true asks the adapter for the user's own photos.
                    adapter.updateItems(index == 1 ? true : false);
                }
            });
        }
        calculateSpans();
        // Uses the span count just computed; a phone in portrait, for example, gets 4 columns.
        recyclerViewPhotos.setLayoutManager(new GridLayoutManager(getContext(), this.spans, GridLayoutManager.VERTICAL, false));

        adapter = new KRPhotosAdapter(this.getActivity(), klass, false, recyclerViewPhotos, book);
        recyclerViewPhotos.addItemDecoration(new KRSpaceItemDecorator(MetricsHelper.dpToPx(3), false));
        recyclerViewPhotos.setAdapter(adapter);

        // Loads the grid for whichever tab is currently selected, so a rebuilt adapter keeps the
        // user's tab.
        adapter.updateItems(ttvPhotoType.getSelectedIndex() == 1 ? true : false);


        adapter.setOnClickListener(new KRPhotosAdapter.OnClickListener() {
            @Override
            public void onClick(KRAttachment attachment) {
                if(onSuccessListener != null){
                    onSuccessListener.onSuccess(attachment);
                }
            }

            @Override
            public void onClick(GalleryImage photo) {

                // The gallery processing util takes a list of paths, so the single selected path
                // is wrapped in a list of one.
                List<String> list = new ArrayList<>();
                list.add(photo.getDATA());

                KRManageMediaUtil.didSelectImagesFromGallery(getActivity(), list, new KRManageMediaUtil.OnImagesProcessed() {
                    @Override
                    public void onDone(List<Bitmap> bitmaps, List<File> files) {
                        KRFile file = new KRFile();
                        // Uses the first processed file when the util returns one and otherwise
                        // falls back to the original file at the gallery path; name, MIME type and
                        // path always come from the gallery entry.
                        if (files != null && files.size() > 0) {
                            file.setData(files.get(0));
                        } else {
                            file.setData(new File(photo.getDATA()));
                        }

                        file.setFileName(photo.getDISPLAY_NAME());
                        file.setMimeType(photo.getMIME_TYPE());
                        file.setPath(photo.getDATA());
                        file.setCacheDir(Constants.getCacheDir(getActivity()));
                        if(onSuccessListener != null){
                            onSuccessListener.onSuccess(file);
                        }


                    }
                });
            }
        });

        imgPhoto.setOnClickListener(v -> {
            // Disables the button for 1000 ms so that a quick double tap does not launch the
            // camera twice.
            ExtensionsKt.disableForTime(v, 1000);
            takePhoto();
        });
    }

    /**
     * @desc Launches the camera to capture a photo
     */
    public void takePhoto() {
        // Makes a new name from the current epoch milliseconds, so a count of 12345 gives
        // IMG-12345.jpg. KRFileManageUtil supplies a URI for that name, and the camera app writes
        // its JPEG there through EXTRA_OUTPUT. The result comes back in onActivityResult under
        // Constants.kCAMERA.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        filename = "IMG-" + new Date().getTime() + ".jpg";
        fileUri = KRFileManageUtil.getFinalUriForName(getActivity(), filename, "image/jpeg", "jpg", false);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(captureIntent, Constants.kCAMERA);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed captures are ignored, so no file is built and no callback runs.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == Constants.kCAMERA) {
            didFinishTakingPicture();
        }
    }

    private void didFinishTakingPicture() {
        // Runs on a new thread because Glide's blocking get() waits for the decoded bitmap and
        // must not be called on the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                KRFile file = new KRFile();
                // Stops silently if the fragment is no longer attached to a context.
                if (getContext() == null) return;
                try {
                    // Fits the image within 1280 by 1280 and keeps its aspect ratio, so a
                    // 4000x3000 photo becomes 1280x960; it is then encoded as JPEG at quality 80.
                    Bitmap bitmap = Glide.with(getContext()).asBitmap().load(fileUri).fitCenter().into(1280, 1280).get();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();

                    // Cleanup
                    bitmap.recycle();

                    file.setData(byteArray);
                } catch (ExecutionException | InterruptedException e) {
                    // If decoding fails or is interrupted, the file behind fileUri is used as it
                    // is, without resizing or recompression.
                    file.setData(AppUtil.getFile(getActivity(),fileUri));
                    e.printStackTrace();
                }

                // Appends .jpg only when the name has no ".jpg" anywhere in it; names made by
                // takePhoto already carry it.
                if(!filename.contains(".jpg")){
                    file.setFileName(filename + ".jpg");
                }else{
                    file.setFileName(filename);
                }
                file.setMimeType("image/jpeg");
                file.setCacheDir(Constants.getCacheDir(getActivity()));
                // Posting through a view moves the listener call to the UI thread; otherwise it
                // would run on this worker thread.
                ttvPhotoType.post(new Runnable() {
                    @Override
                    public void run() {
                        if(onSuccessListener != null){
                            onSuccessListener.onSuccess(file);
                        }
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }



    /**
     * Tablets use 5 columns in portrait and 6 in landscape, and other devices use 4 and 5.
     */
    private void calculateSpans() {
        if (ScreenConfig.isTablet(getContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spans = 5;
            } else {
                spans = 6;
            }
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spans = 4;
            } else {
                spans = 5;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        calculateSpans();
        // Updates the existing grid's column count in place instead of rebuilding the adapter;
        // before setup finishes only spans changes, and updateUI uses it later.
        if (adapter != null && recyclerViewPhotos != null && recyclerViewPhotos.getLayoutManager() != null) {
            ((GridLayoutManager) recyclerViewPhotos.getLayoutManager()).setSpanCount(spans);

        }
    }

}
