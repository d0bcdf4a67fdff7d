/*
 * Decodes image files and turns bitmaps with a Matrix. rotateBitmap reads the EXIF orientation and
 * rotates or mirrors to match, and flipHorizontal mirrors any bitmap. Both build a new bitmap with
 * Bitmap.createBitmap, with filtering on.
 */
package co.velvovex.klassroom.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageUtil {

    /**
     * Decodes the image file upright, turned as its EXIF orientation says. A file without EXIF
     * data is returned as decoded; a file that cannot be decoded gives null.
     */
    public static Bitmap rotateBitmap(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            // A file without the orientation tag reads as ORIENTATION_NORMAL, which reaches the
            // default branch and returns the decoded bitmap unchanged.
            orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            // Only the five orientations above change the image; any other value returns the
            // decoded bitmap as is.
            default:
                return bitmap;
        }
        // For 90 and 270 the result has width and height swapped, e.g. a 4000x3000 decode comes
        // back 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Mirror image, e.g. for front-camera pictures.
     */
    public static Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // On a new identity matrix, preScale and postScale give the same mirror.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
