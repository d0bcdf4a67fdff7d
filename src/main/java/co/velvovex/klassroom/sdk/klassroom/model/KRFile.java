package co.velvovex.klassroom.sdk.klassroom.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.velvovex.klassroom.util.Constants;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Upload payload held as bytes and written to a temporary file on demand by toFile.
 */
public class KRFile {

    private String name;
    private String fileName;
    private String path;
    private byte[] data;
    private String mimeType = "application";
    private Object originalDataObject;
    private File tmpFile;
    // True while tmpFile is a file toFile wrote, not one handed in through setTmpFile.
    private boolean tmpFileWritten;
    private Object thumb;
    private String cacheDirPath;

    public Object getThumb() {
        return thumb;
    }

    public Object getOriginalDataObject() {
        return originalDataObject;
    }

    public File getTmpFile() {
        return tmpFile;
    }

    public void setOriginalDataObject(Object originalDataObject) {
        this.originalDataObject = originalDataObject;
    }

    public void setThumb(Object thumb) {
        this.thumb = thumb;
    }

    public void setTmpFile(File tmpFile) {
        this.tmpFile = tmpFile;
        this.tmpFileWritten = false;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // Dropping the file reference makes the next toFile write the new bytes. An old file that
        // toFile wrote is deleted; one handed in through setTmpFile is left alone.
        this.data = data;
        if (tmpFile != null && tmpFileWritten)
            tmpFile.delete();
        this.tmpFile = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Writes only when there are bytes and no existing temp file; otherwise it returns the cached
     * file, which is null if no bytes were ever set. fileName must be non-null.
     */
    public File toFile() {
        if (data !=null && (tmpFile == null || !tmpFile.exists())) {
            try {
                File tmp = null;
                // Only the last segment of the name is kept, so the file stays in tmpDirPath.
                String safeName = new File(fileName).getName();
                long time = new Date().getTime();
                // A directory per call named by the current milliseconds, e.g.
                // "<cache>/<millis>/report.pdf".
                String tmpDirPath = getCacheDirPath() + File.separator + String.valueOf(time) + File.separator;
                File tempDir = new File(tmpDirPath);
                tempDir.mkdirs();
                tmp = new File(tmpDirPath, safeName);
                if (!tmp.exists()) {
                    if (getPath() == null && cacheDirPath == null) {
                        // With neither path nor cache dir set, the file goes to the default
                        // cache directory.
                        tmp = new File(tmpDirPath, safeName);
                    } else {
                        if (cacheDirPath == null) {
                            // Writes beside the source path with a prefixed name, e.g.
                            // "/x/report.pdf" becomes "/x/<millis>_klassroomcache_report.pdf".
                            // Only the last segment of the path is prefixed.
                            File source = new File(getPath());
                            tmp = new File(source.getParentFile(), String.valueOf(time) + "_klassroomcache_" + source.getName());
                        } else {
                            tmp = new File(tmpDirPath, safeName);
                        }
                    }
                }
                tmp.setReadable(true);
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    fos.close();
                }
                tmpFile = tmp;
                tmpFileWritten = true;
                return tmp;
            } catch (Throwable e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().setCustomKey("kr_file_name", fileName);
                FirebaseCrashlytics.getInstance().setCustomKey("kr_file_path", path);
                FirebaseCrashlytics.getInstance().setCustomKey("kr_file_cache_path", cacheDirPath);
                FirebaseCrashlytics.getInstance().log("kr_file_data_is_empty " + (data == null || data.length == 0));
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return tmpFile;
    }

    public Bitmap toBitmap() {
        // Requires data to be set. BitmapFactory returns null for undecodable bytes.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void setData(File file) {
        byte[] buffer = new byte[(int)file.length()];
        try {
            FileInputStream fs = new FileInputStream(file);
            try {
                fs.read(buffer);
            } finally {
                fs.close();
            }
            setData(buffer);
        } catch (IOException e) {
            // A file that can't be read leaves no data, so toFile gives no file to upload and the
            // send reports it instead of uploading earlier bytes.
            setData((byte[]) null);
        }
    }

    public void close() {
        // The reference is kept, but a deleted file fails exists(), so the next toFile rewrites it
        // when data is present.
        if (tmpFile !=null) tmpFile.delete();
    }

    public void setCacheDir(String path) {
        cacheDirPath = path;
    }

    public String getCacheDirPath() {
        // Falls back to Constants.getCacheDir, the app's private cache on newer systems. toFile
        // checks the raw field separately to choose where the file goes.
        return cacheDirPath == null ? Constants.getCacheDir(null) : cacheDirPath;
    }

}
