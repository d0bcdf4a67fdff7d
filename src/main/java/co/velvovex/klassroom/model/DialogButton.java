/*
 * Mutable holder for one dialog button: its label, whether it is the negative choice, and the view
 * click listener to run when it is tapped.
 */
package co.velvovex.klassroom.model;

import android.view.View;

public class DialogButton {
    private CharSequence buttonText;
    /**
     * Only stored here; any styling or placement based on it is up to the code that reads
     * isNegative().
     */
    private boolean isNegative;
    private View.OnClickListener clickListener;

    /**
     * None of the values are checked, so the label or listener may be null.
     */
    public DialogButton(CharSequence buttonText, boolean isNegative, View.OnClickListener clickListener) {
        this.buttonText = buttonText;
        this.isNegative = isNegative;
        this.clickListener = clickListener;
    }

    public CharSequence getButtonText() {
        return buttonText;
    }

    public void setButtonText(CharSequence buttonText) {
        this.buttonText = buttonText;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public void setNegative(boolean negative) {
        isNegative = negative;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
