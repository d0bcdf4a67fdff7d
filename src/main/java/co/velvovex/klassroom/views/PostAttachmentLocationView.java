/*
 * Shows a post's location as a name, an address and a map picture. setPost reads the location from
 * the post, fills the two text views, builds a static-map image request with one marker at the
 * location's coordinates and has Picasso load it into the cover image.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRPostLocation;

import com.squareup.picasso.Picasso;

public class PostAttachmentLocationView extends LinearLayout {
    TextView name;
    TextView address;
    ImageView cover;

    private KRPost post;


    public PostAttachmentLocationView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentLocationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentLocationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentLocationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setPost(final KRPost post){
        this.post = post;
        // post.getLocation() is dereferenced without a check, so a post passed here must carry a
        // location.
        KRPostLocation location = post.getLocation();

        name.setText(location.getName());
        address.setText(location.getAddress());

        // The coordinates are appended last, as the marker position in the form "lat,lng". For
        // example, latitude 48.85 and longitude 2.35 end the request with "48.85,2.35".
        String url = "https://maps.googleapis.com/maps/api/staticmap?autoscale=2&size=360x190&maptype=roadmap&key=YOUR_GOOGLE_MAPS_API_KEY&format=png&visual_refresh=true&markers=size:small%7Ccolor:0xff0000%7Clabel:1%7C" + location.getLatitude() + "," + location.getLongitude();

        // While the map loads, and if the request fails, Picasso shows the classroom drawable, so
        // a failed map leaves that picture in place.
        Picasso.with(this.getContext())
               .load(url)
               .fit().centerCrop()
               .placeholder(R.drawable.classroom)
               .fit().centerCrop()
               .error(R.drawable.classroom)
               .fit().centerCrop()
               .into(cover);
    }

    private void init(){
        inflate(getContext(), R.layout.view_post_attach_location, this);

        name = (TextView)findViewById(R.id.txt_attachlocation_name);
        address = (TextView)findViewById(R.id.txt_attachlocation_address);
        cover = (ImageView)findViewById(R.id.map_attachlocation_map);
    }
}
