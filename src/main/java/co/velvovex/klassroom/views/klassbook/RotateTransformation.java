/*
 * Glide bitmap transformation that rotates each loaded image by a fixed angle in degrees, with the
 * angle written into the disk cache key.
 */
package co.velvovex.klassroom.views.klassbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RotateTransformation extends BitmapTransformation {

    private float rotateRotationAngle = 0f;

    public RotateTransformation(final Context context, float rotateRotationAngle) {
        this.rotateRotationAngle = rotateRotationAngle;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();

        matrix.setRotate(this.rotateRotationAngle);

        // The whole source bitmap is rotated with filtering on, so the result is smoothed, and a
        // 90-degree angle swaps its width and height.
        return Bitmap.createBitmap(toTransform,0 ,0 , toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

    @Override
    public void updateDiskCacheKey (final MessageDigest messageDigest) {
        // Including the angle keeps disk-cached results for different angles apart.
        messageDigest.update(("rotate" + this.rotateRotationAngle).getBytes());
    }
}
