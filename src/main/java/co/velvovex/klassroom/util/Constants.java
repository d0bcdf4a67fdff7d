/*
 * Holds app-wide constant values: keys, a tax percentage, layout sizes, storage paths, MIME type
 * strings and integer codes. Two methods choose the cache and download directories. On API levels
 * above Q they return app-specific directories from a Context; otherwise they return fixed paths
 * under shared external storage. Given a null Context, they fall back to the application context
 * held by KRApplication. If that is also unavailable, they return the fixed path whatever the API
 * level.
 */
package co.velvovex.klassroom.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import co.velvovex.klassroom.application.KRApplication;

import java.io.File;

public class Constants {
    public static final String LICENCE_KEY = "YOUR_LICENCE_PUBLIC_KEY";

    public static final double VAT_PERCENT = 20;

    public static final int BILLING = 1500;

    public static final int KLASS_VIEW_WIDTH_LAPTOP_DEMO = 440;
    public static final int KLASS_VIEW_WIDTH_LAPTOP_NORMAL = 300;
    public static final int SWIPE_MENU_WIDTH = 60;
    public static final float MAX_HEIGHT_FOR_PREVIEW_PAGE_DP = 650;
    public static final int PROFLE_IMAGE_SIZE = 1280;

    public static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * A fully opaque ARGB int (alpha 0xFF); ColorUtil.toHexColorString turns it into "#45BBFF",
     * since 69, 187 and 255 are 0x45, 0xBB and 0xFF.
     */
    public static final int COLOR_PRIMARY = Color.rgb(69,187,255);

    /**
     * The static path fields below are set when the class loads, before any method can run, so
     * reading CACHE_DIR here ahead of its declaration works. The context-based path comes from
     * File.getPath() and has no trailing separator, unlike the fixed paths, which end in '/'.
     */
    public static String getCacheDir(Context context) {
        if (context == null && KRApplication.getInstance() != null && KRApplication.getInstance().getAppContext() != null) {
            context = KRApplication.getInstance().getAppContext();
        }

        // Both conditions must hold to use the app directory: on API 30 and above with no context
        // at all, the fixed external path is still returned.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && context != null ?
                context.getCacheDir().getPath() :
                Constants.CACHE_DIR;
    }

    public static String getDownloadDir(Context context) {
        if (context == null && KRApplication.getInstance() != null && KRApplication.getInstance().getAppContext() != null) {
            context = KRApplication.getInstance().getAppContext();
        }

        // getExternalFilesDir(DIRECTORY_DOWNLOADS) is a Downloads folder inside this app's own
        // external files area, not the shared Downloads folder.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && context != null ?
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() :
                Constants.DOWNLOAD_DIR;
    }

    /**
     * Each path is built once at class load from the external storage root plus a fixed folder and
     * ends with '/', so a file name can be appended directly.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/";
    public static final String IMAGES_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/images/";
    public static final String VIDEOS_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/videos/";
    public static final String AUDIOS_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/audios/";
    public static final String DOCUMENTS_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/documents/";
    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/downloads/";
    public static final String CACHE_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Klassly/cache/";

    public static final String FLAG_KEEP_LOCAL = "keeplocal";

    /**
     * These wildcard types match any subtype of their family; the entries below each name one
     * exact type.
     */
    public static final String AUDIO = "audio/*";
    public static final String IMAGE = "image/*";
    public static final String TEXT = "text/*";

    public static final String PDF = "application/pdf";
    public static final String DOC = "application/msword";
    public static final String XLS = "application/vnd.ms-excel";
    public static final String PPT = "application/vnd.ms-powerpoint";

    public static final String TEXT_PLAIN = "text/plain";

    public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";


    /**
     * All integer codes from here to the end of the class are distinct, so a new code must be
     * checked against every group, including values outside the 1000s such as 12233, 500 and 324.
     */
    public static final int kCOUNTRY_CODE = 1001;
    public static final int kGALLERY = 1111;
    public static final int kCAMERA = 1112;
    public static final int kCAMERA_VIDEO = 1113;
    public static final int kGALLERY_VIDEO = 1114;
    public static final int kFILE_PICK = 1115;
    public static final int kGALLERY_MULTIPLE = 1116;
    public static final int kEVENT_PICK = 1117;
    public static final int kLOCATION_PICK = 1118;
    public static final int kIMAGE_BLUR = 1119;
    public static final int kVIDEO_PLAY = 1121;
    public static final int kAUDIO_PICK = 1122;
    public static final int kAUDIO_RECORD = 1123;
    public static final int kHOMEWORK_PICK = 1124;
    public static final int kPOLL_PICK = 1125;
    public static final int kLIST_PICK = 1126;
    public static final int kVIDEO_PICK = 1127;
    public static final int kIMAGE_PICK = 1128;
    public static final int kAVAIL_SELECT = 1129;
    public static final int kGALLERY_MULTIPLE_CLASSPHOTO = 1224;



    public static final int kPURCHASE = 1223;
    public static final int kPURCHASE_UPDATE = 12233;

    public static final int kCHOOSE_ALBUM = 1225;
    public static final int kCHOOSE_LIST = 1226;

    public static final int kEDIT_STUDENT = 1301;
    public static final int kCHECK_STUDENT = 1302;

    public static final int kSCHOOL_EDIT = 2000;
    public static final int kSCHOOL_SELECT = 2001;

    public static final int kPERMISSION_CAMERA = 1200;
    public static final int kPERMISSION_STORAGE = 1201;
    public static final int kPERMISSION_CAMERA_STORAGE = 1202;
    public static final int kPERMISSION_VIDEO_STORAGE = 1203;

    public static final int kPERMISSION_LOCATION = 1204;
    public static final int kPERMISSION_EVENT = 1205;
    public static final int kPERMISSION_AUDIO = 1206;
    public static final int kPERMISSION_DOWNLOAD_STORAGE = 1207;
    public static final int kPERMISSION_SMS = 1208;

    public static final int kAdvancedSettings = 1209;
    public static final int kAVATAR_PICK = 1400;
    public static final int kQR_CODE_READING = 1600;
    public static final int kRICH_TEXT = 1601;

    public static final int PHONE_STATE = 500;

    public static final int kVIDEO_TRIM = 324;
}
