package co.velvovex.klassroom.views.switches;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;

/**
 * A row with a check box and a multi-line label, where tapping the label toggles the box.
 */
public class KRLabeledCheckBoxView extends LinearLayout {

    // attributes
    private String labelText;
    private String rightText;
    private CompoundButton.OnCheckedChangeListener onCheckChangedListener;
    /**
     * checkedColor holds a color resource id, but uncheckedColor holds a resolved color value. 0
     * means no unchecked color has been saved yet.
     */
    private int checkedColor = R.color.krPrimary, uncheckedColor = 0;
    private boolean isChecked = false, isEnabled = true;

    //views
    protected CheckBox checkBox;
    private KRMultipleTextView multipleTextView;
    public KRLabeledCheckBoxView(Context context) {
        super(context);
        init(context, null);
    }

    public KRLabeledCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRLabeledCheckBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRLabeledCheckBoxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Called from every constructor, so it runs before any subclass field initializers.
     */
    protected void init(Context context, AttributeSet attrs) {
        // inflate view into layout
        LayoutInflater.from(getContext()).inflate(R.layout.view_labeled_chek_box, this);
        multipleTextView = findViewById(R.id.multipleTextView);
        checkBox = findViewById(R.id.checkBox);

        // apply attributes
        if(attrs != null) {
            // The checked color of inflated views defaults to krGreenLight, while views built in
            // code keep krPrimary.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRLabeledCheckBoxView, 0, 0);
            isChecked = typedArray.getBoolean(R.styleable.KRLabeledCheckBoxView_labeledCheckChecked, false);
            labelText = typedArray.getString(R.styleable.KRLabeledCheckBoxView_labeledCheckLabelText);
            checkedColor = typedArray.getResourceId(R.styleable.KRLabeledCheckBoxView_labeledCheckCheckedColor, R.color.krGreenLight);
            typedArray.recycle();
        }

        // apply values to views
        setLabelText(labelText);
        // Runs before the listener below is attached, so the initial state fires neither
        // changeCheckState nor the caller's listener; an initial check applies the checked color
        // here.
        setSwitchChecked(isChecked);
        if(isChecked && checkBox != null) changeCheckState(true);
        // attach listeners
        if(checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    // use custom listener to handle check events
                    isChecked = b;
                    // The color swap happens before the caller's listener runs, so the listener
                    // sees the updated color.
                    changeCheckState(b);
                    if(onCheckChangedListener!=null) {
                        onCheckChangedListener.onCheckedChanged(buttonView, b);
                    }
                }
            });
        }

        if(multipleTextView!=null) {
            // Toggles from the cached isChecked. setChecked then fires the box listener, which
            // updates that cache.
            multipleTextView.setOnClickListener(view -> {
                // handle click event and indirectly press switch
                checkBox.setChecked(!isChecked);
            });
        }
    }

    /**
     * Checking saves the current text color and then applies checkedColor. Calls are expected to
     * alternate: two checked calls in a row would save the checked color as the one to restore.
     */
    public void changeCheckState(boolean checked){
        if(checked) {
            uncheckedColor = checkBox.getCurrentTextColor();
            checkBox.setTextColor(getResources().getColor(checkedColor));
        } else {
            // no color was saved yet before the first check
            if(uncheckedColor!=0)
                checkBox.setTextColor(uncheckedColor);
        }
    }
    /**
     * set label text value
     * @param labelText label text
     */
    public void setLabelText(String labelText) {
        this.labelText = labelText;
        // A null label leaves the current title in place. A non-null label also clears any
        // subtitle.
        if(multipleTextView !=null && labelText !=null) {
            multipleTextView.setTitleText(labelText);
            multipleTextView.setSubTitleText(null);
        }
    }

    /**
     * Sets title and sub title text values
     * @param labelText title text
     * @param subTitleText sub title text
     */
    public void setLabelAndSubTitleText(String labelText, String subTitleText) {
        this.labelText = labelText;
        // Both texts must be non-null for the views to change, but labelText is stored either way.
        if(multipleTextView !=null && labelText !=null && subTitleText!=null) {
            multipleTextView.setTitleText(labelText);
            multipleTextView.setSubTitleText(subTitleText);
        }
    }


    /**
     * set label text
     * @param spannable spannable string text
     */
    public void setLabelTextSpannable(SpannableString spannable) {
        // spannable must be non-null. Only its plain text is kept in labelText.
        this.labelText = spannable.toString();
        if(multipleTextView !=null) {
            multipleTextView.setTitleSpannable(spannable);
            multipleTextView.setSubTitleText(null);
        }

    }

    /**
     * Takes a color resource id, not a color value.
     */
    public void setLabelTextColor(int color) {
        multipleTextView.setTitleColor(getResources().getColor(color));
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        // Unlike the label setters, null is passed on to the view.
        if(multipleTextView!=null) {
            multipleTextView.setRightText(rightText);
        }
    }
    /**
     * set switch checked status
     * @param checked true: checked, else unchecked
     */
    public void setSwitchChecked(boolean checked) {
        this.isChecked = checked;
        if(checkBox !=null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.isEnabled = enabled;
        // Expects both inflated views to be present.
        checkBox.setEnabled(enabled);
        multipleTextView.setEnabled(enabled);
    }

    public void setLabelTextStyle(int typeface) {
        multipleTextView.setTitleStyle(typeface);
    }
    public boolean isChecked() {
        // The box's own state is preferred. The cached value only covers a missing box.
        return checkBox!=null?checkBox.isChecked():isChecked;
    }

    /**
     * Replaces any earlier listener. It is invoked after the text color change.
     */
    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener onCheckChangedListener) {
        this.onCheckChangedListener = onCheckChangedListener;
    }
}
