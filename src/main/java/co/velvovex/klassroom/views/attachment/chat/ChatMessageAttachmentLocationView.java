/*
 * Shows a chat message's location attachment: the place name and address, a static map image
 * centred on the coordinates and a tinted pin over it. The constructors all run init, which
 * inflates the layout and caches the child views, so setMessage can only bind data after
 * construction. Each setMessage call rebinds the texts, image and listeners, so a recycled view
 * shows only the latest message. Tapping the map opens the coordinates in the Google Maps app, or
 * shows an alert when that app is not installed.
 */
package co.velvovex.klassroom.views.attachment.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostLocation;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentLocationView extends LinearLayout {

    TextView name;
    TextView address;
    ImageView cover;
    ImageView pin;

    /**
     * Inner container whose margins are set once in init.
     */
    private LinearLayout llContainer;
    private KRChatMessage post;


    /**
     * Every constructor ends in init, so the child views exist whichever constructor the layout
     * inflater or code uses.
     */
    public ChatMessageAttachmentLocationView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentLocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ChatMessageAttachmentLocationView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Expects a message whose getLocation() is non-null, since its fields are read straight away.
     */
    public void setMessage(KRChatMessage post) {
        this.post = post;
        final KRPostLocation location = post.getLocation();

        name.setText(location.getName());
        address.setText(location.getAddress());

        // Builds a Static Maps request that centres on the point and puts one small red marker
        // labelled 1 at the same point. %7C is the encoded pipe that separates marker options; for
        // latitude 48.85 and longitude 2.35 the tail reads
        // markers=size:small|color:0xff0000|label:1|48.85,2.35.
        String imageUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + location.getLatitude() + "," + location.getLongitude() +
                "&autoscale=2" +
                "&size=290x290" +
                "&maptype=roadmap" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY" +
                "&format=png" +
                "&visual_refresh=true" +
                "&markers=size:small%7Ccolor:0xff0000%7C" +
                "label:1%7C" +  location.getLatitude() + "," + location.getLongitude();
        
        // Picasso loads asynchronously and fit() waits until cover is measured; placeholder and
        // error use the same drawable, so a slow or failed fetch still shows an image.
        Picasso
                .with(getContext())
                .load(imageUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.classroom)
                .fit()
                .centerCrop()
                .error(R.drawable.classroom)
                .fit()
                .centerCrop()
                .into(cover);

        // color the pin
        pin.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krGreenNeon), PorterDuff.Mode.SRC_ATOP);

        // The listener captures this call's location, so a tap opens the message bound most
        // recently.
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openGoogleMap(location);
            }
        });

        // Forwards the long press to this view's own long-click handling, and returning true stops
        // the map image from also treating it as a tap.
        cover.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                performLongClick();
                return true;
            }
        });
    }

    // Private

    private void openGoogleMap(KRPostLocation location) {
        String url = "";
        url = location.getLatitude() + "," + location.getLongitude();

        // geo:0,0?q=lat,lng asks a maps app to search for the coordinate instead of centring on
        // 0,0.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + url);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // resolveActivity is null when no installed app handles the pinned package, so
        // startActivity is only reached when it cannot throw ActivityNotFoundException.
        if (mapIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(mapIntent);
        } else {
            MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.str_google_map_required));
        }
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB bitmap for use as a map marker;
     * drawables with no intrinsic size report -1, and createBitmap throws for a width or height
     * below 1.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void init() {
        // Passing this as the root attaches the layout's views directly under this view.
        inflate(getContext(), R.layout.view_post_attach_location, this);

        name = findViewById(R.id.txt_attachlocation_name);
        address = findViewById(R.id.txt_attachlocation_address);
        cover = findViewById(R.id.map_attachlocation_map);
        pin = findViewById(R.id.map_attachlocation_pin);

        llContainer = findViewById(R.id.llContainer);
        // The cast only holds if llContainer's parent in the layout is a FrameLayout; any other
        // parent throws ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llContainer.getLayoutParams();
        // Converts 4dp to pixels, so on a screen with density 2.0 each margin is 8px.
        int margin =  (int)MetricsHelper.dpToPx(4.0F);

        layoutParams.setMargins(margin, margin, margin, margin);
        llContainer.setLayoutParams(layoutParams);
    }

}
