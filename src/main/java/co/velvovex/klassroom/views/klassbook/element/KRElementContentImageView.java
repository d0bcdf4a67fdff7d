/*
 * An abstract view that shows an image component. setElement stores the context it needs and
 * creates the image view only once, so the view is reused across calls. It then calls
 * updateElement, which resolves the image runtime, sets the background, scale type and alpha right
 * away, and posts the image load to the main looper. loadImage chooses a source in order: a bitmap
 * already held by the runtime, then a URL. A URL holding the SVG extension is matched to a bundled
 * drawable by file name, and if none exists it falls back to a server PNG and then to the URL
 * itself. A URL holding the base64-SVG marker is decoded to bytes. Any other URL goes straight to
 * Glide. Every Glide load applies the element's media rotation, shows grey on error, and is
 * skipped when isValidContextForGlide rejects the context.
 */
package co.velvovex.klassroom.views.klassbook.element;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookConstants;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.klassbook.KRElementView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.bumptech.glide.request.RequestOptions;

import java.math.BigDecimal;

public abstract class KRElementContentImageView implements KRElementContentView {
    private BigDecimal scale;
    public KRImageComponent.ImageRuntime runtime;
    protected KRColorImageView imageView;
    protected KRElementView krElementView;
    protected KRBook book;
    protected KRElement element;
    protected KRLayer layer;
    private KRPage page;
    private KRElement.ElementRuntime elementRuntime;
    protected KRBookOptions bookOptions;
    protected final Context context;

    public KRElementContentImageView(Context context) {
        this.context = context;
    }

    @Override
    public void setElement(KRBook book, KRPage page, KRLayer layer, KRElement element, KRElement.ElementRuntime elementRuntime, BigDecimal minScaleForViewIndexes, KRElementView krElementView, KRBookOptions bookOptions) {
        this.element = element;
        this.page = page;
        this.scale = minScaleForViewIndexes;
        this.layer = layer;
        this.elementRuntime = elementRuntime;
        this.bookOptions = bookOptions;
        this.book = book;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.krElementView = krElementView;
        // Only the first call creates the view, so later calls restyle and reload into the same
        // view.
        if (imageView == null) {
            imageView = new KRColorImageView(context);
            imageView.setId(View.generateViewId());
            imageView.setLayoutParams(params);
        }

        updateElement();
    }

