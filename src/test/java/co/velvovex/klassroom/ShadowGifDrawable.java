package co.velvovex.klassroom;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The GIF library decodes with a native library built for Android's ABIs, which a JVM can't load. Under Robolectric a
 * GifDrawable fails as it does on a device that can't read the GIF (IOException), and the app shows its static icon.
 */
@Implements(value = GifDrawable.class, isInAndroidSdk = false)
public class ShadowGifDrawable {

    @Implementation
    protected void __constructor__(Resources res, int id) throws IOException {
        throw new IOException("no native GIF decoder on this machine");
    }
}
