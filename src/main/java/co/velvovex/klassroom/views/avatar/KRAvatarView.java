/*
 * Draws a circular avatar in one of four modes: a remote image, a remote image with a fallback
 * drawable, a tinted drawable, or a plain colour. The letter and drawable modes share one wrapper,
 * where viewLetter supplies a faint coloured disc and txtLetter or imgColorImageAvatar sits on
 * top. Each init method sets the visibility of each part it uses, so the last call decides what is
 * shown. setBorder and setLetterSize change the look without choosing a mode.
 */
package co.velvovex.klassroom.views.avatar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

public class KRAvatarView extends FrameLayout {


    /**
     * Never reassigned in the shown code, so the letter fallback in initWithImageAndErrorImage
     * always uses R.color.krPrimary.
     */
    private int color = R.color.krPrimary;
    private String name = null;
    private String url = null;

    public TextView txtLetter;
    public CircleImageView imgAvatar;
    public FrameLayout viewLetter;
    public FrameLayout viewWrapper;
    public KRColorImageView imgColorImageAvatar;

    public KRAvatarView(Context context) {
        super(context);
        init();
    }

    public KRAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs in every constructor, so the public child fields are set before any init method is
     * called.
     */
    private void init() {
        inflate(getContext(), R.layout.view_avatar, this);

        txtLetter = (TextView) findViewById(R.id.txtLetter);
        imgAvatar = (CircleImageView) findViewById(R.id.imgCircleAvatar);
        viewLetter = (FrameLayout) findViewById(R.id.viewLetter);
        viewWrapper = (FrameLayout) findViewById(R.id.viewWrapper);
        imgColorImageAvatar = (KRColorImageView) findViewById(R.id.imgColorImageAvatar);
    }

    public void initWithImage(String url, String name) {
        initWithImage(url, name, R.color.krPrimary);
    }

    /**
     * color is a colour resource id, not a colour value, because it is passed through
     * ContextCompat.getColor. Each mode resets the root to transparent.
     */
    public void initWithImage(String url, String name, int color) {
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        // If the URL is not empty
        if (url != null && !url.isEmpty()) {
            // With an image URL the wrapper is hidden, and alpha goes back to 1 in case an earlier
            // call changed it.
            viewWrapper.setVisibility(GONE);
            imgAvatar.setVisibility(VISIBLE);
            imgAvatar.setAlpha(1.0f);

            Picasso.with(getContext())
                    .load(url)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop()
                    .into(imgAvatar);
        } else {
            viewWrapper.setVisibility(VISIBLE);
            imgAvatar.setVisibility(GONE);

            txtLetter.setTextColor(ContextCompat.getColor(getContext(), color));

            // name must be non-null because length() is called on it. Only its first character is
            // shown: "abc" gives "a", and "" leaves the letter blank.
            String lastName = name;
            if (lastName.length() > 0) {
                lastName = lastName.charAt(0) + "";
            } else {
                lastName = "";
            }
            txtLetter.setText(lastName);
            // Clearing the drawable keeps an earlier image out of the hidden circle view.
            imgAvatar.setImageDrawable(null);
            txtLetter.setVisibility(VISIBLE);
            imgColorImageAvatar.setVisibility(GONE);

            // The disc takes the same colour as the letter at 10% opacity, so the letter stands
            // out on a pale tint.
            viewLetter.setBackgroundColor(ContextCompat.getColor(getContext(), color));
            viewLetter.setAlpha(0.1f);
        }
    }

    /**
     * drawableId 0 means no fallback; Android never uses 0 as a resource id. With only a drawable,
     * Picasso loads the drawable itself.
     */
    public void initWithImageAndErrorImage(String url, String name, int drawableId) {
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        // If there is a URL or a fallback drawable
        if ((url != null && !url.isEmpty()) || drawableId != 0) {
            viewWrapper.setVisibility(GONE);
            imgAvatar.setVisibility(VISIBLE);
            imgAvatar.setAlpha(1.0f);

            if (url != null && !url.isEmpty()) {
                RequestCreator request = Picasso.with(getContext())
                        .load(url)
                        .fit()
                        .centerCrop();
                // Without a drawable, the URL loads with no placeholder or error image.
                if (drawableId != 0) {
                    request.placeholder(drawableId).error(drawableId);
                }
                request.into(imgAvatar);
            } else {
                Picasso.with(getContext())
                        .load(drawableId)
                        .fit()
                        .centerCrop()
                        .placeholder(drawableId).fit().centerCrop()
                        .error(drawableId).fit().centerCrop()
                        .into(imgAvatar);
            }
        } else {
            viewWrapper.setVisibility(VISIBLE);
            imgAvatar.setVisibility(GONE);

            // The letter path matches initWithImage but takes its colour from the color field
            // instead of a parameter.
            txtLetter.setTextColor(ContextCompat.getColor(getContext(), color));

            String lastName = name;
            if (lastName.length() > 0) {
                lastName = lastName.charAt(0) + "";
            } else {
                lastName = "";
            }
            txtLetter.setText(lastName);
            imgAvatar.setImageDrawable(null);
            txtLetter.setVisibility(VISIBLE);
            imgColorImageAvatar.setVisibility(GONE);

            viewLetter.setBackgroundColor(ContextCompat.getColor(getContext(), color));
            viewLetter.setAlpha(0.1f);
        }
    }

    /**
     * drawable and color are resource ids. The icon is tinted with the colour and drawn over a
     * 10%-opacity disc of that colour, and the letter is hidden.
     */
    public void initWithDrawable(int drawable, int color) {
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        viewWrapper.setVisibility(VISIBLE);

        imgColorImageAvatar.setImageResource(drawable);
        imgColorImageAvatar.setVisibility(VISIBLE);

        imgAvatar.setVisibility(GONE);

        txtLetter.setVisibility(GONE);

        // A 6 dp inset on each side keeps the icon inside the circle; dpToPx turns it into pixels.
        imgColorImageAvatar.setPadding(
                MetricsHelper.dpToPx(6),
                MetricsHelper.dpToPx(6),
                MetricsHelper.dpToPx(6),
                MetricsHelper.dpToPx(6));
        imgColorImageAvatar.setImageVectorColor(ContextCompat.getColor(getContext(), color));
        viewLetter.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        viewLetter.setAlpha(0.1f);
    }

    /**
     * Unlike the other modes, color here is an already resolved colour value and is used at full
     * opacity, so the avatar is a solid disc.
     */
    public void initWithColor(int color) {
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        viewWrapper.setVisibility(VISIBLE);
        imgAvatar.setVisibility(GONE);
        imgAvatar.setImageDrawable(null);
        txtLetter.setVisibility(GONE);
        imgColorImageAvatar.setVisibility(GONE);

        viewLetter.setBackgroundColor(color);
        viewLetter.setAlpha(1.0f);
    }

    /**
     * thickness is in pixels and color is a resource id. The same ring goes on the circular image
     * and on the wrapper, so it shows in every mode.
     */
    public void setBorder(int thickness, int color) {
        imgAvatar.setBorderWidth(thickness);
        imgAvatar.setBorderColor(ContextCompat.getColor(getContext(), color));

        GradientDrawable border = new GradientDrawable();
        border.setStroke(thickness, ContextCompat.getColor(getContext(), color));
        // A radius far larger than the view rounds the corners fully, so a square wrapper gets a
        // circular ring.
        border.setCornerRadius(1000);
        viewWrapper.setBackground(border);
    }

    /**
     * TextView.setTextSize(float) treats the value as sp, so the size follows the user's font
     * scale.
     */
    public void setLetterSize(int size) {
        txtLetter.setTextSize(size);
    }
}
