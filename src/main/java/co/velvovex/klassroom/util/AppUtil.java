/*
 * Static helpers shared across the app: locale and device details, phone and e-mail handling, view
 * geometry, file and URI conversion, downloads, copying media into public folders with MediaStore
 * registration, Gson JSON round trips, upgrade and subscription dialogs, and clipboard support for
 * chat messages. Most methods stand alone and take what they need as parameters or from the
 * KRApplication singleton. The one shared state is the copied chat message kept in
 * KlassroomManager: copyToClipBoardMessage sets it, plain copyToClipBoard clears it, and
 * getCopiedMessage reads it. A second clipboard route, copyToClipBoardMessage2 with
 * getCopiedMessage2, carries the message as JSON inside a clip Intent instead. The download and
 * media-copy helpers catch their exceptions and report failure as false or null.
 */
package co.velvovex.klassroom.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionPlanActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubPlanActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.text_view.BadgeTextView;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.iceteck.silicompressorr.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AppUtil {
    /**
     * Takes the first two letters of the default locale's language code, in lower case. A code
     * shorter than two characters makes substring throw StringIndexOutOfBoundsException.
     */
    public static String language() {
        Locale current = Locale.getDefault();
        return current.getLanguage().substring(0, 2).toLowerCase();
    }

    /**
     * Avoids naming the maker twice. With manufacturer "abc", model "abc X1" gives "Abc X1", and
     * model "X1" also gives "Abc X1". The prefix test is case-sensitive, and capitalize only
     * upper-cases the first character.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalize(model);
        } else {
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Expects a non-empty phone, since charAt(0) is read, and a non-null country.
     */
    public static String getFormattedPhoneNumber(String phone, Country country) {
        if (phone.charAt(0) != '+')
            phone = "+" + phone;
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(country.getCode());
        String phoneNumber = phone.toString();
        String formatted = "";
        // Only digits survive, so "(555) 012-3" becomes "5550123". When any digits remain, the
        // country's dial code goes in front of them.
        String number = phoneNumber.replaceAll("\\D+", "");
        if (number.length() > 0) {
            number = country.getDialCode() + number;
        }
        // The formatter keeps state and returns the whole number formatted so far after each
        // digit, so the value after the last digit is the result. With no digits the result stays
        // "".
        for (int i = 0; i < number.length(); i++) {
            formatted = formatter.inputDigit(number.charAt(i));
        }

        return formatted;
    }

    public static String unformatNumber(String phone) {
        String phoneNumber = phone.toString();
        return phoneNumber.replaceAll("\\D+", "");
    }


    /**
     * Blank text is rejected first. The pattern is then matched against the untrimmed text, so
     * leading or trailing spaces make the check fail. A null target throws.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (!target.toString().trim().isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Reads a static int field by name from c, such as a generated R class; getInt ignores its
     * argument for a static field. A missing name or a field that isn't an int prints the stack
     * trace and gives -1.
     */
    public static int getResId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Both bounds are inclusive. A view at screen (100, 200) sized 50×40 accepts x from 100 to 150
     * and y from 200 to 240. rawX and rawY must be screen coordinates, such as
     * MotionEvent.getRawX, not view-local ones.
     */
    public static boolean isViewContains(View view, int rawX, int rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];
        int width = view.getWidth();
        int height = view.getHeight();

        return rawX >= x && rawX <= (x + width) && rawY >= y && rawY <= (y + height);
    }


    /**
     * Gives the same screen rectangle isViewContains tests, as a map keyed "x", "y", "width" and
     * "height". A view not yet laid out reports width and height 0.
     */
    public static HashMap<String, Integer> getFrame(View view) {
        int[] firstPosition = new int[2];
        view.getLocationOnScreen(firstPosition);

        int x = firstPosition[0];
        int y = firstPosition[1];
        int width = view.getWidth();
        int height = view.getHeight();

        HashMap<String, Integer> frame = new HashMap<>();
        frame.put("x", x);
        frame.put("y", y);
        frame.put("width", width);
        frame.put("height", height);


        return frame;
    }

    /**
     * A zero or negative count hides the badge and resets its text to "0".
     */
    public static void showBadge(BadgeTextView badge, int number) {
        if (number > 0) {
            badge.setText("" + number);
            badge.show();
        } else {
            badge.setText("0");
            badge.hide();
        }
    }

    /**
     * The authority is the package name plus ".provider". It must match a FileProvider declared in
     * the manifest whose paths cover the file, or getUriForFile throws IllegalArgumentException.
     */
    public static Uri fromFile(Context context, File file) {
        String authority = context.getApplicationContext().getPackageName() + ".provider";

        return FileProvider.getUriForFile(
                context,
                authority,
                file);
    }

    public static File getFile(Context context, Uri uri) {
        File file = FileUtils.getFile(context, uri);
        // When the library cannot resolve the URI, the whole URI text, scheme included, becomes
        // the path, so the returned File may not exist.
        if (file == null) {
            file = new File(uri.toString());
        }

        return file;
    }


    @Deprecated
    public static File FilefromFilename(String filename) {
        // Resolves a bare name against Constants.ROOT_DIR without checking that it exists.
        return new File(Constants.ROOT_DIR, filename);
    }

    /**
     * Reads the DATA column of the first row. A null cursor, an empty result or a missing column
     * all throw inside the try and come back as null.
     */
    public static File getFileFromMedia(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};

        try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(proj[0]));
            return new File(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With a null context the application singleton's context is used. If that isn't available
     * yet, nothing is deleted.
     */
    public static void clearCache(Context context) {
        if (context == null) {
            KRApplication app = KRApplication.getInstance();
            if (app == null || app.getAppContext() == null)
                return;
            context = app.getAppContext();
        }

        File dir = new File(Constants.getCacheDir(context));

        // Deletes each entry inside the cache directory but keeps the directory itself. A failing
        // entry is printed and the loop goes on to the next.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = new File(dir, children[i]);
                    try {
                        if (child.isDirectory())
                            org.apache.commons.io.FileUtils.deleteDirectory(child);
                        else
                            org.apache.commons.io.FileUtils.forceDelete(child);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lets callers check before startActivity and so avoid ActivityNotFoundException. A null
     * intent counts as unresolvable.
     */
    public static boolean canResolveActivity(Context context, Intent intent) {
        if (intent == null)
            return false;
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, 0);

        return info != null;
    }

    public static SpannableStringBuilder processText(final Context context, final KRKlass klass, String text) {
        // Non-greedy, so "<a> and <b>" yields two tokens rather than one spanning both.
        Pattern p = Pattern.compile("<(.*?)>");

        StringBuffer sb = new StringBuffer();

        SpannableStringBuilder build = new SpannableStringBuilder();
        Matcher m = p.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Emptied on every match, so appendReplacement leaves in it only the text since the
            // previous token plus this replacement, and exactly that chunk is appended to build.
            sb.setLength(0);

            String fullMatch = m.group();

            String match = fullMatch.replace("<", "").replace(">", "");
            String replacement = match;
            boolean isUrl = true;

            // "<id|name>" is a mention, anything else between brackets is a link
            String[] parts = match.split("\\|");
            // For "<u7|Ann>": if u7 is a member key, the member's user name is used; else if u7 is
            // a student key, the student's full name; else "@Ann" stays. "a|b|c" splits into three
            // parts and is treated as a link. klass is read only here, so it must be non-null only
            // when a mention occurs.
            if (parts.length == 2) {
                isUrl = false;
                replacement = "@" + parts[1];
                if (klass.getMembers().containsKey(parts[0])) {
                    replacement = "@" + klass.getMembers().get(parts[0]).getUser().getName();
                } else if (klass.getStudents().containsKey(parts[0])) {
                    replacement = "@" + klass.getStudents().get(parts[0]).getFullName();
                }
            }

            // quoteReplacement keeps a "$" or "\" in a name from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));

            build.append(sb.toString());
            int spanEnd = build.length();
            // The replacement is the tail of build, so the span runs from length minus its size to
            // length. For build "hi @Ann" (length 7) with the 4-character "@Ann", that is 3 to 7.
            int startPos = spanEnd - replacement.length();
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary));
            // Exclusive at both ends, so text appended later does not widen the colour span.
            // Mentions and links are both coloured.
            build.setSpan(span, startPos, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (isUrl) {
                final String link = (match.indexOf("http") == 0) ? match : "http://" + match;
                ClickableSpan span2 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        context.startActivity(intent);
                    }
                };
                build.setSpan(span2, startPos, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            }
        }


        // Copies the text after the last token. A text with no tokens comes back unchanged and
        // without spans.
        sb.setLength(0);
        m.appendTail(sb);
        build.append(sb.toString());


        return build;
    }

    /**
     * True only when a process whose name equals the package name has IMPORTANCE_FOREGROUND.
     * Processes with other names, such as those with a ":" suffix, are not counted, and a null
     * process list gives false.
     */
    public static boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) KRApplication.getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = KRApplication.getInstance().getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking download into a local file. It returns true only once every byte has been written
     * and flushed.
     */
    public static boolean saveFileFromUrl(String src, File fileName){
        boolean res = false;

        try {
            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // the network calls below are not rejected on the main thread. The policy stays in
            // place for that thread after return.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(src);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.connect();
            InputStream is = c.getInputStream();
            OutputStream output;
            // If the destination cannot be opened, the input is closed before rethrowing, and the
            // outer catch turns that into false.
            try {
                output = new FileOutputStream(fileName);
            } catch (Exception e) {
                is.close();
                throw e;
            }


            // Copies in 20 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[20 * 1024];
            int count;
            try {
                while ((count = is.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                output.flush();
                res = true;
            } catch (Exception e) {
                System.out.println(e);
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            try {
                is.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return res;
    }

    /**
     * Same flow as saveFileFromUrl, but writes through the ContentResolver to a content Uri rather
     * than to a File path, for destinations reached through MediaStore or the document framework.
     */
    public static boolean saveFileFromUrlAndroid11(Context context, String src, Uri fileName){
        boolean res = false;

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(src);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.connect();
            InputStream is = c.getInputStream();
            OutputStream output;
            try {
                output = context.getContentResolver().openOutputStream(fileName);
            } catch (Exception e) {
                is.close();
                throw e;
            }


            byte[] buffer = new byte[20 * 1024];
            int count;
            try {
                while ((count = is.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                output.flush();
                res = true;
            } catch (Exception e) {
                System.out.println(e);
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            try {
                is.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return res;
    }


        /**
         * Copies the file under Constants.IMAGES_DIR/directory, keeping its name, registers it in
         * the MediaStore image collection and starts a media scan. The source is deleted only if
         * deleteOriginal is set and every step before succeeded. Any failure returns null.
         */
        public static File moveImageToDir(Context context, String directory,  File file, boolean deleteOriginal) {
        File dest = new File(Constants.IMAGES_DIR, directory);

        // mkdirs also returns false when the folder already exists; either way the copy follows,
        // and a real failure surfaces there.
        dest.mkdirs();
        dest.exists();

        String name = file.getName();
        try {
            File outFile = new File(dest + "/" + name);
            // A file of the same name already in the folder is replaced.
            com.google.common.io.Files.copy(file, outFile);
            if (outFile.exists() == false) {
                throw new Exception("Error Saving");
            }

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.TITLE, name);
            cv.put(MediaStore.Images.Media.DESCRIPTION, name);
            cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

            // The bucket id is the hash of the lower-cased full output path, and the display name
            // is the lower-cased file name.
            int hashCode = outFile.toString().toLowerCase(Locale.US).hashCode();
            cv.put(MediaStore.Images.ImageColumns.BUCKET_ID, hashCode);
            cv.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, outFile.getName().toLowerCase(Locale.US));
            // "_data" carries the absolute path, so the inserted row points at the copy.
            cv.put("_data", outFile.getAbsolutePath());

            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

            // Scans the external storage root with a callback that does nothing. The method
            // returns without waiting for the scan.
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            if (deleteOriginal) {
                file.delete();
            }

            return outFile;
        } catch (Exception e) {
            System.out.println(e);
        }

        return null;
    }

    /**
     * Same steps as moveImageToDir, but under Constants.VIDEOS_DIR, inserting the same column set
     * into the video collection.
     */
    public static File moveMovieToDir(Context context, String directory,  File file, boolean deleteOriginal) {
        File dest = new File(Constants.VIDEOS_DIR, directory);

        dest.mkdirs();
        dest.exists();

        String name = file.getName();
        try {
            File outFile = new File(dest + "/" + name);
            com.google.common.io.Files.copy(file, outFile);
            if (outFile.exists() == false) {
                throw new Exception("Error Saving");
            }

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.TITLE, name);
            cv.put(MediaStore.Images.Media.DESCRIPTION, name);
            cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

            int hashCode = outFile.toString().toLowerCase(Locale.US).hashCode();
            cv.put(MediaStore.Images.ImageColumns.BUCKET_ID, hashCode);
            cv.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, outFile.getName().toLowerCase(Locale.US));
            cv.put("_data", outFile.getAbsolutePath());

            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);

            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            if (deleteOriginal) {
                file.delete();
            }

            return outFile;
        } catch (Exception e) {
            System.out.println(e);
        }

        return null;
    }

    /**
     * Audio counterpart: files go under Constants.AUDIOS_DIR/album, and the album name is stored
     * as ALBUM.
     */
    public static File moveAudioToDir(Context context, String album, File file, boolean deleteOriginal) {
        File dest = new File(Constants.AUDIOS_DIR, album);

        dest.mkdirs();
        dest.exists();

        String name = file.getName();
        try {
            File outFile = new File(dest + "/" + name);
            com.google.common.io.Files.copy(file, outFile);
            if (outFile.exists() == false) {
                throw new Exception("Error Saving");
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Audio.AudioColumns.TITLE,
                    name);
            // DATE_ADDED is in seconds, hence the division by 1000, unlike the millisecond
            // DATE_TAKEN used for images and videos.
            contentValues.put(MediaStore.Audio.AudioColumns.DATE_ADDED,
                    System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Audio.AudioColumns.ALBUM,
                    album);
            // The album key is the hash of the lower-cased album name, so "Notes" and "notes"
            // share one key.
            int hashCode = album.toLowerCase(Locale.US).hashCode();
            contentValues.put(MediaStore.Audio.AudioColumns.ALBUM_KEY, hashCode);
            contentValues.put(MediaStore.Audio.AudioColumns.ALBUM, album);
            contentValues.put("_data", outFile.getAbsolutePath());


            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);

            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });

            if (deleteOriginal) {
                file.delete();
            }

            return outFile;
        } catch (Exception e) {
            System.out.println(e);
        }

        return null;
    }

    /**
     * Only copies the file: it adds no MediaStore row, starts no scan and keeps the original.
     */
    public static File moveDocumentsToDir(Context context, String directory, File file, boolean deleteOriginal) {
        File dest = new File(Constants.DOCUMENTS_DIR, directory);

        dest.mkdirs();
        dest.exists();

        String name = file.getName();
        try {
            File outFile = new File(dest + "/" + name);
            com.google.common.io.Files.copy(file, outFile);

            return outFile;
        } catch (Exception e) {
            System.out.println(e);
        }

        return null;
    }


    /**
     * Density of the activity's default display, such as 2.0 on an xhdpi screen; multiply dp by it
     * to get pixels.
     */
    public static float getDensity(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Reads the application's resources, so no Activity is needed.
     */
    public static float getDensity() {
        return KRApplication.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * A new Gson with default settings on each call; by default null fields are left out of the
     * JSON.
     */
    public static String serializeObject(Object object) {
        Gson gson = new Gson();

        return gson.toJson(object);
    }
    /**
     * The Type, typically from a TypeToken, keeps generic element types such as those of
     * List<KRChatMessage>.
     */
    public static String serializeObject(Object object, Type type) {
        Gson gson = new Gson();

        return gson.toJson(object, type);
    }

    /**
     * The cast to T is unchecked, so a wrong T fails only where the caller uses the value. A null
     * or empty JSON string gives null.
     */
    public static <T> T unserializeObject(String jsonString, Type type) {
        Gson gson = new Gson();

        return gson.fromJson(jsonString, type);
    }

    /**
     * Deep copy by a JSON round trip through the object's runtime class. Fields Gson skips, such
     * as transient ones, come back as defaults. Since only the raw class is passed, a cloned
     * ArrayList holds Gson's default maps and numbers instead of the original element type. A null
     * object throws NullPointerException.
     */
    public static <T> T cloneObject(T object) {
        String jsonString = serializeObject(object);
        return (T) unserializeObject(jsonString, object.getClass());
    }

    /**
     * Same as the five-argument form with ignoreActivationCode false.
     */
    public static boolean verifyKlass(final KRKlass klass, final Activity activity, final int resultCode, final String source) {

        return verifyKlass(klass, activity, resultCode, source, false);
    }

    /**
     * True at once for a null klass, an unlocked klass or the ignore flag. Otherwise it shows the
     * dialog and returns false without waiting for the user. The support button opens
     * KRSubscriptionPlanActivity for a result with resultCode, passing the klass id and source;
     * cancel does nothing.
     */
    public static boolean verifyKlass(final KRKlass klass, final Activity activity, final int resultCode, final String source, boolean ignoreActivationCode) {
        if (klass == null || klass.hasBeenUnlockedForMembers() || ignoreActivationCode) {
            return true;
        } else {

            MessageDialog.showAlertMsg(activity, activity.getString(R.string.str_iap_popup_support),
                    activity.getString(R.string.str_iap_popup),
                    R.string.str_iap_popup_support, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(activity, KRSubscriptionPlanActivity.class);
                            i.putExtra("klassID", klass.getId());
                            i.putExtra("source", source);
                            activity.startActivityForResult(i, resultCode);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );

            return false;
        }
    }

    /**
     * The result depends only on showAlert; klass is not examined here. When showAlert is set, the
     * upgrade alert is shown and false is returned.
     */
    public static boolean verifyKlassWithAlert(final KRKlass klass, final Activity activity, final String source, final String navigation_root, boolean showAlert) {

        if (showAlert) {
            showUpgradeAlert(klass, activity, source, navigation_root);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the upgrade alert with the not_included_in_free_version message.
     */
    public static void showUpgradeAlert(final KRKlass klass, final Activity activity, final String source, final String navigation_root) {
        showUpgradeAlert(klass, activity, source, navigation_root, R.string.not_included_in_free_version);
    }


    public static void showUpgradeAlert(final KRKlass klass, final Activity activity, final String source, final String navigation_root, int messageId) {

        ArrayList<DialogButton> buttons = new ArrayList<>();

        // klass.getId() is read only when Upgrade is tapped, so klass must be non-null by then.
        buttons.add(new DialogButton(activity.getText(R.string.str_btn_upgrade), false, (v) -> {
            Intent i = new Intent(activity, KRTeacherSubPlanActivity.class);
            i.putExtra("klassID", klass.getId());
            i.putExtra("source", source);
            i.putExtra("navigation_root", navigation_root);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);

        }));
        // The cancel label is read from the application context, not the activity.
        buttons.add(new DialogButton(KRApplication.getContext().getText(R.string.str_btn_cancel), true, null));

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity)
                .setTitle(R.string.str_title_error)
                .setDescription(messageId)
                .setButtonsVertical(buttons)
                .setCancelable(true);

        builder.show();
    }

    /**
     * The clip label is the first 20 characters of the text, or all of it when shorter.
     */
    public static void copyToClipBoardMessage(final Context context, String string, final KRChatMessage message) {
        copyToClipBoardMessage(context, string.length() > 20 ? string.substring(0, 20) : string, string, message);
    }

    public static void copyToClipBoard(final Context context, String string) {
        // Clears the stored chat message, so after plain text is copied getCopiedMessage no longer
        // returns a message from an earlier copy.
        KlassroomManager.getInstance().setCopiedMessage(null);
        copyToClipBoard(context, string.length() > 20 ? string.substring(0, 20) : string, string);
    }

    public static void copyToClipBoard(final Context context, String label, String string) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, string);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, context.getString(R.string.str_saved_to_clipboard),
                Toast.LENGTH_SHORT).show();
    }

    public static void copyToClipBoardMessage(final Context context, String label, String string, final KRChatMessage message) {
        // The message is stored before the clipboard write. The pairing lives only in
        // KlassroomManager, so text copied later by another app leaves it in place.
        KlassroomManager.getInstance().setCopiedMessage(message);

        copyToClipBoard(context, label, string);
    }

    /**
     * Stores the message as JSON inside an Intent extra named "message2" instead of as plain text.
     * getCopiedMessage2 reads it back.
     */
    public static void copyToClipBoardMessage2(final Context context, String label, String string, final KRChatMessage message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        Intent intent = new Intent();
        intent.putExtra("message2", new Gson().toJson(message));
        ClipData clip = ClipData.newIntent(label, intent);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, context.getString(R.string.str_saved_to_clipboard),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the first item's text, or null on an empty clipboard. An item without text, such as
     * an intent-only clip from copyToClipBoardMessage2, also gives null.
     */
    public static String getCopiedText(final Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);


        if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() != 0) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            return text == null ? null : text.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the message held by KlassroomManager, whatever the clipboard holds now. It is null
     * before any message copy and after copyToClipBoard.
     */
    public static KRChatMessage getCopiedMessage() {
        KRChatMessage m = KlassroomManager.getInstance().getCopiedMessage();


        return m == null ? null : m;
    }

    /**
     * An item without an Intent gives null. Without a "message2" extra Gson receives null and the
     * result is null.
     */
    public static KRChatMessage getCopiedMessage2(final Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        KRChatMessage m = null;
        if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() != 0) {
            Intent intent = clipboard.getPrimaryClip().getItemAt(0).getIntent();
            String clip = intent == null ? null : intent.getStringExtra("message2");
            m = new Gson().fromJson(clip, KRChatMessage.class);
        }

        return m == null ? null : m;
    }

    /**
     * Follows base contexts until one is an Activity. A null context gives null. A chain ending in
     * something else, such as the application context, throws ClassCastException at the cast.
     */
    public static Activity unwrapContext(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (Activity) context;
    }

    /**
     * Keeps the first value for each name, so "?a=1&a=2" maps "a" to "1". An opaque URI makes
     * getQueryParameterNames throw UnsupportedOperationException.
     */
    public static HashMap<String, String> getQueryString(Uri uri) {
        HashMap<String, String> data = new HashMap<>();

        for (String key : uri.getQueryParameterNames()) {
            if (key != null) {
                String value = uri.getQueryParameter(key);
                if (value != null) {
                    data.put(key, value);
                }
            }
        }
        return data;
    }
}
