/*
 * Adds one caller-supplied child view to the labeled switch and shows it only while the switch is
 * checked. addView picks out that child, and the overridden changeCheckState, called by the
 * parent's listener, toggles its visibility. The caller's check listener is kept here and reached
 * through a forwarding listener registered with the parent.
 */
package co.velvovex.klassroom.views.switches;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import co.velvovex.klassroom.R;

/**
 * A linear layout with switch button and an expandable container.
 */
public class KRLabeledExpandableSwitchView extends KRLabeledSwitchView {

    /**
     * The caller's listener; the forwarder from init reads it at each event, so one set after
     * construction still takes effect.
     */
    private CompoundButton.OnCheckedChangeListener onCheckChangedListener;
    /**
     * The single expandable child; a second child that is not the container makes addView throw.
     */
    View childView = null;
    public KRLabeledExpandableSwitchView(Context context) {
        super(context);
    }

    public KRLabeledExpandableSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KRLabeledExpandableSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KRLabeledExpandableSwitchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // Goes through super because this class's override only stores the field, and the parent
        // still needs a listener for events to reach the forwarder.
        super.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if(onCheckChangedListener !=null) {
                    onCheckChangedListener.onCheckedChanged(buttonView, b);
                }
            }
        });
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The view whose id is llContainer is added without being counted; any other view becomes
        // the expandable child.
        if(child.getId()!= R.id.llContainer) {
            if (childView != null) {
                throw new IllegalArgumentException("Can only have one direct child");
            }
            childView = child;
            // The child starts shown only if the switch starts checked.
            childView.setVisibility(isChecked() ? VISIBLE : GONE);
        }
        super.addView(child, index, params);
    }

    @Override
    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener onCheckChangedListener) {
        this.onCheckChangedListener = onCheckChangedListener;
    }

    @Override
    public void changeCheckState(boolean checked) {
        super.changeCheckState(checked);
        // Not called for the checked state applied during init; addView gives the child its
        // first visibility from that state.
        childView.setVisibility(checked?VISIBLE:GONE);
    }
}
