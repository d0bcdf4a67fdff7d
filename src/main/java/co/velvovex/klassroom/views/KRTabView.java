/*
 * Two-option tab switcher with two text buttons and an underline container. A tap on either button
 * calls setSelectedIndex with 0 or 1. That method stores the index, recolors both buttons, moves
 * the underline through the container's gravity and then tells the listener. The view starts with
 * nothing selected and is not recolored until the first selection, whether it comes from a tap or
 * from a call in code.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;

public class KRTabView extends LinearLayout {

    public TextView btnOption1;

    public TextView btnOption2;

    public LinearLayout line;

    /**
     * -1 means no tab is selected yet, so the first call with 0 is not skipped by the equality
     * check in setSelectedIndex.
     */
    int selectedIndex = -1;

    OnSelectListener onSelectListener;

    public KRTabView(Context context) {
        super(context);
        init();
    }

    public KRTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.view_tab, this);

        btnOption1 = (TextView) findViewById(R.id.btnOption1);
        btnOption2 = (TextView) findViewById(R.id.btnOption2);

        line = (LinearLayout) findViewById(R.id.line);

        btnOption1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(0);
            }
        });

        btnOption2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(1);
            }
        });

    }

    public void setSelectedIndex(int selectedIndex) {

        // Choosing the tab that is already selected does nothing: there is no redraw and no
        // callback. For example, tapping option 1 twice notifies the listener only once.
        if (selectedIndex == this.selectedIndex)
            return;

        this.selectedIndex = selectedIndex;
        // The colors are updated before the listener runs, so a listener that reads the buttons
        // sees the new state.
        updateView();

        if (onSelectListener != null) {
            onSelectListener.onSelectIndex(selectedIndex);
        }

    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Registering a listener does not report the current selection; only later changes are
     * reported.
     */
    public void setListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Any index other than 0 sets the second button's title. For example, both 1 and 5 change
     * btnOption2.
     */
    public void setTitle(String title, int index) {
        if (index == 0) btnOption1.setText(title);
        else btnOption2.setText(title);
    }

    private void updateView() {

        // Every index other than 0, including one passed in code such as 2, highlights option 2
        // and moves the line to the end side.
        if (selectedIndex == 0) {

            btnOption1.setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            btnOption2.setTextColor(ContextCompat.getColor(getContext(), R.color.krDisabled));
            // The gravity places the container's child at the start, under option 1.
            line.setGravity(Gravity.START);

        } else {

            btnOption2.setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            btnOption1.setTextColor(ContextCompat.getColor(getContext(), R.color.krDisabled));
            line.setGravity(Gravity.END);

        }

    }

    /**
     * Receives the newly selected index, 0 or 1 for taps, after the view has been recolored.
     */
    public interface OnSelectListener {
        void onSelectIndex(int index);
    }

}
