/*
 * A Glide transcoder that turns decoded BitmapFactory.Options into a KRScale holding only the
 * image width and height, so a load can yield dimensions instead of a bitmap.
 */
package co.velvovex.klassroom.views.klassbook.element;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.model.KRScale;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * An {@link com.bumptech.glide.load.resource.transcode.ResourceTranscoder} that converts an
 * {@link BitmapFactory.Options} object into a {@link KRScale}.
 */
@SuppressWarnings("WeakerAccess")
public class OptionsSizeResourceTranscoder implements ResourceTranscoder<BitmapFactory.Options, KRScale> {

  @Override
  public Resource<KRScale> transcode(@NonNull Resource<BitmapFactory.Options> toTranscode, @NonNull Options options) {

    BitmapFactory.Options resourceOptions = toTranscode.get();
    // BitmapFactory sets outWidth and outHeight to -1 when decoding fails, and those values pass
    // through unchanged.
    KRScale result = new KRScale(resourceOptions.outWidth, resourceOptions.outHeight);
    return new SimpleResource<>(result);
  }
}
