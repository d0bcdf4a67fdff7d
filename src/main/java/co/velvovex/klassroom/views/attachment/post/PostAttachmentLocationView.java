/*
 * Shows a post's location as a name, an address and a static map image with a tinted pin, and
 * opens the location in the Google Maps app when the map is tapped. Each constructor calls init()
 * to look up the views that setPost fills. setPost builds a Static Maps image URL from the
 * coordinates and hands the location to openGoogleMap through the tap listener.
 * getMarkerIconFromDrawable turns a drawable into a map marker bitmap.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostLocation;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.squareup.picasso.Picasso;

public class PostAttachmentLocationView extends LinearLayout {
    TextView name;
    TextView address;

    ImageView cover;
    ImageView pin;

    private KRPost post;

    public PostAttachmentLocationView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentLocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * post.getLocation() must be non-null; its name and address are shown as they are.
     */
    public void setPost(KRPost post) {
        this.post = post;

        KRPostLocation location = post.getLocation();

        name.setText(location.getName());
        address.setText(location.getAddress());

        // The map is centred on the location and a small red marker is placed at the same point.
        // The 360x360 size with autoscale=2 asks for a double-density image, which fit and
        // centerCrop then scale to the cover view.
        String pinURL = "https://maps.googleapis.com/maps/api/staticmap?center="
                        + location.getLatitude()
                        + ","
                        + location.getLongitude()
                        + "&autoscale=2&size=360x360&maptype=roadmap&key=YOUR_GOOGLE_MAPS_API_KEY&format=png&visual_refresh=true&markers=size:small%7Ccolor:0xff0000%7Clabel:1%7C"
                        + location.getLatitude()
                        + ","
                        + location.getLongitude();

        Picasso
                .with(getContext())
                .load(pinURL)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.classroom)
                .fit()
                .centerCrop()
                .error(R.drawable.classroom)
                .fit()
                .centerCrop()
                .into(cover)
        ;

        // SRC_ATOP tints the pin's existing shape with the theme colour while keeping its
        // transparent areas.
        pin.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krGreenNeon), PorterDuff.Mode.SRC_ATOP);

        // The lambda captures this bind's location, so each setPost replaces the tap target with
        // the current coordinates.
        cover.setOnClickListener(view -> openGoogleMap(location));
    }

    /**
     * Builds a geo URI that searches for the raw coordinates; for example, latitude 48.85 and
     * longitude 2.35 give "geo:0,0?q=48.85,2.35".
     */
    private void openGoogleMap(KRPostLocation location) {
        String structuredAddress = location.getLatitude() + "," + location.getLongitude();
        String geoUri = "geo:0,0?q=" + structuredAddress;
        Uri uri = Uri.parse(geoUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Limiting the intent to the Maps app package means no other map app can handle it.
        intent.setPackage("com.google.android.apps.maps");

        // resolveActivity returns null when the Maps app is absent or disabled, and then an alert
        // is shown instead of launching.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_google_map_required));
        }
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap. The drawable needs a
     * positive intrinsic width and height, because Bitmap.createBitmap rejects zero or negative
     * sizes.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Inflates the location layout and caches the two text views, the map cover and the pin.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_location, this);

        name = findViewById(R.id.txt_attachlocation_name);
        address = findViewById(R.id.txt_attachlocation_address);

        cover = findViewById(R.id.map_attachlocation_map);
        pin = findViewById(R.id.map_attachlocation_pin);
    }
}
