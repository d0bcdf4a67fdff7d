/*
 * Builds a row of bottom menu items from a list of KRBottomMenuModel and tracks which one is
 * selected. setOptions creates one KRNavigationMenuItemView per model, each with the id
 * optionTextStart plus its index, and later lookups for selection, visibility and badges find the
 * views by that id. Tapping an item goes through setSelectedIndex, which moves the selection only
 * when the model allows it and then notifies OnSelectListener. updateSelection writes the selected
 * flag onto every model and refreshes the matching view.
 */
package co.velvovex.klassroom.views.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRBottomMenuModel;

import java.util.ArrayList;

public class KRBottomNavigationView extends LinearLayout {
    /**
     * Called with the tapped index even when that model is not selectable and the selection
     * therefore stays where it was.
     */
    public interface OnSelectListener {
        void onSelectIndex(int _index);
    }
    OnSelectListener onSelectListener;

    private int tabBackground = 0;

    public LinearLayout menuItems;

    /**
     * Replaced by reference in setOptions, so updateSelection changes the selected flag on the
     * caller's models. Each index matches the view whose id is optionTextStart plus that index.
     */
    ArrayList<KRBottomMenuModel> bottomMenuModels = new ArrayList<>();

    /**
     * -1 means nothing has been selected yet, which makes setOptions select index 0.
     */
    int selectedIndex = -1;

    public KRBottomNavigationView(Context context) {
        super(context);
        init();
    }

    public KRBottomNavigationView(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
        init();
    }

    public KRBottomNavigationView(Context context,
                                      AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
        init();
    }

    public KRBottomNavigationView(Context context,
                                      AttributeSet attrs,
                                  int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttributes(attrs);
        init();
    }

    private void setAttributes(AttributeSet attrs) {
        // Reads topTabTabBackground from the KRTopTabView styleable, or transparent when it is not
        // set.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KRTopTabView);
        if (tabBackground == 0) {
            tabBackground = typedArray.getColor(R.styleable.KRTopTabView_topTabTabBackground, getResources().getColor(android.R.color.transparent));
        }
        typedArray.recycle();
    }

    private void init() {
        inflate(getContext(), R.layout.view_bottom_navigation, this);
        menuItems = findViewById(R.id.menuItems);
    }

    /**
     * Each item is given weight 1 with wrap-content size, so the items share the row's leftover
     * width equally. When nothing is selected yet, the list must not be empty, because index 0 is
     * then looked up.
     */
    public void setOptions(ArrayList<KRBottomMenuModel> _options) {
        menuItems.removeAllViews();
        bottomMenuModels = _options;
        int i = 0;
        for(final KRBottomMenuModel _bottomMenuModel: _options) {
            KRNavigationMenuItemView krNavigationMenuItemView = new KRNavigationMenuItemView(getContext());
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            param.weight = 1.0f;
            krNavigationMenuItemView.setLayoutParams(param);

            krNavigationMenuItemView.initWithMenuItem(_bottomMenuModel);
            krNavigationMenuItemView.setId(R.id.optionTextStart + i);

            // The click listener needs a final copy, since i keeps changing through the loop.
            final int finalI = i;

            krNavigationMenuItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedIndex(finalI);
                }
            });
            menuItems.addView(krNavigationMenuItemView);
            i++;
        }
        if (selectedIndex == -1) {
            setSelectedIndex(0);
        } else {
            // Keeps the current index and marks it on the new models and item views.
            updateView();
        }
    }

    /**
     * Re-selecting the current index does nothing, not even a callback. An index outside the model
     * list throws from ArrayList.get.
     */
    public void setSelectedIndex(int selectedIndex) {
        int compareIndex = selectedIndex;
        // 기존 선택 값과 새로 설정된 값이 다를때만 설정하도록 하자.
        if (compareIndex != this.selectedIndex) {
            if (bottomMenuModels.get(compareIndex).isSelectable()) {
                this.selectedIndex = compareIndex;
                updateView();
            }
            if (onSelectListener != null) {
                onSelectListener.onSelectIndex(compareIndex);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    public OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    private void updateView() {
        updateSelection();
    }

    /**
     * Expects a view to exist for every model index, so it must only run after setOptions has
     * added them all.
     */
    private void updateSelection() {
        for (int i = 0; i < bottomMenuModels.size(); i++) {
            if (i == selectedIndex) {
                bottomMenuModels.get(i).setSelected(true);
            } else {
                bottomMenuModels.get(i).setSelected(false);
            }
            KRNavigationMenuItemView krNavigationMenuItemView = (KRNavigationMenuItemView) menuItems.findViewById(R.id.optionTextStart + i);
            krNavigationMenuItemView.updateSelectable(bottomMenuModels.get(i));
        }
    }

    /**
     * An index with no matching view is ignored.
     */
    public void setMenuItemVisible(int index, boolean visible){
        if(menuItems.findViewById(R.id.optionTextStart + index)!=null)
            menuItems.findViewById(R.id.optionTextStart + index).setVisibility(visible ?VISIBLE:GONE);
    }

    /**
     * Same lookup as the String overload below; only the badge value type differs.
     */
    public void setBadge(int index, int count){
       if(menuItems.findViewById(R.id.optionTextStart + index)!=null) {

           KRNavigationMenuItemView krNavigationMenuItemView = (KRNavigationMenuItemView) menuItems.findViewById(R.id.optionTextStart + index);
           krNavigationMenuItemView.setBadgeCount(count);
       }
    }

    public void setBadge(int index, String count){
        if(menuItems.findViewById(R.id.optionTextStart + index)!=null) {

            KRNavigationMenuItemView krNavigationMenuItemView = (KRNavigationMenuItemView) menuItems.findViewById(R.id.optionTextStart + index);
            krNavigationMenuItemView.setBadgeCount(count);
        }
    }

}