    protected void updateElement() {
        // The media runtime must be an ImageRuntime; any other runtime type throws
        // ClassCastException.
        runtime = (KRImageComponent.ImageRuntime)element.getMedia().getRuntime(book, page, layer, element, elementRuntime);

        // A color of 0 clears the background, so a reused view does not keep its earlier
        // background.
        if (runtime.backgroundSettings != null && runtime.backgroundSettings.backgroundColor != 0) {
            imageView.setBackgroundColor(runtime.backgroundSettings.backgroundColor);
        } else {
            imageView.setBackground(null);
        }

        // The load runs on a later main-thread pass, after the scale type and alpha below are set.
        // run() reads the `runtime` field at that time, so if updateElement runs again before
        // then, the newer runtime is loaded.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadImage(runtime);
            }
        });

        imageView.setScaleType(runtime.objectFit);
        imageView.setAlpha(runtime.opacity.floatValue());
    }

    private void loadImage(final KRImageComponent.ImageRuntime runtime) {
        // A bitmap held by the runtime wins over any URL. With neither a bitmap nor a URL, nothing
        // is loaded and the view keeps its earlier image.
        if (runtime.imageBitmap != null) {
            if (isValidContextForGlide(context)) {
                Glide.with(context).load(runtime.imageBitmap).transform(new Rotate(elementRuntime.transformSettings.mediaRotate.intValue())).apply(new RequestOptions().error(R.color.krGrey)).into(imageView);
            }
        } else if (runtime.imageUrl != null) {
            // The plain SVG check comes first, so a URL that contains both markers takes the
            // bundled-drawable path.
            if (runtime.imageUrl.contains(KRBookConstants.SVG_EXTENSION)) {
                loadImageFromLocale(runtime);
            } else if (runtime.imageUrl.contains(KRBookConstants.SVG_BASE_64_EXTENSION)) {
                loadBase64Svg(runtime);
            } else {
                if (isValidContextForGlide(context)) {
                    Glide.with(context).load(runtime.imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()
                            .transform(new Rotate(elementRuntime.transformSettings.mediaRotate.intValue())).apply(new RequestOptions().error(R.color.krGrey))
                            .into(imageView);
                }
            }
        }
    }

    private void loadBase64Svg(KRImageComponent.ImageRuntime runtime) {
        // Every occurrence of the marker is removed before decoding. Flag 0 is Base64.DEFAULT.
        byte[] svgBytes = Base64.decode(runtime.imageUrl.replace(KRBookConstants.SVG_BASE_64_EXTENSION, ""), 0);
        if (isValidContextForGlide(context)) {
            Glide.with(context).load(svgBytes)
                    .diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()
                    .transform(new Rotate(elementRuntime.transformSettings.mediaRotate.intValue())).apply(new RequestOptions().error(R.color.krGrey))
                    .into(imageView);
        }
    }

    private void loadImageFromLocale(KRImageComponent.ImageRuntime runtime) {
        Uri imagePath = Uri.parse(runtime.imageUrl);

        String[] segments = imagePath.getPath().split("/");
        // Resource names cannot hold hyphens. Example: the path "/a/star-big.svg" becomes the
        // drawable name "star_big".
        String imageName = segments[segments.length - 1].replace(".svg", "").replace("-", "_");
        int imageResId = getImageResourceIdByName(imageName);

        // getIdentifier returns 0 when no drawable has that name, which sends the load to the PNG
        // fallback.
        if (imageResId != 0) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, imageResId));

            // Any URL containing "themes" is tinted with the page theme's third background color.
            // Other URLs have their filter cleared, so a reused view does not keep an earlier
            // tint.
            if (runtime.imageUrl.contains("themes")) {
                imageView.setImageVectorColorDTSAT(Color.parseColor(runtime.elementRuntime.layerRuntime.pageRuntime.theme.getBackgroundColor3()));
            } else {
                imageView.clearColorFilter();
            }
        } else {
            loadImageAsPng(runtime);
        }
    }

    private void loadImageAsPng(KRImageComponent.ImageRuntime runtime) {
        Uri imagePath = Uri.parse(runtime.imageUrl);

        String[] segments = imagePath.getPath().split("/");
        // The server URL is built from the last two path segments. For "/icons/star.svg" it is the
        // root URL plus "icons/star" with the SVG extension swapped for the PNG one. For
        // "/star.svg" the folder segment is empty.
        String serverImageName = segments[segments.length - 1].replace(KRBookConstants.SVG_EXTENSION, KRBookConstants.PNG_EXTENSION);
        String serverImageFolder = segments[segments.length - 2];
        String serverUrl = KRBookConstants.PNG_SERVER_ROOT_URL + serverImageFolder + "/" + serverImageName;

        if (isValidContextForGlide(context)) {
            // If the server PNG fails, Glide falls back to the original URL, and only if that also
            // fails does it show grey.
            Glide.with(context).load(serverUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new Rotate(elementRuntime.transformSettings.mediaRotate.intValue()))
                    .error(Glide.with(context).load(runtime.imageUrl)
                            .dontAnimate()
                            .transform(new Rotate(elementRuntime.transformSettings.mediaRotate.intValue()))
                            .apply(new RequestOptions().error(R.color.krGrey))
                    )
                    .into(imageView);
        }
    }

    private int getImageResourceIdByName(String name) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    @Override
    public View getView() {
        return imageView;
    }

    /**
     * A null context is rejected, as is an Activity that is destroyed or finishing. Any other
     * context, including an Application context, passes.
     */
    public static boolean isValidContextForGlide(final Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }
}
