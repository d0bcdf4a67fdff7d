package co.velvovex.klassroom.views.switches;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;

/**
 * Builds a label, an optional tinted icon and a KRSwitch from the view_labeled_switch layout,
 * filled from XML attributes or setters. init inflates the layout, reads the styleable attributes
 * into fields, pushes each through its setter, and only then attaches the switch listener. That
 * listener records the new state, calls the overridable changeCheckState to swap the switch text
 * between the checked color and the color it had before, and then forwards the event to the
 * caller's listener. Subclasses extend this by overriding init or changeCheckState.
 */
public class KRLabeledSwitchView extends LinearLayout {

    // attributes
    private String labelText, switchText;
    /**
     * Drawable and color resource ids; 0 means none, which hides the icon or leaves its tint
     * untouched.
     */
    private int icon, iconColor = 0;
    /**
     * Size in pixels; 0 or less keeps the switch's own text size.
     */
    private float switchTextSize;
    private CompoundButton.OnCheckedChangeListener onCheckChangedListener;
    /**
     * checkedColor is a color resource id resolved on each use; uncheckedColor is a resolved color
     * saved when the switch gets checked, with 0 meaning nothing saved yet.
     */
    private int checkedColor = R.color.krPrimary, uncheckedColor = 0;
    /**
     * Mirrors the switch state; isChecked() falls back to it only when the layout has no switch.
     */
    private boolean isChecked = false;

    //views
    protected KRSwitch mSwitch;
    protected KRTextView txtLabel;
    protected KRColorImageView imgIcon;
    public KRLabeledSwitchView(Context context) {
        super(context);
        init(context, null);
    }

    public KRLabeledSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRLabeledSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRLabeledSwitchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // inflate view into layout
        LayoutInflater.from(getContext()).inflate(R.layout.view_labeled_switch, this);
        mSwitch = findViewById(R.id.mSwitch);
        txtLabel = findViewById(R.id.txtLabel);
        imgIcon = findViewById(R.id.imgIcon);

        // apply attributes
        if(attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRLabeledSwitchView, 0, 0);
            labelText = typedArray.getString(R.styleable.KRLabeledSwitchView_labeledSwitchLabelText);
            switchText = typedArray.getString(R.styleable.KRLabeledSwitchView_labeledSwitchSwitchText);
            isChecked = typedArray.getBoolean(R.styleable.KRLabeledSwitchView_labeledSwitchChecked, false);
            icon = typedArray.getResourceId(R.styleable.KRLabeledSwitchView_labeledSwitchIcon, 0);
            iconColor = typedArray.getResourceId(R.styleable.KRLabeledSwitchView_labeledSwitchIconColor, 0);
            // getDimensionPixelSize converts to whole pixels, so 7sp at a scaled density of 2.0 is
            // stored as 14, which setTextSize later applies in pixels.
            switchTextSize = typedArray.getDimensionPixelSize(R.styleable.KRLabeledSwitchView_labeledSwitchSwitchTextSize, 0);
            // Both XML and code default to krPrimary.
            checkedColor = typedArray.getResourceId(R.styleable.KRLabeledSwitchView_labeledSwitchCheckedColor, R.color.krPrimary);
            typedArray.recycle();
        }

        // apply values to views
        setLabelText(labelText);
        setSwitchText(switchText);
        // Applied before the listener is attached, so the caller's listener does not fire for the
        // initial state; an initial check applies the checked color here, not through
        // changeCheckState, which subclasses override for views that do not exist yet.
        setSwitchChecked(isChecked);
        if(isChecked && mSwitch != null) {
            // Saves the text color in force before recoloring so a later uncheck can restore it.
            uncheckedColor = mSwitch.getCurrentTextColor();
            mSwitch.setTextColor(getResources().getColor(checkedColor));
        }
        setIcon(icon);
        setIconColor(iconColor);
        setTextSize(switchTextSize);
        // attach listeners
        if(mSwitch !=null) {
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    // use custom listener to handle check events
                    isChecked = b;
                    // Dispatches to a subclass override when there is one.
                    changeCheckState(b);
                    if(onCheckChangedListener!=null) {
                        onCheckChangedListener.onCheckedChanged(buttonView, b);
                    }
                }
            });
        }
    }

    /**
     * sets icon image resource for left icon view
     * @param icon icon image resource
     */
    private void setIcon(int icon) {
        this.icon = icon;
        // Icon 0 means none, so the view is hidden instead of being given an empty image.
        if(imgIcon !=null && icon!=0) {
            imgIcon.setImageResource(icon);
            imgIcon.setVisibility(VISIBLE);
        } else {
            if(imgIcon!=null)
                imgIcon.setVisibility(GONE);
        }

    }

    /**
     * sets color for left icon
     * @param color color resource
     */
    private void setIconColor(int color) {
        this.iconColor = color;
        // With 0 the icon keeps whatever tint it already had.
        if(imgIcon !=null && iconColor!=0) {
            imgIcon.setImgColor(getResources().getColor(color));
        }
    }

    public void changeCheckState(boolean checked){
        if(checked) {
            // Captures the current color on each checked call; the listener fires only on a real
            // change, so checked and unchecked calls alternate and the saved value is the color
            // from before the check.
            uncheckedColor = mSwitch.getCurrentTextColor();
            mSwitch.setTextColor(getResources().getColor(checkedColor));
        } else {
            if(uncheckedColor!=0)
                mSwitch.setTextColor(uncheckedColor);
        }
    }
    /**
     * set label text value
     * @param labelText label text
     */
    public void setLabelText(String labelText) {
        this.labelText = labelText;
        // A null label hides the text view rather than showing empty text.
        if(txtLabel !=null && labelText !=null) {
            txtLabel.setText(labelText);
            txtLabel.setVisibility(VISIBLE);
        } else {
            if(txtLabel!=null)
                txtLabel.setVisibility(GONE);
        }

    }

    /**
     * set switch text value
     * @param switchText text
     */
    public void setSwitchText(String switchText) {
        this.switchText = switchText;
        // Null leaves the switch's existing text in place instead of clearing it.
        if(mSwitch !=null && switchText !=null) {
            mSwitch.setText(switchText);
        }

    }

    /**
     * set switch checked status
     * @param checked true: checked, else unchecked
     */
    public void setSwitchChecked(boolean checked) {
        this.isChecked = checked;
        if(mSwitch !=null) {
            // Once init has attached the listener, a change here runs changeCheckState and the
            // caller's listener; setting the state it already has fires nothing.
            mSwitch.setChecked(checked);
        }
    }

    public void setTextSize(float textSize) {
        this.switchTextSize = textSize;
        // Non-positive sizes are ignored, which keeps the 0 default from init harmless.
        if(switchTextSize>0 && mSwitch!=null) {
            mSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, switchTextSize);
        }
    }
    public boolean isChecked() {
        // Reads the live switch, so user taps are reflected directly.
        return mSwitch!=null?mSwitch.isChecked():isChecked;
    }

    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener onCheckChangedListener) {
        this.onCheckChangedListener = onCheckChangedListener;
    }
}
