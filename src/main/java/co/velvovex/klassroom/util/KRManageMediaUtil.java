/*
 * Lets a user pick, capture or import images, routes them through a crop screen or decodes them
 * into downsized bitmaps, and downloads attachment images, videos and audio into shared device
 * storage. The choose methods only start picker screens, whose results return to the calling
 * Activity; the did methods take the returned URIs or paths and either start the crop screen or
 * hand bitmaps and cache files to a callback. Each save method checks storage permissions,
 * downloads on an AsyncTask and posts progress, the completion callback and a result alert back to
 * the UI thread. No fields are kept; the only shared state is the static ProgressDlg.pd dialog the
 * save methods update.
 */
package co.velvovex.klassroom.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.OpenableColumns;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.iceteck.silicompressorr.FileUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.utils.SingleMediaScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Holder of static helpers only. Methods that take a Context cast it to Activity when they start a
 * screen or post to the UI thread, so they must be given an Activity.
 */
public class KRManageMediaUtil {
    /**
     * Receives the results of didSelectImagesFromGallery. Both lists are appended in the same load
     * callback, so index i of each refers to the same image, in the order the loads finish rather
     * than the order of the input paths.
     */
    public interface OnImagesProcessed {
        void onDone(List<Bitmap> images, List<File> cachedFiles);
    }

    /**
     * Receives the result of didEditPhoto: the bitmap fitted into 1280x1280 and the file it was
     * decoded from.
     */
    public interface OnImageProcessed {
        void onDone(Bitmap bmp, File cachedFile);
    }

    /**
     * Called by each save method on the UI thread after the progress dialog closes and before the
     * result alert, whether or not the downloads succeeded.
     */
    public interface OnFileSaved {
        void onDone();
    }

    /**
     * Carries a list of saved files to the caller.
     */
    public interface OnFilesSaved {
        void onDone(List<File> savedFiles);
    }

    /**
     * Opens the Matisse picker for images only, with numbered selection and preview. The selected
     * items come back to the Activity's result handler under requestCode.
     */
    public static void chooseImagesFromGallery(Context context, int maxImages, int requestCode) {
        // UNSPECIFIED orientation lets the picker follow the device rotation; thumbnails are drawn
        // at 0.85 of their grid cell and loaded through Glide.
        SelectionCreator creator = Matisse.from((Activity) context)
                .choose(MimeType.ofImage())
                .countable(true)
                .showSingleMediaType(true)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showPreview(true);

        // The cap has to be set before forResult, because forResult launches the picker with the
        // options collected so far.
        creator.maxSelectable(maxImages);
        creator.forResult(requestCode);
    }

    /**
     * Same picker, reporting its result under Constants.kGALLERY_MULTIPLE.
     */
    public static void chooseImagesFromGallery(Context context, int maxImages) {
        chooseImagesFromGallery(context, maxImages, Constants.kGALLERY_MULTIPLE);
    }

