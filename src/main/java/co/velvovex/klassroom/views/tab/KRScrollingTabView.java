/*
 * Shows a horizontal RecyclerView of tabs whose items, selection and rendering live in a
 * KRScrollingTabAdapter. Options can come from initWithOptions with a ready list of strings, or be
 * collected with addOption and turned into an adapter by build. Until one of those runs the
 * adapter is null, and every accessor then does nothing or returns -1 or null. Selections made
 * through build's listener also scroll the list to the chosen tab.
 */
package co.velvovex.klassroom.views.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRScrollingTabAdapter;

import java.util.ArrayList;

public class KRScrollingTabView<T> extends RelativeLayout {
    private RecyclerView recyclerView;
    private KRScrollingTabAdapter adapter;
    /**
     * Filled only by addOption and read by build and updateTab; initWithOptions does not use it.
     */
    ArrayList<T> list = new ArrayList<T>();
    /**
     * Grows only through the two-argument addOption, so an icon matches its option's position only
     * if every option is added with an icon.
     */
    ArrayList<Integer> listIcons = new ArrayList<Integer>();
    public KRScrollingTabView(Context context) {
        super(context);
        init();
    }

    public KRScrollingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRScrollingTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRScrollingTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.view_scrolling_tab,this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * Builds a String adapter directly from the given list, bypassing the options collected with
     * addOption, and passes the listener on without the scrolling added by build.
     */
    public void initWithOptions(ArrayList<String> list, KRScrollingTabAdapter.OnTabSelectListener listener){
        this.adapter = new KRScrollingTabAdapter<String>(list);
        adapter.setOnTabSelectListener(listener);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }
    public void setSelectedIndex(int selectedIndex){
        if(adapter!=null){
            adapter.setSelectedTab(selectedIndex);
        }
    }
    public void setTextForTab(String text, int index){
        if(adapter!=null){
            adapter.updateItem(text, index);
        }
    }
    public int getSelectedIndex() {
        if(adapter!=null){
            return adapter.getSelectedIndex();
        }
        return -1;
    }
    public T getSelectedTab() {
        if(adapter!=null){
            return (T) adapter.getSelectedTab();
        }
        return null;
    }
    public void addOption(T item){
        list.add(item);
    }
    public void addOption(T item, int icon){
        list.add(item);
        listIcons.add(icon);
    }
    /**
     * Call after all addOption calls; each call replaces any earlier adapter with a new one over
     * the current lists.
     */
    public void build(KRScrollingTabAdapter.OnTabSelectListener<T> onTabSelectListener){
        adapter = new KRScrollingTabAdapter<T>(list, listIcons);
        // Wraps the caller's listener so the list also scrolls to the chosen tab, even when no
        // listener is given.
        adapter.setOnTabSelectListener(new KRScrollingTabAdapter.OnTabSelectListener<T>() {
            @Override
            public void onTabSelected(int index, T item) {
                if(onTabSelectListener!=null){
                    onTabSelectListener.onTabSelected(index, item);
                }
                recyclerView.scrollToPosition(index);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void setSelectedIndex(T object) {
        if(adapter!=null){
            adapter.setSelectedTab(object);
        }
    }
    public void updateTab(T obj){
        if(adapter!=null){
            // indexOf finds the first element equal to obj and returns -1 when obj is absent.
            adapter.updateItem(obj, list.indexOf(obj));
        }
    }

    public void scrollToSelectedPosition() {
        if(recyclerView!=null) {
            // Posting defers the scroll until the RecyclerView's message queue runs it rather than
            // scrolling right away.
            recyclerView.post(() -> recyclerView.scrollToPosition(getSelectedIndex()));
        }
    }

    /**
     * True once initWithOptions or build has created an adapter.
     */
    public boolean isTabViewBuilded(){
        return adapter!=null;
    }
}
