/*
 * Draws a row of tab labels with a sliding underline and reports which tab the user picks. Labels
 * come either from two fixed buttons in the inflated layout or from setOptions, which rebuilds a
 * list of TextViews inside btnOptions and stores them in buttons. Every click and every
 * programmatic change goes through setSelectedIndex, which stores the index, runs updateView and
 * only then calls the listener. updateView recolours the labels and, using the ConstraintLayout
 * guideline and the line's percent width, moves and resizes the indicator to the selected slot.
 */
package co.velvovex.klassroom.views.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;

import java.util.ArrayList;

public class KRBoldTabView extends LinearLayout {
    public interface OnSelectListener{
        void onSelectIndex(int index);
    }

    public TextView btnOption1;
    public TextView btnOption2;
    public LinearLayout btnOptions;
    public RoundedLinearLayout line;
    public Guideline leftGuideline;
    public ConstraintLayout layout;

    /**
     * Optional; when null, selection changes are applied silently.
     */
    OnSelectListener onSelectListener;
    /**
     * Only tabs built by setOptions are stored here; the two inflated buttons are never added, so
     * updateView and setTitle see just the dynamic tabs.
     */
    ArrayList<TextView> buttons = new ArrayList<TextView>();
    /**
     * -1 means nothing selected yet, which lets the first setSelectedIndex(0) pass the change
     * check in setSelectedIndex.
     */
    int selectedIndex = -1;
    public KRBoldTabView(Context context) {
        super(context);
        init();
    }

    public KRBoldTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRBoldTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRBoldTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must run before any other method because the fields it looks up are used without null
     * checks.
     */
    private void init() {
        inflate(getContext(), R.layout.view_bold_tab, this);
        btnOption1 = (TextView) findViewById(R.id.btnOption1);
        btnOption2 = (TextView) findViewById(R.id.btnOption2);
        line = (RoundedLinearLayout) findViewById(R.id.line);
        leftGuideline = (Guideline) findViewById(R.id.leftGuideline);
        layout = (ConstraintLayout) findViewById(R.id.layout);
        btnOptions = (LinearLayout) findViewById(R.id.btnOptions);

        // The fixed buttons map straight to indices 0 and 1.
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
    /**
     * Replaces all tabs; both the container views and the buttons list are cleared so that indices
     * restart at 0.
     */
    public void setOptions(String[] options){
        btnOptions.removeAllViews();
        buttons.clear();

        for (int i=0;i<options.length;i++){
            TextView tv =new TextView(getContext());
            tv.setText(options[i]);
            // Each tab gets an equal weight share of the row, e.g. 4 options give 25.0f each out
            // of 100.
            tv.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 100.0f/ options.length));
            tv.setGravity(Gravity.CENTER);

            // A copy is needed because the click listener can only capture an effectively final
            // local, not the loop counter.
            int finalI = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(finalI);
                }
            });

            btnOptions.addView(tv);

            buttons.add(tv);
        }

        // Keeps the current selection when it still fits the new options and otherwise falls back
        // to the first tab, e.g. index 3 with only 2 new options becomes 0.
        if(selectedIndex==-1){
            setSelectedIndex(0);

        }
        else if(selectedIndex >= buttons.size()){
            setSelectedIndex(0);
        }
        else{
            // The index is unchanged, so setSelectedIndex would return early; the new labels still
            // need colouring and the line needs resizing.
            updateView();
        }
    }
    public void setSelectedIndex(int selectedIndex) {
        // Repeating the current index does nothing, so the listener is not called twice for the
        // same tab.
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
        // index must lie within the options given to setOptions, otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        buttons.get(index).setText(title);
    }
    private void updateView() {
        AutoTransition transition = new AutoTransition();
        transition.setDuration(100);

        for (int i=0;i<buttons.size();i++){
            if(i==selectedIndex){
                buttons.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            }
            else{
                buttons.get(i).setTextColor(ContextCompat.getColor(getContext(), R.color.krDisabled));
            }
        }
        // With no tabs there is no slot to move to, and returning here keeps the size divisions
        // below from dividing by zero.
        if (buttons.isEmpty()) {
            return;
        }
        // Starts a 100 ms transition so the guideline and width changes made below animate instead
        // of jumping.
        TransitionManager.beginDelayedTransition((ViewGroup) line.getParent(), transition);

        // Move the indicator line to the selected tab's slot
        ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) leftGuideline.getLayoutParams();
        // The guideline marks the left edge of the selected slot, e.g. index 2 of 4 tabs gives
        // 0.5.
        guidelineParams.guidePercent = selectedIndex *1.0f/buttons.size();
        leftGuideline.setLayoutParams(guidelineParams);


        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) line.getLayoutParams();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // Makes the line as wide as one slot, e.g. 4 tabs give 0.25 of the layout width.
        constraintSet.constrainPercentWidth(line.getId(), 1.0f/buttons.size());
        constraintSet.applyTo(layout);
    }

}