    /**
     * Opens the system content picker for any image type; the chosen Uri returns under
     * Constants.kGALLERY.
     */
    public static void chooseImageFromDrive(Context context) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) context).startActivityForResult(i, Constants.kGALLERY);
    }

    /**
     * Takes a Uri from an image picker and starts the crop screen on it. A content Uri is copied
     * into a local file through KRFile first, while any other Uri is resolved to a file and
     * accepted only with a jpg, jpeg or png extension. Both paths send the crop output, JPEG at
     * quality 80, to a "TMP-" prefixed Uri. Rejected input shows an alert, except a non-content
     * Uri whose file does not exist, which returns silently.
     */
    public static void didSelectImageFromDrive(Context context, Uri driveUri) {
        // Calling equalsIgnoreCase on the literal means a null scheme does not throw; it falls
        // through to the file branch.
        if ("content".equalsIgnoreCase(driveUri.getScheme())) {
            String type = context.getContentResolver().getType(driveUri);
            // Any image subtype passes, for example "image/png" or "image/jpeg"; a provider that
            // reports no type gets the cannot-import alert.
            if (type != null && type.contains("image")) {
                // The null projection returns every column, but only the display name is read; it
                // becomes the name of the local copy.
                Cursor cursor = context.getContentResolver().query(driveUri, null, null, null, null);
                String fileName;
                try {
                    cursor.moveToFirst();
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                } finally {
                    // Closing in finally releases the cursor even when reading the name throws.
                    cursor.close();
                }

                try {
                    // The whole image is read into memory as one byte array before it is wrapped
                    // in a KRFile.
                    InputStream ins = context.getContentResolver().openInputStream(driveUri);
                    byte[] videoBytes;
                    try {
                        videoBytes = IOUtils.toByteArray(ins);
                    } finally {
                        // The stream is closed in finally so a failed read does not leave the
                        // provider stream open.
                        ins.close();
                    }
                    // KRFile bundles the bytes, name, mime and source path; toFile() gives the
                    // File that the crop screen opens.
                    KRFile krVideo = new KRFile();
                    krVideo.setFileName(fileName);
                    krVideo.setMimeType("image");
                    krVideo.setData(videoBytes);
                    krVideo.setPath(FileUtils.getPath(context, driveUri));
                    File originalFile = krVideo.toFile();
                    // The crop output gets a "TMP-" prefixed name: a copy called "photo.png"
                    // yields "TMP-photo.png", registered as image/jpeg with a jpg extension.
                    Uri outputUri = KRFileManageUtil.getFinalUriForName(context, "TMP-" + originalFile.getName(), "image/jpeg", "jpg", true);
                    // Guidelines are shown over the image and the result is written as JPEG at
                    // quality 80; the crop result is returned to the Activity passed to start.
                    CropImage.activity(Uri.fromFile(originalFile))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .setOutputUri(outputUri)
                            .start((Activity) context);
                } catch (Exception e) {
                    // A failure while reading, copying or launching the crop screen is wrapped in
                    // KRException and shown as an error alert.
                    MessageDialog.showErrorAlert(context, new KRException(e));
                }
            } else {
                // Reached for content whose type is not an image or is unknown.
                MessageDialog.showAlertMsg(context, context.getString(R.string.app_name), context.getString(R.string.str_dialog_content_cantimportfile));
            }
        } else {
            // Non-content Uris are resolved to a File directly; when it does not exist nothing
            // further happens and no alert is shown.
            File file = AppUtil.getFile(context, driveUri);
            if (file.exists()) {
                boolean isAllow = false;
                // The extension is lowercased and tested with contains, so "IMG_1.JPG" passes as
                // "jpg" while "anim.gif" is rejected. The loop does not stop at the first match,
                // which leaves the result unchanged.
                String[] allows = {"jpg", "jpeg", "png"};
                for (String allow : allows) {
                    if (FilenameUtils.getExtension(file.getPath()).toLowerCase().contains(allow)) {
                        isAllow = true;
                    }
                }
                if (isAllow) {
                    // Same "TMP-" output naming as the content branch, so both cases end in the
                    // same crop setup.
                    Uri outputUri = KRFileManageUtil.getFinalUriForName(context, "TMP-" + file.getName(), "image/jpeg", "jpg", true);
                    CropImage.activity(Uri.fromFile(file))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setOutputCompressQuality(80)
                            .setOutputUri(outputUri)
                            .start((Activity) context);
                } else {
                    // Reached for existing files whose extension is not jpg, jpeg or png.
                    MessageDialog.showAlertMsg(context, context.getString(R.string.app_name), context.getString(R.string.str_dialog_content_cantimportfile));
                }
            }
        }
    }

    /**
     * Resolves the Uri to its final file and decodes it with Glide into a bitmap fitted inside
     * 1280x1280, then hands the bitmap and file to the callback on the UI thread. A null or
     * missing file, or a failed decode, ends without calling the callback.
     */
    public static void didEditPhoto(final Context context, Uri uri, final OnImageProcessed onImageProcessed) {
        File file = KRFileManageUtil.getFinalFileFromUri(context, uri);
        if (file != null) {
            try {
                if (file.exists() == true) {
                    // Glide is bound to the application context, so the request follows the
                    // application lifecycle rather than the Activity's. fitCenter with
                    // submit(1280, 1280) keeps the aspect ratio: a 4000x3000 photo comes back as
                    // 1280x960.
                    Glide.with(context.getApplicationContext())
                            .asBitmap()
                            .load(file)
                            .fitCenter()
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Returning false leaves the failure to Glide's normal
                                    // handling; the callback is not invoked.
                                    return false;
                                }

                                // The callback is posted through the Activity's runOnUiThread so
                                // it always runs on the UI thread, whichever thread delivers the
                                // resource.
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onImageProcessed != null) {
                                                onImageProcessed.onDone(resource, file);
                                            }
                                        }
                                    });
                                    // Returning true tells Glide the resource was handled here, so
                                    // the submitted target is not notified as well.
                                    return true;
                                }
                            }).submit(1280, 1280);
                }
            } catch (Exception e) {
                // Exceptions while starting the load are only printed; the caller gets no
                // callback.
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes each gallery path into a bitmap fitted inside 1280x1280, re-encodes it as JPEG at
     * quality 80 into a cache file through KRFile, and collects both. The progress dialog stays up
     * until the last load succeeds, the first load fails or starting a load throws. onDone fires
     * only once every path has loaded, so a batch with any failure never reaches it.
     */
    public static void didSelectImagesFromGallery(final Context context, final List<String> images, final OnImagesProcessed onImagesProcessed) {
        // Shown before any load starts; each exit path in the listeners and catch block closes it.
        ProgressDlg.showProcess(context, context.getString(R.string.str_guide_compressing_image));

        // Shared by all listeners of this call; they are final so the anonymous listeners can
        // capture them.
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<File> cachedFiles = new ArrayList<>();

        for (final String img : images) {
            try {
                // The Glide load is asynchronous, so the loop starts every request and returns
                // before any image is decoded.
                final File file = new File(img);
                Glide.with(context.getApplicationContext())
                        .asBitmap()
                        .load(file)
                        .fitCenter()
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // The first failure closes the dialog and shows an error. Other
                                // loads keep running, but the lists can no longer reach
                                // images.size(), so onDone is not called for this batch.
                                ProgressDlg.closeprocess(context);
                                MessageDialog.showErrorAlert(context, new KRException(e));
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // The decoded bitmap, not the source file, is re-encoded: a
                                // 1280x960 result is compressed at quality 80 and those bytes
                                // become the cached file's data.
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                resource.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                byte[] imageInByte = stream.toByteArray();
                                int width = resource.getWidth();
                                int height = resource.getHeight();

                                // The KRFile keeps the source file name and path while its data
                                // holds the re-encoded bytes.
                                KRFile krImage = new KRFile();
                                krImage.setFileName(file.getName());
                                krImage.setData(imageInByte);
                                krImage.setMimeType("image");
                                krImage.setPath(img);
                                // The cache directory is set before toFile() so the copy is
                                // produced with it in place.
                                krImage.setCacheDir(Constants.getCacheDir(context));

                                File cachedFile = krImage.toFile();
                                cachedFiles.add(cachedFile);
                                bitmaps.add(resource);

                                // With three paths, the third successful load makes both lists
                                // size 3 and triggers the callback; the earlier two only append.
                                if (cachedFiles.size() == images.size() && bitmaps.size() == images.size()) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is closed before the callback, so the
                                            // caller's own UI is not covered by it.
                                            ProgressDlg.closeprocess(context);
                                            if (onImagesProcessed != null)
                                                onImagesProcessed.onDone(bitmaps, cachedFiles);
                                        }
                                    });

                                }
                                // Returning true consumes the resource so Glide does not also
                                // deliver it to the target.
                                return true;
                            }
                        }).submit(1280, 1280);
            } catch (Exception e) {
                // A synchronous exception for one path closes the dialog and shows an error, and
                // the loop moves on to the next path.
                ProgressDlg.closeprocess(context);
                MessageDialog.showErrorAlert(context, new KRException(e));
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the camera Uri to its final file, honouring the keeplocal flag (default true) and
     * the image attachment type, then opens the crop screen on it with the same settings as the
     * import paths. If no file results, an error alert is shown whose button closes the Activity.
     */
    public static void didFinishTakingPicture(Context context, Uri uri) {
        File f = KRFileManageUtil.getFinalFileFromUri(context, uri, "Klassly", AppUtil.getFile(context, uri), KRUtils.getFlagForKey("keeplocal", true), KRAttachmentType.image);
        if (f == null) {
            // Closing the Activity from the dialog button means the error is seen before the
            // capture screen goes away.
            MessageDialog.showAlertMsg(context, context.getString(R.string.str_title_error), context.getString(R.string.file_not_saved), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity) context).finish();
                }
            });
        } else {
            // Same "TMP-" prefixed JPEG output Uri as in didSelectImageFromDrive.
            Uri outputUri = KRFileManageUtil.getFinalUriForName(context, "TMP-" + f.getName(), "image/jpeg", "jpg", true);
            CropImage.activity(Uri.fromFile(f))
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputCompressQuality(80)
                    .setOutputUri(outputUri)
                    .start((Activity) context);
        }
    }

    /**
     * Downloads a single attachment image into shared storage. Attachments marked failed or with
     * no URL get an error alert and nothing is downloaded. With storage permission the download
     * runs on an AsyncTask and ends with the callback and a saved or error alert; without it,
     * permission is requested and this call downloads nothing.
     */
    public static void saveImage(final Activity activity, final KRAttachment att, final String rootDir, final String appDirName, final OnFileSaved onFileSaved) {
        if (att.getStatus() != KRAttachmentStatus.failed && att.getUrl() != null) {
            // Both read and write storage permissions must be held. Otherwise the request goes out
            // under Constants.kPERMISSION_DOWNLOAD_STORAGE and the answer arrives in the
            // Activity's permission callback.
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(activity, perms)) {
                // The progress text is formatted with 1 and 1, as the single-item case of the
                // batch message.
                ProgressDlg.showProcess(activity, activity.getString(R.string.str_progress_download_files, 1, 1));

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // rootFile is only built below Android 11 (SDK below R), which is exactly
                        // the branch that later builds a File path from it; the R-and-later branch
                        // uses a MediaStore Uri and never reads rootFile.
                        File rootFile = null;
                        String filename = FilenameUtils.getName(att.getUrl());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            rootFile = new File(rootDir, appDirName);
                            rootFile.mkdirs();
                            boolean rootExists = rootFile.exists();
                        }
                        final int progress = 1;

                        // The dialog is updated through runOnUiThread because doInBackground runs
                        // off the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDlg.pd.setMessage(activity.getString(R.string.str_progress_download_files,
                                        progress, 1));
                            }
                        });
                        String ext = FilenameUtils.getExtension(att.getUrl());
                        // The base name comes from the URL's last segment without its extension:
                        // "/files/photo.jpg" gives name "photo.jpg", ext "jpg", and filename
                        // "photo". replace removes every ".jpg" in the name, not only the last.
                        filename = filename.replace("." + ext, "");
                        boolean failed = false;
                        try {
                            // SDK above Q is Android 11 and later: a MediaStore entry named after
                            // the file is created as image/jpeg and the URL is streamed into its
                            // Uri.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                Uri imageUri = KRFileManageUtil.createFileForSaving(activity, filename, filename, "image/jpeg");
                                boolean saved = AppUtil.saveFileFromUrlAndroid11(activity, att.getUrl(), imageUri);

                                // A false result is turned into an exception so both branches
                                // share the one catch that marks the save as failed.
                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                            } else {
                                // The file lands at rootDir/appDirName/filename.ext, for example
                                // appDirName/photo.jpg under rootDir.
                                File imageFile = new File(rootFile + "/" + filename + "." + ext);

                                boolean saved = AppUtil.saveFileFromUrl(att.getUrl(), imageFile);
                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                                // Registers the downloaded file in the MediaStore image table,
                                // pointing the "_data" column at its absolute path and using the
                                // attachment name for title and description.
                                ContentValues values = new ContentValues();

                                values.put(Images.Media.TITLE, att.getName());
                                values.put(Images.Media.DESCRIPTION, att.getName());
                                values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                // The bucket id is the hashCode of the lowercased full path and
                                // the bucket name is the lowercased file name.
                                values.put(Images.ImageColumns.BUCKET_ID,
                                        imageFile.toString().toLowerCase(Locale.US).hashCode());
                                values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, imageFile
                                        .getName().toLowerCase(Locale.US));
                                values.put("_data", imageFile.getAbsolutePath());

                                ContentResolver cr = activity.getContentResolver();
                                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                // Scans the external storage root; the completion listener does
                                // nothing with the result.
                                MediaScannerConnection.scanFile(activity, new String[]{
                                        Environment.getExternalStorageDirectory().toString()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // Any exception from either branch is printed and recorded as a failed
                            // save.
                            System.out.println(e);
                            failed = true;
                        }
                        // Copied into a final local so the UI runnable can capture it.
                        final boolean saveFailed = failed;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Order on the UI thread: close the dialog, call back, then show
                                // the outcome alert.
                                ProgressDlg.closeprocess(activity);
                                if (onFileSaved != null)
                                    onFileSaved.onDone();
                                if (saveFailed) {
                                    MessageDialog.showErrorAlert(activity, new KRException(activity.getString(R.string.str_cant_download_file)));
                                } else {
                                    MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                            activity.getString(R.string.str_dialog_content_image_saved));
                                }
                            }
                        });
                        return null;
                    }
                }.execute();
            } else {
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.str_guide_permission_storage),
                        Constants.kPERMISSION_DOWNLOAD_STORAGE, perms);
            }
        } else {
            // Covers attachments marked failed or without a URL; the null check avoids building an
            // alert without an Activity.
            if (activity != null)
                MessageDialog.showErrorAlert(activity, new KRException(activity.getString(R.string.str_cant_download_file)));
        }
    }

    /**
     * Batch version of saveImage. Each attachment is downloaded in turn on one AsyncTask, with the
     * progress text updated per item; failed or URL-less attachments are skipped and counted
     * alongside failed downloads. The closing alert is the all-saved message, or the partial one
     * built from the saved and total counts.
     */
    public static void saveImages(final Activity activity, final List<KRAttachment> images, final String rootDir, final String appDirName, final OnFileSaved onFileSaved) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            // The first progress text reads 1 of images.size() before the background loop starts.
            ProgressDlg.showProcess(activity, activity.getString(R.string.str_progress_download_files, 1, images.size()));

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    File rootFile = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        rootFile = new File(rootDir, appDirName);
                        rootFile.mkdirs();
                        boolean rootExists = rootFile.exists();
                    }
                    // index is the 1-based position shown in the progress text; notDownload counts
                    // skipped and failed items together.
                    int index = 1;
                    int notDownload = 0;
                    for (KRAttachment image : images) {
                        final int progress = index;

                        // The progress update is posted before the skip check, so skipped items
                        // still advance the displayed counter.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDlg.pd.setMessage(activity.getString(R.string.str_progress_download_files,
                                        progress, images.size()));
                            }
                        });
                        // continue bypasses the index += 1 at the end of the loop, so index is
                        // advanced here to keep it aligned with the items visited.
                        if (image.getStatus() == KRAttachmentStatus.failed || image.getUrl() == null) {
                            notDownload++;
                            index++;

                            continue;
                        }
                        // Same base-name derivation as saveImage: "/files/photo.jpg" gives
                        // filename "photo" and ext "jpg".
                        String filename = FilenameUtils.getName(image.getUrl());
                        String ext = FilenameUtils.getExtension(image.getUrl());
                        filename = filename.replace("." + ext, "");
                        try {
                            // On Android 11 and later each image goes through its own MediaStore
                            // Uri; earlier versions write under rootDir/appDirName.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                Uri imageUri = KRFileManageUtil.createFileForSaving(activity, filename, filename, "image/jpeg");
                                boolean saved;
                                saved = AppUtil.saveFileFromUrlAndroid11(activity, image.getUrl(), imageUri);

                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                            } else {
                                File imageFile = new File(rootFile + "/" + filename + "." + ext);


                                boolean saved = AppUtil.saveFileFromUrl(image.getUrl(), imageFile);
                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                                // Same MediaStore registration and bucket values as saveImage.
                                ContentValues values = new ContentValues();

                                values.put(Images.Media.TITLE, image.getName());
                                values.put(Images.Media.DESCRIPTION, image.getName());
                                values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                values.put(Images.ImageColumns.BUCKET_ID,
                                        imageFile.toString().toLowerCase(Locale.US).hashCode());
                                values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, imageFile
                                        .getName().toLowerCase(Locale.US));
                                values.put("_data", imageFile.getAbsolutePath());

                                ContentResolver cr = activity.getContentResolver();
                                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                MediaScannerConnection.scanFile(activity, new String[]{
                                        Environment.getExternalStorageDirectory().toString()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // A failed item is counted and the loop moves on to the next
                            // attachment.
                            System.out.println(e);
                            notDownload++;
                        }

                        index += 1;
                    }

                    final int ignores = notDownload;
                    // index starts at 1 and grows once per item, so total equals the list size:
                    // four items leave index at 5 and total at 4. An empty list gives total 0 and
                    // no ignores, so the all-saved alert is shown.
                    final int total = index - 1;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDlg.closeprocess(activity);
                            if (onFileSaved != null)
                                onFileSaved.onDone();
                            // Attachments skipped for status or URL and failed downloads are
                            // counted here. With 5 items and 2 not saved, the message reads with
                            // 3 and 5.
                            if (ignores > 0) {
                                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                        activity.getString(R.string.str_dialog_content_not_all_images_saved,
                                                total - ignores,
                                                total));
                            } else {
                                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                        activity.getString(R.string.str_dialog_content_image_saved));
                            }
                        }
                    });
                    return null;
                }
            }.execute();
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.str_guide_permission_storage),
                    Constants.kPERMISSION_DOWNLOAD_STORAGE, perms);
        }
    }

    /**
     * Batch download of video attachments with the same loop, counters and alerts as saveImages.
     * Playlist URLs ending in .m3u8 are rewritten to .mp4 before download, items are saved as
     * video/mp4, and on Android 11 and later the MediaStore entry is published by clearing
     * IS_PENDING after the download.
     */
    public static void saveVideos(final Activity activity, final List<KRAttachment> videos, final String rootDir, final String appDirName, final OnFileSaved onFileSaved) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            ProgressDlg.showProcess(activity, activity.getString(R.string.str_progress_download_files, 1, videos.size()));

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    File rootFile = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        rootFile = new File(rootDir, appDirName);
                        rootFile.mkdirs();
                        boolean rootExists = rootFile.exists();
                    }
                    int index = 1;
                    int notDownload = 0;
                    for (KRAttachment video : videos) {
                        final int progress = index;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDlg.pd.setMessage(activity.getString(R.string.str_progress_download_files,
                                        progress, videos.size()));
                            }
                        });
                        // Skipped items advance both counters here, as in saveImages, because
                        // continue bypasses the index update at the end of the loop.
                        if (video.getStatus() == KRAttachmentStatus.failed || video.getUrl() == null) {
                            notDownload++;
                            index++;

                            continue;
                        }
                        String strUrl;
                        if (video.getUrl() != null) {
                            // "/v/lesson.m3u8" becomes "/v/lesson.mp4", so filename is "lesson"
                            // and ext "mp4"; URLs without ".m3u8" pass through unchanged.
                            strUrl = video.getUrl().replace(".m3u8", ".mp4");
                        } else {
                            strUrl = video.getUrl();
                        }
                        String filename = FilenameUtils.getName(strUrl);
                        String ext = FilenameUtils.getExtension(strUrl);
                        filename = filename.replace("." + ext, "");
                        try {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                // The entry is created as video/mp4, matching the rewritten URL.
                                Uri videoUri = KRFileManageUtil.createFileForSaving(activity, filename, filename, "video/mp4");
                                boolean saved;
                                saved = AppUtil.saveFileFromUrlAndroid11(activity, strUrl, videoUri);

                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                                ContentValues values = new ContentValues();
                                values.clear();
                                // Setting IS_PENDING to 0 makes the MediaStore entry visible to
                                // other apps once the bytes are written. The three-argument update
                                // taking a Bundle exists from API 30, which this branch
                                // guarantees.
                                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                activity.getContentResolver().update(videoUri, values, null);
                            } else {
                                // Below Android 11 the video is written under rootDir/appDirName
                                // with its rewritten name and extension.
                                File videoFile = new File(rootFile + "/" + filename + "." + ext);

                                boolean saved = AppUtil.saveFileFromUrl(strUrl, videoFile);
                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                                ContentValues values = new ContentValues();

                                // Registers the video in the MediaStore video table with the
                                // attachment name as title and description, the current time in
                                // milliseconds as date taken, and the same bucket values as the
                                // image methods.
                                values.put(MediaStore.Video.Media.TITLE, video.getName());
                                values.put(MediaStore.Video.Media.DESCRIPTION, video.getName());
                                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                                values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                                        videoFile.toString().toLowerCase(Locale.US).hashCode());
                                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, videoFile
                                        .getName().toLowerCase(Locale.US));
                                values.put("_data", videoFile.getAbsolutePath());

                                ContentResolver cr = activity.getContentResolver();
                                cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                                MediaScannerConnection.scanFile(activity, new String[]{
                                        Environment.getExternalStorageDirectory().toString()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // The failure is printed and counted; the loop moves on to the next
                            // video.
                            System.out.println(e.getLocalizedMessage());
                            notDownload++;
                        }

                        index += 1;
                    }

                    final int ignores = notDownload;
                    // As in saveImages, total equals the number of videos visited, and the partial
                    // alert shows saved and total counts.
                    final int total = index - 1;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDlg.closeprocess(activity);
                            if (onFileSaved != null)
                                onFileSaved.onDone();
                            if (ignores > 0) {
                                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                        activity.getString(R.string.str_dialog_content_not_all_videos_saved,
                                                total - ignores,
                                                total));
                            } else {
                                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                        activity.getString(R.string.str_dialog_content_video_saved));
                            }
                        }
                    });
                    return null;
                }
            }.execute();
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.str_guide_permission_storage),
                    Constants.kPERMISSION_DOWNLOAD_STORAGE, perms);
        }
    }

    /**
     * Batch download of audio attachments with the same loop, counters and alerts as saveImages,
     * saved as audio/MPEG. Below Android 11 each file is registered as an album named after
     * appDirName and then scanned on its own path.
     */
    public static void saveAudios(final Activity activity, final List<KRAttachment> audios, final String rootDir, final String appDirName, final OnFileSaved onFileSaved) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            ProgressDlg.showProcess(activity, activity.getString(R.string.str_progress_download_files, 1, audios.size()));

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    File rootFile = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        rootFile = new File(rootDir, appDirName);
                        rootFile.mkdirs();
                        boolean rootExists = rootFile.exists();
                    }
                    int index = 1;
                    int notDownload = 0;
                    for (KRAttachment audio : audios) {
                        final int progress = index;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDlg.pd.setMessage(activity.getString(R.string.str_progress_download_files,
                                        progress, audios.size()));
                            }
                        });

                        // Skipped items advance both counters here because continue bypasses the
                        // index update at the end of the loop.
                        if (audio.getStatus() == KRAttachmentStatus.failed || audio.getUrl() == null) {
                            notDownload++;
                            index++;
                            continue;
                        }
                        String filename = FilenameUtils.getName(audio.getUrl());
                        String ext = FilenameUtils.getExtension(audio.getUrl());
                        filename = filename.replace("." + ext, "");
                        try {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                // On Android 11 and later the audio gets a MediaStore entry named
                                // after the stripped file name.
                                Uri audioUri = KRFileManageUtil.createFileForSaving(activity, filename, filename, "audio/MPEG");
                                boolean saved = AppUtil.saveFileFromUrlAndroid11(activity, audio.getUrl(), audioUri);
                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                            } else {
                                // Below Android 11 the audio file is written under
                                // rootDir/appDirName as filename.ext.
                                File audioFile = new File(rootFile + "/" + filename + "." + ext);
                                boolean saved = AppUtil.saveFileFromUrl(audio.getUrl(), audioFile);
                                if (saved == false) {
                                    throw new Exception("Error Saving");
                                }
                                ContentValues values = new ContentValues();
                                // The title is the URL-derived base name, not the attachment name
                                // used by the image and video methods.
                                values.put(MediaStore.Audio.Media.TITLE, filename);
                                // DATE_ADDED is in seconds, so the millisecond clock is divided by
                                // 1000.
                                values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Media.ALBUM, appDirName);
                                // The album key is the hashCode of the lowercased appDirName,
                                // pairing every saved audio file with the same album.
                                values.put(MediaStore.Audio.Media.ALBUM_KEY, appDirName.toLowerCase(Locale.US).hashCode());
                                values.put(MediaStore.Audio.Media.ALBUM, appDirName);
                                values.put("_data", audioFile.getAbsolutePath());
                                ContentResolver cr = activity.getContentResolver();
                                cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                                // Only the saved file's path is scanned here, unlike the image and
                                // video methods, which scan the external storage root; the finish
                                // listener is empty.
                                new SingleMediaScanner(activity, audioFile.getPath(), new SingleMediaScanner.ScanListener() {
                                    @Override
                                    public void onScanFinish() {

                                    }
                                });
                            }

                        } catch (Exception e) {
                            // The failure is printed and counted; the loop moves on to the next
                            // audio file.
                            System.out.println(e.getLocalizedMessage());
                            notDownload++;
                        }
                        index += 1;
                    }

                    final int ignores = notDownload;
                    // total equals the number of audio items visited, and the partial alert uses
                    // saved and total counts as in the other batch methods.
                    final int total = index - 1;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDlg.closeprocess(activity);
                            if (onFileSaved != null)
                                onFileSaved.onDone();
                            if (ignores > 0) {
                                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                        activity.getString(R.string.str_dialog_content_not_all_audio_saved,
                                                total - ignores,
                                                total));
                            } else {
                                MessageDialog.showAlertMsg(activity, activity.getString(R.string.app_name),
                                        activity.getString(R.string.str_dialog_content_audio_saved));
                            }
                        }
                    });
                    return null;
                }
            }.execute();
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.str_guide_permission_storage),
                    Constants.kPERMISSION_DOWNLOAD_STORAGE, perms);
        }
    }
}
