package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spacer as tall as the system status bar, for content drawn under it. mStatusBarHeight holds
 * that height in pixels once a status bar view has been created.
 */
public class BaseStatusBar extends View {

    public static int mStatusBarHeight = 0;

    public BaseStatusBar(Context context) {
        super(context);
        init(context);
    }

    public BaseStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private static void init(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            mStatusBarHeight = context.getResources().getDimensionPixelSize(id);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), mStatusBarHeight);
    }
}
