/*
 * Holds the bytes and metadata of a file to upload and writes the bytes out as a temp file on
 * demand. toFile writes data once into a fresh cache subfolder named by the current time in
 * milliseconds and reuses that file while it exists. setData swaps the bytes and deletes any temp
 * file, so the next toFile writes the new content. close deletes the temp file after its last use.
 */
package co.velvovex.klassroom.sdk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.velvovex.klassroom.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class KRFile {
    private byte[] data;
    private String name;
    private String fileName;
    /**
     * Default kept until setMimeType is called.
     */
    private String mimeType = "application";
    private String path;
    private Object thumb;
    private Object originalDataObject;
    private File tmpFile;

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
    }

    public byte[] getData() {
        return data;
    }

    /**
     * New data invalidates the temp file: it is deleted from disk and the reference is cleared.
     */
    public void setData(byte[] data) {
        this.data = data;
        if (tmpFile != null)
            tmpFile.delete();
        tmpFile = null;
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
     * Writes data only when bytes exist and no temp file exists yet. For example, fileName
     * "report.pdf" at time 1000 ms gives CACHE_DIR/1000/report.pdf. With null data the current
     * tmpFile is returned as it is, possibly null. Any failure while writing returns null.
     */
    public File toFile() {
        if (data != null && (tmpFile == null || !tmpFile.exists())) {
            try {
                String name = fileName;
                String ext = "";
                if (fileName.contains(".")) {
                    name = fileName.substring(0, fileName.lastIndexOf('.'));
                    ext = fileName.substring(fileName.lastIndexOf('.'));
                }
                String tmpFilePath = Constants.CACHE_DIR + File.separator + new Date().getTime() + File.separator;
                new File(tmpFilePath).mkdirs();
                File outputFile = new File(tmpFilePath, fileName);
                FileOutputStream fileStream = new FileOutputStream(outputFile);
                try {
                    fileStream.write(data);
                    fileStream.flush();
                } finally {
                    // The stream is closed even when the write throws.
                    fileStream.close();
                }
                tmpFile = outputFile;
                return tmpFile;
            } catch (Throwable ignored) {

            }
            return null;
        } else {
            return tmpFile;
        }
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    public Bitmap toBitmap() {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Reads the whole file into memory with a single read, with the length cast to int. setData
     * then clears the temp file reference. A file that can't be read leaves no data.
     */
    public void setData(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                stream.read(bytes);
            } finally {
                stream.close();
            }
            this.setData(bytes);
        } catch (IOException e) {
            this.setData((byte[]) null);
        }
    }

    /**
     * Deletes only the file on disk; tmpFile stays set, so a later toFile with data present sees
     * it missing and writes it again.
     */
    public void close() {
        if (tmpFile != null)
            tmpFile.delete();
    }
}
