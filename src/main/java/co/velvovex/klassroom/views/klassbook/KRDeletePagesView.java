/*
 * Shows two book pages side by side, each with its own checkbox, so either or both pages can be
 * marked. init inflates the layout and wires each checkbox to forward its changes to whichever
 * outside listener is set for that side. setBookWithPages stores the book and pages but does not
 * render them. Rendering happens in a layout-change listener on the checkbox container, because
 * the page previews need the container's measured size. The previews use the first two entries of
 * the page list, so that list must hold at least two pages before the next layout pass. Callers
 * read the choice back through isLeftChecked and isRightChecked.
 */
package co.velvovex.klassroom.views.klassbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;

import java.util.ArrayList;

public class KRDeletePagesView extends LinearLayout {
    private CheckBox checkBoxLeft;
    private CheckBox checkBoxRight;
    private KRBook book;
    /**
     * Starts empty, so rendering before setBookWithPages has supplied two pages would make
     * pages.get(0) throw IndexOutOfBoundsException.
     */
    private ArrayList<KRPage> pages = new ArrayList<>();
    private KRPageView pvLeftPage;
    private KRPageView pvRightPage;
    private RelativeLayout rlCheckBoxes;
    private RelativeLayout rlBookContainer;
    /**
     * Both outside listeners stay null until their setters run. They may be set before or after
     * init, because the inner checkbox listeners read these fields only when a check changes.
     */
    private CompoundButton.OnCheckedChangeListener onCheckChangedRightListener;
    private CompoundButton.OnCheckedChangeListener onCheckChangedLeftListener;
    private View.OnLayoutChangeListener layoutChangeListener;

    public KRDeletePagesView(Context context) {
        super(context);
        init(context, null);
    }

    public KRDeletePagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRDeletePagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRDeletePagesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_pages_deleting, this);
        checkBoxLeft = (CheckBox) findViewById(R.id.checkBoxLeft);
        checkBoxRight = (CheckBox) findViewById(R.id.checkBoxRight);
        rlCheckBoxes = (RelativeLayout) findViewById(R.id.rlCheckBoxes);
        rlBookContainer = (RelativeLayout) findViewById(R.id.rlBookContainer);
        pvLeftPage = findViewById(R.id.pvLeftPage);
        pvRightPage = findViewById(R.id.pvRightPage);
        if (null != checkBoxLeft) {
            // Forwards to the field's value at event time rather than capturing it here, so a
            // listener set later still receives changes.
            checkBoxLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (null != onCheckChangedLeftListener) {
                        onCheckChangedLeftListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            });
        }
        if (null != checkBoxRight) {
            checkBoxRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (null != onCheckChangedRightListener) {
                        onCheckChangedRightListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            });
        }
    }

    public void setBookWithPages(KRBook book, ArrayList<KRPage> pages) {
        this.book = book;
        this.pages = pages;
        // Drop the listener registered by a previous call before adding the new one
        rlCheckBoxes.removeOnLayoutChangeListener(layoutChangeListener);
        this.layoutChangeListener = new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs on every layout of the checkbox container, not just the first, so the previews
            // are rebuilt against whatever size the book container currently measures.
            initBookPreview();
          }
        };
        rlCheckBoxes.addOnLayoutChangeListener(layoutChangeListener);

    }
    private void initBookPreview() {
        KRBookOptions.KRBookOptionsBuilder builder = KRBookOptions.getBuilder();
        // Measured sizes are 0 before the first measure pass, which is why this runs from a layout
        // callback instead of from setBookWithPages.
        builder.withActualWidth(rlBookContainer.getMeasuredWidth());
        builder.withActualHeight(rlBookContainer.getMeasuredHeight());
        builder.withContainer(rlBookContainer);
        builder.withIsEditMode(false);
        KRBookOptions bookOptions = builder.build();
        // Index 0 goes to the left page view and index 1 to the right; the last argument passes
        // that same position to the page view.
        pvLeftPage.setPage(pages.get(0), book, book.getRuntime(), bookOptions, 0);
        pvRightPage.setPage(pages.get(1), book, book.getRuntime(), bookOptions, 1);
        // Asks for a new layout and redraw, because both page views have just received new
        // content.
        KRDeletePagesView.this.requestLayout();
        KRDeletePagesView.this.invalidate();
    }

    public void setOnRightCheckChangedListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        onCheckChangedRightListener = onCheckedChangeListener;
    }

    public void setOnLeftCheckChangedListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        onCheckChangedLeftListener = onCheckedChangeListener;
    }

    /**
     * Reads the checkbox directly, so the answer always matches what is on screen; there is no
     * cached selection.
     */
    public boolean isRightChecked() {
        return checkBoxRight.isChecked();
    }

    public boolean isLeftChecked() {
        return checkBoxLeft.isChecked();
    }
}
