/*
 * Shows a header with a title, an icon, action text and an action icon above one content view that
 * is shown or hidden by tapping the header. init inflates layoutRes, reads the XML attributes and
 * applies them through the public setters, using drawables rather than resource ids for the icons.
 * The addView override passes the inflated header through the normal path and moves any other view
 * into the header view as the single content child. The expanded state controls the child's
 * visibility, its top margin and the action icon's rotation. setExpanded changes that state and
 * notifies OnExpandChangeListener, while setInitialExpanded only applies it.
 */
package co.velvovex.klassroom.views.containers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

public class KRExpandableContainerView extends LinearLayout {
    /**
     * Gap in dp above the content while expanded. This field and layoutRes are set before init
     * runs, so a subclass that overrides init can change them and then call super.init to have
     * them used.
     */
    protected int TOP_MARGIN_FROM_HEADER_DP = 13;
    protected int layoutRes = R.layout.view_expandable_container;

    private KRColorImageView imgIcon, imgActionIcon;
    private LinearLayout llAction, llHeaderContainer;

    private KRTitleTextView txtTitle;
    private TextView txtAction;

    /**
     * The single content view; it stays null until addView receives a view whose id is not header.
     */
    private View childView;

    private String textTitle, textAction;

    private Drawable iconDrawable, iconActionDrawable;
    private int colorTitle = 0, colorAction = 0, colorIcon = 0, colorActionIcon = 0,
            rotationActionIcon = 0, sizeActionIcon = 0;

    /**
     * Defaults used when there are no XML attributes: tapping the header toggles the content,
     * which starts collapsed.
     */
    private boolean isExpandable = true;
    private boolean isExpanded = false;

    public KRExpandableContainerView(Context context) {
        super(context);
        init(context, null);
    }

    public KRExpandableContainerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRExpandableContainerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public KRExpandableContainerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {

        // The inflater attaches the inflated views through this.addView, so they go through the
        // override below. The layout's top-level view must carry the header id, or it would be
        // taken as the content child.
        LayoutInflater.from(this.getContext()).inflate(layoutRes, this);

        txtTitle = (KRTitleTextView) this.findViewById(R.id.txtTitle);
        txtAction = (TextView) this.findViewById(R.id.txtAction);

        imgIcon = (KRColorImageView) this.findViewById(R.id.imgIcon);
        imgActionIcon = (KRColorImageView) this.findViewById(R.id.imgActionIcon);

        llAction = (LinearLayout) this.findViewById(R.id.llAction);
        llHeaderContainer = (LinearLayout) this.findViewById(R.id.llHeaderContainer);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.KRExpandableContainerView,
                    0, 0
            );

            colorAction = a.getColor(R.styleable.KRExpandableContainerView_containerColorAction, 0);
            colorTitle = a.getColor(R.styleable.KRExpandableContainerView_containerColorTitle, 0);
            colorIcon = a.getColor(R.styleable.KRExpandableContainerView_containerColorIcon, 0);
            colorActionIcon = a.getColor(R.styleable.KRExpandableContainerView_containerColorActionIcon, 0);

            textAction = a.getString(R.styleable.KRExpandableContainerView_containerTextAction);
            textTitle = a.getString(R.styleable.KRExpandableContainerView_containerTextTitle);

            iconActionDrawable = a.getDrawable(R.styleable.KRExpandableContainerView_containerIconAction);
            iconDrawable = a.getDrawable(R.styleable.KRExpandableContainerView_containerIconTitle);
            // Both flags are only stored here; setExpandable and setInitialExpanded apply them
            // further down.
            isExpandable = a.getBoolean(R.styleable.KRExpandableContainerView_containerExpandable, true);
            isExpanded = a.getBoolean(R.styleable.KRExpandableContainerView_containerExpanded, false);

            rotationActionIcon = a.getInt(R.styleable.KRExpandableContainerView_containerRotationActionIcon, 0);
            sizeActionIcon = a.getDimensionPixelSize(R.styleable.KRExpandableContainerView_containerSizeActionIcon, 0);

