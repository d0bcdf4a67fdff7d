/*
 * Shows exactly two fixed tab labels from an inflated layout with an indicator underneath. Clicks
 * and callers go through setSelectedIndex, which updates the view and then notifies the listener
 * only when the index changes. updateView highlights one label, greys the other and moves the
 * indicator to the left or right side by changing the line container's gravity.
 */
package co.velvovex.klassroom.views.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;

public class KRTabView extends LinearLayout {
    public interface OnSelectListener{
        void onSelectIndex(int index);
    }

    public TextView btnOption1;
    public TextView btnOption2;
    public LinearLayout line;


    /**
     * Optional; when null, selection changes are applied without a callback.
     */
    OnSelectListener onSelectListener;
    /**
     * Starts at -1, so neither label is highlighted until the first selection and the first
     * setSelectedIndex(0) counts as a change.
     */
    int selectedIndex = -1;
    public KRTabView(Context context) {
        super(context);
        init();
    }

    public KRTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        // Selecting the current tab again does nothing, so the listener fires only on real
        // changes.
        if(selectedIndex!=this.selectedIndex) {
            this.selectedIndex = selectedIndex;
            updateView();
            if(onSelectListener!=null){
                onSelectListener.onSelectIndex(selectedIndex);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setTitle(String title, int index){
        // Any index other than 0, including values above 1, sets the second label.
        if(index==0){
            btnOption1.setText(title);
        }
        else{
            btnOption2.setText(title);
        }
    }
    private void updateView() {
        // Only 0 selects the first tab; every other value, including -1, is drawn as the second
        // tab selected.
        if(selectedIndex==0){
            btnOption1.setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            btnOption2.setTextColor(ContextCompat.getColor(getContext(), R.color.krDisabled));
            // Gravity of the line container pushes its indicator child to the left half for the
            // first tab and the right half for the second.
            line.setGravity(Gravity.START);
        }
        else{
            btnOption2.setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            btnOption1.setTextColor(ContextCompat.getColor(getContext(), R.color.krDisabled));
            line.setGravity(Gravity.END);
        }
    }
}
