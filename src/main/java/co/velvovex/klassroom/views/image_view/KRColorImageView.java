/*
 * An image view that tints its drawable with a single colour, read from the colorImageColor
 * attribute or set in code. Each setter uses a different Porter-Duff mode. A colour of 0 is stored
 * but leaves the current filter in place rather than clearing it.
 */
package co.velvovex.klassroom.views.image_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import co.velvovex.klassroom.R;

public class KRColorImageView extends AppCompatImageView 
{
    private int imgColor = 0;

    public KRColorImageView(Context context)
    {
        super(context);
        init(context, null);
    }

    public KRColorImageView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRColorImageView, 0, 0);

        // Reads colorImageColor, with 0 meaning no tint.
        imgColor = a.getInt(R.styleable.KRColorImageView_colorImageColor, 0);

        a.recycle();

        // SRC_ATOP draws the colour only where the drawable already has pixels, keeping its
        // transparent areas.
        if (imgColor != 0) setColorFilter(imgColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setImgColor(int color)
    {
        imgColor = color;
        if (imgColor != 0) setColorFilter(imgColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setImageVectorColor(int color)
    {
        imgColor = color;
        // SRC_IN keeps only the drawable's alpha shape and fills it with the colour, which
        // flattens a vector icon to one tone.
        if (imgColor != 0) setColorFilter(imgColor, PorterDuff.Mode.SRC_IN);
    }

    public void setImageVectorColorDTSAT(int color)
    {
        imgColor = color;
        // DST_ATOP keeps the drawable's pixels where they overlap the colour, and draws the colour
        // behind them.
        if (imgColor != 0) setColorFilter(imgColor, PorterDuff.Mode.DST_ATOP);
    }

    public int getImgColor() { return imgColor; }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
    }
}
