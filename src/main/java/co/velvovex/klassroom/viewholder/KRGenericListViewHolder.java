/*
 * Shows one row of a sectioned list in one of two states: a supplied content view inside a frame
 * container, or a progress spinner. initWithView and initWithLoader switch between the states, and
 * each one hides the part the other shows.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import co.velvovex.klassroom.R;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

public class KRGenericListViewHolder extends SectionedViewHolder {

    FrameLayout viewContainer;
    public ProgressBar viewLoader;

    public KRGenericListViewHolder(View view) {
        super(view);
        this.viewContainer = (FrameLayout)view.findViewById(R.id.viewContainer);
        this.viewLoader = (ProgressBar)view.findViewById(R.id.viewLoader);
    }

    public void initWithView(View view) {
        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // a view reused from another row is detached first.
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        this.viewContainer.removeAllViews();
        this.viewContainer.addView(view);
        this.viewLoader.setVisibility(View.GONE);
        this.viewContainer.setVisibility(View.VISIBLE);
    }

    public void initWithLoader() {
        // Dropping the content here means a later initWithView starts from an empty container.
        this.viewContainer.removeAllViews();
        this.viewLoader.setVisibility(View.VISIBLE);
        this.viewContainer.setVisibility(View.GONE);
    }
}
