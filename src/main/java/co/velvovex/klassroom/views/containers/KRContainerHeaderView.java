/*
 * Shows a header row built from an inflated layout: a title with an optional leading icon, and an
 * optional action made of text and an icon. init reads the XML attributes into the fields, then
 * applies each one through the same public setter that code uses, so XML and code follow one set
 * of rules. Text and icon setters hide their view first and show it again only for non-empty text
 * or a nonzero resource id, while the color setters ignore 0. Taps on either the action text or
 * the action icon go to one OnActionClickListener.
 */
package co.velvovex.klassroom.views.containers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

public class KRContainerHeaderView extends LinearLayout {
    /**
     * Both image views are KRColorImageView so the color setters can tint them through
     * setImgColor.
     */
    private KRColorImageView imgIcon, imgActionIcon;

    private KRTitleTextView txtTitle;
    private TextView txtAction;

    /**
     * These fields hold the last values passed to the setters, and in the int fields zero means
     * unset; init copies the XML values into them before applying them.
     */
    private String textTitle, textAction;

    private int iconDrawable, iconActionDrawable;
    private int colorTitle = 0, colorAction = 0, colorIcon = 0, colorActionIcon = 0,
            rotationActionIcon = 0, sizeActionIcon = 0;

    public KRContainerHeaderView(Context context) {
        super(context);
        // With no attributes, init leaves every field at its default, so the title, both icons and
        // the action text all start hidden.
        init(context, null);
    }

    public KRContainerHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRContainerHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    /**
     * The four-argument superclass constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public KRContainerHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflating with this as the root attaches the layout's views directly to this
        // LinearLayout. It must run first because every findViewById below searches inside it.
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_container_header, this);

        txtTitle = (KRTitleTextView) this.findViewById(R.id.txtTitle);
        txtAction = (TextView) this.findViewById(R.id.txtAction);

        imgIcon = (KRColorImageView) this.findViewById(R.id.imgIcon);
        imgActionIcon = (KRColorImageView) this.findViewById(R.id.imgActionIcon);

        if (attrs != null) {
            // Both default-style arguments are 0, so the defStyleAttr a constructor receives is
            // not used here; only values on the XML tag and in its style attribute are read.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.KRContainerHeaderView,
                    0, 0
            );

            colorAction = a.getColor(R.styleable.KRContainerHeaderView_containerColorAction, 0);
            colorTitle = a.getColor(R.styleable.KRContainerHeaderView_containerColorTitle, 0);
            colorIcon = a.getColor(R.styleable.KRContainerHeaderView_containerColorIcon, 0);
            colorActionIcon = a.getColor(R.styleable.KRContainerHeaderView_containerColorActionIcon, 0);
            textAction = a.getString(R.styleable.KRContainerHeaderView_containerTextAction);
            textTitle = a.getString(R.styleable.KRContainerHeaderView_containerTextTitle);
            iconActionDrawable = a.getResourceId(R.styleable.KRContainerHeaderView_containerIconAction, 0);
            iconDrawable = a.getResourceId(R.styleable.KRContainerHeaderView_containerIconTitle, 0);
            rotationActionIcon = a.getInt(R.styleable.KRContainerHeaderView_containerRotationActionIcon, 0);
            // getDimensionPixelSize turns a dimension such as 24dp into whole pixels; the default
            // 0 tells setActionIconSize to keep the layout's own size.
            sizeActionIcon = a.getDimensionPixelSize(R.styleable.KRContainerHeaderView_containerSizeActionIcon, 0);

            // Every value is read before recycle, because the TypedArray must not be used after
            // it.
            a.recycle();
        }

        // Routing the values through the public setters keeps one rule for XML and code: empty
        // text or a 0 resource hides that part, and a 0 color leaves the layout's color in place.
        setTextTitle(textTitle);
        setIcon(iconDrawable);
        setTextAction(textAction);
        setIconAction(iconActionDrawable);

        setColorTitle(colorTitle);
        setColorIcon(colorIcon);
        setColorAction(colorAction);
        setColorActionIcon(colorActionIcon);

        setActionIconSize(sizeActionIcon);
        setActionIconRotation(rotationActionIcon);
    }

    /**
     * Width and height get the same pixel value, so the icon is square. For example, 48 replaces
     * whatever size the layout gave imgActionIcon with 48 by 48 pixels, while 0 changes nothing.
     */
    private void setActionIconSize(int sizeActionIcon) {
        this.sizeActionIcon = sizeActionIcon;
        if(this.sizeActionIcon != 0) {
            ViewGroup.LayoutParams layoutParams = imgActionIcon.getLayoutParams();
            layoutParams.height = this.sizeActionIcon;
            layoutParams.width = this.sizeActionIcon;
            imgActionIcon.setLayoutParams(layoutParams);
        }
    }

