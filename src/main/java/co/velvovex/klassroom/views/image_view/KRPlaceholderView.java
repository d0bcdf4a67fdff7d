/*
 * A frame that shows either a remote or given image, or a fallback made from the first letter of a
 * name on a tinted background. init inflates view_placeholder and caches its child views. The
 * initWith methods then switch visibility between the image and the letter wrapper. setBorder and
 * setRadius style the wrapper that holds the letter fallback.
 */
package co.velvovex.klassroom.views.image_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;

import com.squareup.picasso.Picasso;

public class KRPlaceholderView extends FrameLayout
{
    public TextView txtLetter;
    public ImageView imgAvatar;
    public FrameLayout viewLetter;
    public RoundedLinearLayout viewWrapper;
    private int color = R.color.krPrimary;
    private String name = null;
    private String url = null;

    public KRPlaceholderView(Context context) { super(context); init(); }
    public KRPlaceholderView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public KRPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }
    public KRPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); init(); }

    private void init()
    {
        inflate(getContext(), R.layout.view_placeholder, this);

        txtLetter = findViewById(R.id.txtLetter);
        imgAvatar = findViewById(R.id.imgCircleAvatar);
        viewLetter = findViewById(R.id.viewLetter);
        viewWrapper = findViewById(R.id.viewWrapper);
    }

    /**
     * Uses the krPrimary colour resource for the letter fallback.
     */
    public void initWithImage(String url, String name)
    {
        initWithImage(url, name, R.color.krPrimary);
    }


    /**
     * resColor is a colour resource id, resolved through ContextCompat, not a colour value. A null
     * or whitespace-only url selects the letter fallback.
     */
    public void initWithImage(String url, String name, int resColor)
    {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        if (url == null || url.trim().isEmpty())
        {
            viewWrapper.setVisibility(VISIBLE);
            imgAvatar.setVisibility(GONE);
            txtLetter.setTextColor(ContextCompat.getColor(getContext(), resColor));

            String text = "";
            // name must be non-null here; an empty name leaves the letter blank.
            if (name.length() > 0) text = text + name.charAt(0);
            txtLetter.setText(text);
            imgAvatar.setImageDrawable(null);

            txtLetter.setVisibility(VISIBLE);
            // The letter panel is filled with the same colour as the letter, and the whole panel
            // is drawn at 10% opacity.
            viewLetter.setBackgroundColor(ContextCompat.getColor(getContext(), resColor));
            viewLetter.setAlpha(0.1f);
        }
        else
        {
            viewWrapper.setVisibility(GONE);

            imgAvatar.setVisibility(VISIBLE);
            imgAvatar.setAlpha(1.0f);

            // Picasso scales and crops the image to the avatar's bounds and shows placeholder_new
            // both while loading and if the load fails.
            Picasso.with(getContext())
                    .load(url)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_new)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.placeholder_new)
                    .fit()
                    .centerCrop()
                    .into(imgAvatar);
        }
    }

    /**
     * Same as initWithImage, but the choice between image and letter depends on whether a drawable
     * is given instead of a url.
     */
    public void initWithBitmap(Drawable bitmap, String name, int resColor)
    {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        if (bitmap == null)
        {
            viewWrapper.setVisibility(VISIBLE);
            imgAvatar.setVisibility(GONE);

            txtLetter.setTextColor(ContextCompat.getColor(getContext(), resColor));
            String text = "";
            if (name.length() > 0) text = text + name.charAt(0);
            txtLetter.setText(text);
            imgAvatar.setImageDrawable(null);

            txtLetter.setVisibility(VISIBLE);
            viewLetter.setBackgroundColor(ContextCompat.getColor(getContext(), resColor));
            viewLetter.setAlpha(0.1f);
        }
        else
        {
            viewWrapper.setVisibility(GONE);
            imgAvatar.setVisibility(VISIBLE);
            imgAvatar.setAlpha(1.0f);
            imgAvatar.setImageDrawable(bitmap);
        }
    }

    public void setBorder(int width, int resColor)
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(width, ContextCompat.getColor(getContext(), resColor));
        // A radius of 1000 pixels rounds the border's ends fully for any wrapper smaller than 2000
        // pixels on its short side.
        gd.setCornerRadius(1000);

        viewWrapper.setBackground(gd);
    }

    public void setRadius(int radius)
    {
        viewWrapper.setCornerRadius(radius);
    }
}
