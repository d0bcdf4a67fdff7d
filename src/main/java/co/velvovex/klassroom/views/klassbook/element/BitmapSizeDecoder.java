/*
 * A Glide decoder that reads only an image file's dimensions and MIME type, not its pixels. It
 * returns the filled BitmapFactory.Options as the resource. It claims every file, and it ignores
 * the requested width and height.
 */
package co.velvovex.klassroom.views.klassbook.element;

import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;
import java.io.IOException;

public class BitmapSizeDecoder implements ResourceDecoder<File, BitmapFactory.Options> {

    @Override
    public Resource<BitmapFactory.Options> decode(File source, int width, int height, Options options) throws IOException {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        // The returned bitmap is always null here. If the file cannot be decoded, outWidth and
        // outHeight are left at -1.
        BitmapFactory.decodeFile(source.getAbsolutePath(), bitmapOptions);
        return new SimpleResource<>(bitmapOptions);
    }

    @Override
    public boolean handles(File source, Options options) throws IOException {
        return true;
    }

}