    public void setTextTitle(String textTitle) {
        this.textTitle = textTitle;
        // The view is hidden before the check, so a null or empty string clears an earlier title.
        // For example, setTextTitle("") after setTextTitle("Math") leaves no title instead of the
        // old text.
        txtTitle.setVisibility(GONE);
        if (this.textTitle != null && !this.textTitle.isEmpty()) {
            txtTitle.setText(this.textTitle);
            txtTitle.setVisibility(VISIBLE);
        }
    }

    public void setTextAction(String textAction) {
        this.textAction = textAction;
        txtAction.setVisibility(GONE);
        if (this.textAction != null && !this.textAction.isEmpty()) {
            txtAction.setText(this.textAction);
            txtAction.setVisibility(VISIBLE);
        }
    }

    /**
     * Takes a drawable resource id. 0 hides the icon; any other id is loaded with setImageResource
     * and shown.
     */
    public void setIconAction(int iconActionDrawable) {
        this.iconActionDrawable = iconActionDrawable;
        imgActionIcon.setVisibility(GONE);
        if (this.iconActionDrawable != 0) {
            imgActionIcon.setImageResource(this.iconActionDrawable);
            imgActionIcon.setVisibility(VISIBLE);
        }
    }

    public void setIcon(int iconDrawable) {
        this.iconDrawable = iconDrawable;
        imgIcon.setVisibility(GONE);
        if (this.iconDrawable != 0) {
            imgIcon.setImageResource(this.iconDrawable);
            imgIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * A 0 argument skips the call, so the text keeps whatever color it had last; the other three
     * color setters follow the same rule.
     */
    public void setColorTitle(int colorTitle) {
        this.colorTitle = colorTitle;
        if (this.colorTitle != 0) {
            txtTitle.setTextColor(this.colorTitle);
        }
    }

    public void setColorAction(int colorAction) {
        this.colorAction = colorAction;
        if (this.colorAction != 0) {
            txtAction.setTextColor(this.colorAction);
        }
    }

    public void setColorIcon(int colorIcon) {
        this.colorIcon = colorIcon;
        if (this.colorIcon != 0) {
            imgIcon.setImgColor(this.colorIcon);
        }
    }

    public void setColorActionIcon(int colorActionIcon) {
        this.colorActionIcon = colorActionIcon;
        if (this.colorActionIcon != 0) {
            imgActionIcon.setImgColor(this.colorActionIcon);
        }
    }

    /**
     * The value is in degrees and goes straight to the view; it is not stored back into
     * rotationActionIcon.
     */
    public void setActionIconRotation(int rotationActionIcon) {
        imgActionIcon.setRotation(rotationActionIcon);
    }

    private OnActionClickListener onActionClickListener;
    /**
     * The lambdas test the parameter captured at this call, not the field. Both the action text
     * and the action icon get a handler, and each passes its own view to onActionClicked. With a
     * null listener the handlers are still installed but do nothing.
     */
    public void setOnActionClickListener(final OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
        txtAction.setOnClickListener(v -> {
            if (onActionClickListener != null) {
                onActionClickListener.onActionClicked(v);
            }
        });
        imgActionIcon.setOnClickListener(v -> {
            if (onActionClickListener != null) {
                onActionClickListener.onActionClicked(v);
            }
        });
    }

    /**
     * Callback for taps on either the action text or the action icon.
     */
    public interface OnActionClickListener {
        void onActionClicked(View view);
    }
}