            a.recycle();
        }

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
        // When the view is built from XML, its content child has not been added yet, so
        // setInitialExpanded can only set the icon rotation here; addView applies the state again
        // when the child arrives. Setting the rotation to 0 or 180 also replaces any
        // containerRotationActionIcon value applied on the line above.
        setExpandable(isExpandable);
        setInitialExpanded(isExpanded);
        setOrientation(VERTICAL);
    }

    /**
     * The click lambda reads isExpanded at tap time, so each tap flips the current state. Passing
     * false removes the header's click listener entirely.
     */
    public void setExpandable(final boolean expandable) {
        isExpandable = expandable;
        if (isExpandable) {
            llHeaderContainer.setOnClickListener(v -> setExpanded(!isExpanded));
        } else {
            llHeaderContainer.setOnClickListener(null);
        }
    }

    /**
     * Any view whose id is not header is treated as the content. It is nested inside the header
     * view with MATCH_PARENT width and WRAP_CONTENT height, and the index and params passed in are
     * ignored.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child.getId() != R.id.header) {
            if (childView != null) {
                // A second content view is refused, whether it comes from XML or from code.
                throw new IllegalArgumentException("Can only have one direct child");
            }
            this.childView = child;

            LinearLayout llHeader = findViewById(R.id.header);
            LayoutParams layoutParams  = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llHeader.addView(childView, layoutParams);

            // Applies the current expanded state to the new child without notifying
            // onExpandListener.
            setInitialExpanded(isExpanded);

        } else {
            super.addView(child, index, params);
        }
    }

    private void setActionIconSize(int sizeActionIcon) {
        this.sizeActionIcon = sizeActionIcon;
        if(this.sizeActionIcon != 0) {
            ViewGroup.LayoutParams layoutParams = imgActionIcon.getLayoutParams();
            layoutParams.height = this.sizeActionIcon;
            layoutParams.width = this.sizeActionIcon;
            imgActionIcon.setLayoutParams(layoutParams);
        }
    }

    /**
     * Works like setActionIconSize, but takes the size in dp and converts it with
     * MetricsHelper.dpToPx.
     */
    private void setActionIconSizeDp(int dp) {
        setActionIconSize(MetricsHelper.dpToPx(dp));
    }

    public void setTextTitle(String textTitle) {
        this.textTitle = textTitle;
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
     * Drawable form of the setter: null hides the action icon; anything else is set and shown.
     */
    public void setIconAction(Drawable iconActionDrawable) {
        this.iconActionDrawable = iconActionDrawable;
        imgActionIcon.setVisibility(GONE);
        if (this.iconActionDrawable != null) {
            imgActionIcon.setImageDrawable(this.iconActionDrawable);
            imgActionIcon.setVisibility(VISIBLE);
        }
    }

    public void setIcon(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
        imgIcon.setVisibility(GONE);
        if (this.iconDrawable != null) {
            imgIcon.setImageDrawable(this.iconDrawable);
            imgIcon.setVisibility(VISIBLE);
        }
    }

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
     * setInitialExpanded also writes this rotation, 180 when expanded and 0 when collapsed, so a
     * rotation set here lasts only until the next state change.
     */
    public void setActionIconRotation(int rotationActionIcon) {
        imgActionIcon.setRotation(rotationActionIcon);
    }

    private OnActionClickListener onActionClickListener;
    /**
     * This replaces the header's click listener, including the expand toggle installed by
     * setExpandable; a later setExpandable call replaces this one in turn.
     */
    public void setOnActionClickListener(final OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
        llHeaderContainer.setOnClickListener(v -> {
            if (onActionClickListener != null) {
                onActionClickListener.onActionClicked(v);
            }
        });
    }
    public interface OnActionClickListener {
        void onActionClicked(View view);
    }

    private OnExpandChangeListener onExpandListener;
    /**
     * Only setExpanded reports changes, so the state applied from init or addView is never
     * reported.
     */
    public void setOnExpandListener(final OnExpandChangeListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }
    public interface OnExpandChangeListener {
        void onExpandChange(boolean isExpanded);
    }

    /**
     * The field is updated first so the next header tap toggles from the new state; then the view
     * is updated, and then the listener is told. The listener fires even when the value did not
     * change.
     */
    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
        setInitialExpanded(expanded);
        if (onExpandListener != null)  onExpandListener.onExpandChange(expanded);
    }

    /**
     * Called from init, addView and setExpanded. It builds new LayoutParams each time, replacing
     * any the child had. When expanded, the top margin is TOP_MARGIN_FROM_HEADER_DP converted by
     * MetricsHelper.dpToPx; when collapsed it is 0. With no child, only the icon rotation changes.
     */
    private void setInitialExpanded(boolean expanded) {
        LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (expanded) {
            if (childView != null) childView.setVisibility(View.VISIBLE);
            setActionIconRotation(180);

            layoutParams.topMargin = MetricsHelper.dpToPx(TOP_MARGIN_FROM_HEADER_DP);
        } else {
            if (childView != null) childView.setVisibility(View.GONE);
            setActionIconRotation(0);

            layoutParams.topMargin = 0;
        }
        if (childView != null) childView.setLayoutParams(layoutParams);
    }

    /**
     * Loads the font from the app's assets on every call and applies it to the title only.
     */
    public void setSemiBoldTitle() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "gilroy_semi_bold.ttf");
        txtTitle.setTypeface(tf);
    }
}
