/*
 * Shows a message's location as its name, its address and a static map picture that Picasso
 * fetches from an image URL built from the location's latitude and longitude.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.sdk.model.KRPostLocation;

import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentLocationView extends LinearLayout{

    TextView name;
    TextView address;
    ImageView cover;

    private KRChatMessage post;

    public ChatMessageAttachmentLocationView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentLocationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentLocationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatMessageAttachmentLocationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMessage (KRChatMessage post) {
        this.post = post;
        // The message must carry a location; a null result fails on the next line.
        KRPostLocation location = post.getLocation();

        name.setText(location.getName());
        address.setText(location.getAddress());

        // Requests a 360x190 road map PNG at autoscale 2 with a single small marker labelled 1;
        // the coordinates are joined into the URL through plain string concatenation of the
        // numbers.
        String url = "https://maps.googleapis.com/maps/api/staticmap?autoscale=2&size=360x190&maptype=roadmap" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY&format=" +
                "png&visual_refresh=true&markers=size:small%7Ccolor:0xff0000%7Clabel:1%7C" +
                location.getLatitude() + "," + location.getLongitude();
        // The placeholder drawable stays visible while the map loads and replaces it if loading
        // fails.
        Picasso.with(getContext()).load(url).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(cover);
    }

    private void init () {
        inflate(getContext(), R.layout.view_post_attach_location, this);

        name = (TextView) findViewById(R.id.txt_attachlocation_name);
        address = (TextView) findViewById(R.id.txt_attachlocation_address);
        cover = (ImageView) findViewById(R.id.map_attachlocation_map);
    }

}
