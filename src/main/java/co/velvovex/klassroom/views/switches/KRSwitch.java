/*
 * Extends SwitchCompat so its text can be painted with a left-to-right linear gradient by
 * installing a shader on the text paint. setTextGradient measures the current text to size the
 * gradient, and clearTextGradientColor removes the shader. setTextColor also clears it, so a solid
 * color must be set before a gradient, not after.
 */
package co.velvovex.klassroom.views.switches;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import co.velvovex.klassroom.util.ScreenConfig;

/**
 * Modified switch view with gradient text color features
 */
public class KRSwitch extends SwitchCompat {

    /**
     * The last array given to setTextGradient; starts empty.
     */
    private int[] mGradientColors = new int[]{};
    public KRSwitch(Context context) {
        super(context);
    }

    public KRSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KRSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        clearTextGradientColor();
    }

    /**
     * Sets gradient text color for the switch normal text
     * @param gradientColors gradient color array
     */
    public void setTextGradient(int[] gradientColors) {
        mGradientColors = gradientColors;
        if(gradientColors.length>0) {
            String text = getText().toString();
            // Lays the text out at the first value from ScreenConfig.getWindowSize only to measure
            // its height and first-line width.
            StaticLayout staticLayout = new StaticLayout(text, getPaint(),
                    ScreenConfig.getWindowSize(getContext())[0], Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, false);
            int textHeight = staticLayout.getHeight();
            int lineWidth = (int) staticLayout.getLineRight(0);
            // Null positions spread the colors evenly, so three colors sit at 0, half and the full
            // line width, and CLAMP repeats the end colors past the text; the span is not
            // recomputed if the text later changes.
            LinearGradient gradient = new LinearGradient(0, 0, lineWidth, textHeight / 2,
                    mGradientColors, null,
                    Shader.TileMode.CLAMP);
            getPaint().setShader(gradient);
        } else {
            clearTextGradientColor();
        }
    }

    /**
     * clears text color gradient and set to default state
     */
    public void clearTextGradientColor() {
        getPaint().setShader(null);
    }

    /**
     * Set color gradient
     */
    public void setTextDefaultGradientColor() {
        setTextGradient(new int[]{Color.parseColor("#4e0bf0"), Color.parseColor("#003fff"), Color.parseColor("#0094ff")});
    }
}
