/*
 * A horizontal tab strip that inflates a layout holding a row of tab cells, a colored indicator
 * bar placed by a guideline, and a frame for floating count badges. One of the setOptions variants
 * builds the tabs from parallel arrays of titles, color resource ids, optional icons and badge
 * counts, and fills lists in which views holds one entry per tab position. A tap or a
 * setSelectedIndex call stores the index. updateView then recolors every tab and moves the
 * indicator to index/count of the width with a short animation, and the OnSelectListener is
 * notified after that. onLayout pins each badge to its tab's top-right corner after every layout
 * pass. clearOptions empties the lists so the tabs can be rebuilt, since each builder returns
 * early while text tabs exist.
 */
package co.velvovex.klassroom.views.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import java.util.ArrayList;

public class KRTopTabView extends LinearLayout {
    public TextView btnOption1;
    public TextView btnOption2;
    public RoundedLinearLayout line;
    public Guideline leftGuideline;
    public ConstraintLayout layout;
    public LinearLayout btnOptions;
    /**
     * The indicator fill. updateView gives it the selected tab's color resource as its drawable,
     * and each builder sets its opacity from alpha.
     */
    private FrameLayout lineBackground;
    private int tabBackground = 0;
    /**
     * Opacity for lineBackground, read from topTabAlpha (default 0.1). It is applied at the end of
     * each setOptions variant, not by updateView.
     */
    private float alpha = 0.1f;
    /**
     * Set by deselectAll so that the next setSelectedIndex call runs, even for the index that is
     * already selected.
     */
    private boolean reset = false;
    /**
     * Holds the badges apart from the tab row so they can overlap the tabs; onLayout places them
     * by coordinates.
     */
    private FrameLayout flContainer;
    private RoundedLinearLayout roundedLinearLayoutContainer;

    /**
     * views has one entry per tab position (a text view, an icon, or a bare container). buttons
     * and icons hold only the text tabs and the icon tabs, so their indices match tab positions
     * only when all tabs are of one kind. badges has one entry per tab when a badge-taking builder
     * was used.
     */
    ArrayList<KRTextView> buttons = new ArrayList<>();
    ArrayList<KRColorImageView> icons = new ArrayList<>();
    ArrayList<View> views = new ArrayList<>();
    ArrayList<MaterialBadgeTextView> badges = new ArrayList<>();

    /**
     * Color resource ids, not color values, indexed by tab position. updateView uses the selected
     * entry as the indicator drawable, and setTextColor resolves it as the selected tab's color.
     */
    int[] colors = new int[]{};
    /**
     * -1 means no tab is chosen yet. clearOptions keeps this value, so a rebuilt strip restores
     * the old index through updateView without calling the listener.
     */
    int selectedIndex = -1;

    private int deselectedColor = 0;
    private int selectedColor = 0;

    private boolean useGradients = false;

    OnSelectListener onSelectListener;

    /**
     * This constructor reads no XML attributes, so tabBackground and both colors stay 0 and alpha
     * stays 0.1 until the setters run.
     */
    public KRTopTabView(Context context) {
        super(context);
        init();
    }

    public KRTopTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
        init();
    }

    public KRTopTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
        init();

    }

    public KRTopTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttributes(attrs);
        init();
    }

    /**
     * Reads the styled attributes with fallbacks: a transparent tab background, the krDisabled
     * color for deselected tabs, 0 for the selected color, and 0.1 for alpha.
     */
    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KRTopTabView);

        if (tabBackground == 0) {
            tabBackground = a.getColor(R.styleable.KRTopTabView_topTabTabBackground, getResources().getColor(android.R.color.transparent));
        }

        if (deselectedColor == 0) {
            deselectedColor = a.getColor(R.styleable.KRTopTabView_topTabDeselectedColor, getResources().getColor(R.color.krDisabled));
        }

        if (selectedColor == 0) {
            // A default of 0 matters in setTextColor: any non-negative selectedColor makes the
            // selected tab use its colors resource. A color with its top bit set, such as the
            // opaque 0xFF2196F3 (a negative int), is used directly.
            selectedColor = a.getColor(R.styleable.KRTopTabView_topTabSelectedColor, 0);
        }

        alpha = a.getFloat(R.styleable.KRTopTabView_topTabAlpha, 0.1f);


        a.recycle();
    }

    private void init() {
        // Inflating with this as the root attaches view_top_tab's children here, so the
        // findViewById calls below can resolve their ids.
        inflate(getContext(), R.layout.view_top_tab, this);

        btnOption1 = findViewById(R.id.btnOption1);
        btnOption2 = findViewById(R.id.btnOption2);
        line = findViewById(R.id.line);
        leftGuideline = findViewById(R.id.leftGuideline);
        layout = findViewById(R.id.layout);
        btnOptions = findViewById(R.id.btnOptions);
        lineBackground = findViewById(R.id.lineBackground);
        roundedLinearLayoutContainer = findViewById(R.id.rl_top_tab_container);
        flContainer = findViewById(R.id.flContainer);
    }

    /**
     * Builds text tabs that each sit in their own ConstraintLayout cell, with one badge per tab;
     * options, colors and badges are read at the same index.
     */
    public void setOptions(String[] options, int[] colors, int[] badges) {
        // Builds only while no text tabs exist; clearOptions empties buttons so the strip can be
        // rebuilt.
        if (buttons.size() != 0) return;
        btnOptions.removeAllViews();
        this.buttons.clear();
        this.views.clear();
        this.badges.clear();
        this.colors = colors;
        for (int i = 0; i < options.length; i++) {
            KRTextView view = new KRTextView(getContext());
            MaterialBadgeTextView badge = new MaterialBadgeTextView(getContext());
            ConstraintLayout container = new ConstraintLayout(getContext());

            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            ConstraintLayout.LayoutParams badgeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            // Equal weights split the row evenly; for example, 4 options give each cell 25 of a
            // total weight of 100.
            params.weight = 100.0f / options.length;
            container.setLayoutParams(params);
            // onLayout later looks up each cell by this same button1 + i id to position its badge.
            container.setId(R.id.button1 + i);

            // badges must have at least options.length entries. Every badge is kept in
            // this.badges, but only non-zero counts are attached to flContainer here;
            // setBadgeCountForTab attaches the others once they get a count.
            badge.setBadgeCount(String.valueOf(badges[i]), true);
            badge.setLayoutParams(badgeParams);
            badge.setId(R.id.badgeCount1 + i);

            badge.setTextColor(getResources().getColor(R.color.white));


            view.setText(options[i]);
            view.setId(R.id.btnItemText1 + i);
            view.setLayoutParams(textParams);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            view.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(view);

            badge.setLayoutParams(badgeParams);
            badge.setGravity(Gravity.CENTER);
            badge.setBackgroundColor(getResources().getColor(R.color.krRed));
            badge.setTextSize(12);

            // Clones the cell's constraints and pins the text to all four edges of the cell, which
            // centers it there.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(container);
            constraintSet.connect(view.getId(), ConstraintSet.END, container.getId(), ConstraintSet.END, 0);
            constraintSet.connect(view.getId(), ConstraintSet.START, container.getId(), ConstraintSet.START, 0);
            constraintSet.connect(view.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);
            constraintSet.connect(view.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, 0);
            constraintSet.applyTo(container);

            if (badges[i] != 0) {
                flContainer.addView(badge);
            }

            final int finalI = i;

            // The listener sits on the whole cell, so a tap anywhere in the tab selects it, not
            // only a tap on the text.
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(finalI);
                }
            });

            btnOptions.addView(container);

            this.buttons.add(view);
            views.add(view);
            this.badges.add(badge);
        }

        // On the first build, tab 0 is selected and the listener is notified. After clearOptions
        // the kept index is redrawn silently instead.
        if (selectedIndex == -1) {
            setSelectedIndex(0);
        } else {
            updateView();
        }

        // Reapplies the stored background, since setTabBackground may have run before the
        // container had tabs.
        roundedLinearLayoutContainer.setBackgroundColor(tabBackground);
        lineBackground.setAlpha(alpha);
    }

    /**
     * The plain variant adds each text view straight into btnOptions with no cell or badge, so the
     * badge methods and onLayout have no entries for these tabs.
     */
    public void setOptions(String[] options, int[] colors) {
        if (buttons.size() != 0) return;
        btnOptions.removeAllViews();
        this.buttons.clear();
        this.views.clear();
        this.colors = colors;
        for (int i = 0; i < options.length; i++) {
            KRTextView view = new KRTextView(getContext());
            view.setText(options[i]);
            // The third argument is the layout weight; with 3 options, each view gets 33.3 of a
            // total of 100.
            view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 100.f / options.length));
            view.setGravity(Gravity.CENTER);

            view.setSingleLine();
            view.setEllipsize(TextUtils.TruncateAt.END);

            final int finalI = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(finalI);
                }
            });
            btnOptions.addView(view);
            this.buttons.add(view);
            views.add(view);
        }

        if (selectedIndex == -1) {
            setSelectedIndex(0);
        } else {
            updateView();
        }

        roundedLinearLayoutContainer.setBackgroundColor(tabBackground);
        lineBackground.setAlpha(alpha);
    }

    /**
     * A title wins over an icon. An empty title shows icons[i] unless it is -1, and the text and
     * icon tabs are centered in their cell the same way.
     */
    public void setOptionsWithIcons(String[] options, int[] icons, int[] colors, int[] badges) {
        // Also checks icons, because a strip built only from icon tabs leaves buttons empty.
        if (buttons.size() != 0 || this.icons.size() != 0) return;
        btnOptions.removeAllViews();
        this.buttons.clear();
        this.views.clear();
        this.icons.clear();
        this.badges.clear();

        this.colors = colors;
        for (int i = 0; i < options.length; i++) {
            MaterialBadgeTextView badge = new MaterialBadgeTextView(getContext());
            ConstraintLayout container = new ConstraintLayout(getContext());

            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ConstraintLayout.LayoutParams badgeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            params.weight = 100.0f / options.length;
            container.setLayoutParams(params);
            container.setId(R.id.button1 + i);


            badge.setBadgeCount(String.valueOf(badges[i]), true);
            badge.setLayoutParams(badgeParams);
            badge.setId(R.id.badgeCount1 + i);
            badge.setTextColor(getResources().getColor(R.color.white));

            ConstraintSet constraintSet = new ConstraintSet();

            // An empty title with icons[i] of -1 adds neither text nor icon; the bare container
            // stands in views so tab positions still match views indices and the
            // 1/views.size() indicator width.
            if (!"".equals(options[i])) {
                ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                KRTextView view = new KRTextView(getContext());
                view.setText(options[i]);
                view.setId(R.id.btnItemText1 + i);
                view.setLayoutParams(textParams);
                view.setGravity(Gravity.CENTER);
                view.setSingleLine();
                view.setEllipsize(TextUtils.TruncateAt.END);
                container.addView(view);

                constraintSet.clone(container);
                constraintSet.connect(view.getId(), ConstraintSet.END, container.getId(), ConstraintSet.END, 0);
                constraintSet.connect(view.getId(), ConstraintSet.START, container.getId(), ConstraintSet.START, 0);
                constraintSet.connect(view.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(view.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, 0);
                constraintSet.applyTo(container);
                this.buttons.add(view);
                views.add(view);
            } else if (icons[i] != -1) {
                ConstraintLayout.LayoutParams imageParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                // Icons are fixed at 20dp square whatever the drawable size.
                imageParams.width = MetricsHelper.dpToPx(20);
                imageParams.height = MetricsHelper.dpToPx(20);

                KRColorImageView imgIcon = new KRColorImageView(getContext());
                imgIcon.setImageResource(icons[i]);
                imgIcon.setId(R.id.icon1 + i);
                imgIcon.setLayoutParams(imageParams);
                container.addView(imgIcon);

                constraintSet.clone(container);
                constraintSet.connect(imgIcon.getId(), ConstraintSet.END, container.getId(), ConstraintSet.END, 0);
                constraintSet.connect(imgIcon.getId(), ConstraintSet.START, container.getId(), ConstraintSet.START, 0);
                constraintSet.connect(imgIcon.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(imgIcon.getId(), ConstraintSet.BOTTOM, container.getId(), ConstraintSet.BOTTOM, 0);
                constraintSet.applyTo(container);

                this.icons.add(imgIcon);
                views.add(imgIcon);
            } else {
                views.add(container);
            }
            badge.setLayoutParams(badgeParams);
            badge.setGravity(Gravity.CENTER);
            badge.setBackgroundColor(getResources().getColor(R.color.krRed));
            badge.setTextSize(12);
            if (badges[i] != 0) flContainer.addView(badge);

            final int finalI = i;

            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(finalI);
                }
            });

            btnOptions.addView(container);

            this.badges.add(badge);
        }

        if (selectedIndex == -1) {
            setSelectedIndex(0);
        } else {
            updateView();
        }

        roundedLinearLayoutContainer.setBackgroundColor(tabBackground);
        // A 2dp inset around the tab row is added only in this icon variant.
        int padding = MetricsHelper.dpToPx(2);
        roundedLinearLayoutContainer.setPadding(padding, padding, padding, padding);
        lineBackground.setAlpha(alpha);
    }

    /**
     * A tap on the current tab is ignored unless deselectAll has run since, in which case it is
     * redrawn and reported again.
     */
    public void setSelectedIndex(int index) {
        if (index == this.selectedIndex && !reset) return;

        reset = false;
        this.selectedIndex = index;
        updateView();

        // The listener runs after the view is redrawn, so it sees the new colors and indicator,
        // and it receives the index as given.
        if (onSelectListener != null)
            onSelectListener.onSelectIndex(index);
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

    /**
     * index counts entries in buttons (text tabs only). In an icon strip such as [icon, "B"], tab
     * "B" is index 0 here.
     */
    public void setTitle(String title, int index) {
        if (buttons.size() < index + 1) return;
        buttons.get(index).setText(title);
    }

    public void setIconForTab(int iconResID, int index, int colorResID) {
        // The guard counts icons, but index picks a tab position in views; a tab that holds no
        // icon (text or bare) is left as it is.
        if (icons.size() - 1 < index || getImageView(views, index) == null) return;
        getImageView(views, index).setImageResource(iconResID);
        getImageView(views, index).setImgColor(getContext().getResources().getColor(colorResID));
    }

    /**
     * The guard checks buttons only, and badges is indexed at the same position. Unlike
     * setBadgeCountForTab, this never attaches a detached badge to flContainer.
     */
    public void setTitleWithBadgeCount(String title, int badgeCount, int index) {
        if (buttons.size() < index + 1) return;
        buttons.get(index).setText(title);
        badges.get(index).setBadgeCount(String.valueOf(badgeCount), true);
    }

    /**
     * Attaches the badge the first time it gets a non-zero count. A later count of 0 only updates
     * the text and leaves the badge attached.
     */
    public void setBadgeCountForTab(int badgeCount, int index) {
        badges.get(index).setBadgeCount(String.valueOf(badgeCount), true);
        if (badgeCount != 0 && badges.get(index).getParent() == null) {
            flContainer.addView(badges.get(index));
        }

    }

    /**
     * Appends the count with no space, for example "Inbox(3)". setCountForTab strips that form
     * too.
     */
    public void setTitleWithCount(String title, int count, int index) {
        if (buttons.size() < index + 1) return;
        buttons.get(index).setText(title + "(" + count + ")");
    }

    /**
     * Strips every "(digits)" group and the spaces around the ends, then adds " (count)" with a
     * space. For example, "Inbox(3)" with 5 becomes "Inbox (5)", and with 0 it becomes "Inbox". A
     * negative count such as "(-1)" does not match the pattern, so a later call does not strip it.
     */
    public void setCountForTab(int count, int index) {
        if (buttons.size() < index + 1) return;
        String title = buttons.get(index).getText().toString().replaceAll("\\([0-9]*\\)", "").trim();
        if (count != 0)
            buttons.get(index).setText(title + " (" + count + ")");
        else
            buttons.get(index).setText(title);
    }

    /**
     * Clears the indicator color and grays the text tabs only. Icons and the indicator position
     * stay as they are, and selectedIndex is unchanged.
     */
    public void deselectAll() {
        lineBackground.setBackgroundResource(R.color.transparent);
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setTextColor(deselectedColor);
        }

        reset = true;

    }

    /**
     * Redraws the strip for selectedIndex from colors, useGradients, selectedColor and
     * deselectedColor. Every setter and every rebuild routes through here.
     */
    private void updateView() {
        // Nothing to draw before a tab is selected or while no options are built.
        if (selectedIndex < 0 || views.isEmpty()) return;

        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(100);

        // A colors array shorter than the tab count leaves the indicator's previous drawable in
        // place.
        if (colors.length > selectedIndex) {
            lineBackground.setBackgroundResource(colors[selectedIndex]);
        }

        // The gradient drawable replaces any per-tab color set just above.
        if (useGradients) {
            lineBackground.setBackgroundResource(R.drawable.button_rounded_blue_transperent);
        }

        setTextColor(views);

        // Starts the 100ms transition before the guideline and width change, so the transition
        // captures the old position and animates to the new one.
        TransitionManager.beginDelayedTransition((ViewGroup) line.getParent(), autoTransition);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) leftGuideline.getLayoutParams();
        // The left edge sits at index/count. For example, with 4 tabs and index 2 it is at 0.5,
        // and the width below is 0.25, so the bar covers the third quarter.
        params.guidePercent = selectedIndex * 1.0f / views.size();
        leftGuideline.setLayoutParams(params);

        ConstraintLayout.LayoutParams lineParams = (ConstraintLayout.LayoutParams) line.getLayoutParams();
        ConstraintSet cs = new ConstraintSet();
        cs.clone(layout);
        cs.constrainPercentWidth(line.getId(), 1.0f / views.size());
        cs.applyTo(layout);
    }

    /**
     * Colors each tab by its kind: an icon gets an image tint and a text view gets a text color. A
     * bare container matches neither and is skipped.
     */
    private void setTextColor(ArrayList<View> views) {
        for (int i = 0; i < views.size(); i++) {
            if (getImageView(views, i) != null) {
                if (i == selectedIndex) {
                    // A non-negative selectedColor (including the default 0) takes the tab's
                    // colors resource; a negative one is used as a color value. With gradients,
                    // the icon's color filter is cleared.
                    getImageView(views, i).setImgColor(selectedColor >= 0 ? getContext().getResources().getColor(colors[selectedIndex]) : selectedColor);
                    if (useGradients) {
                        getImageView(views, i).clearColorFilter();
                    }
                } else {
                    getImageView(views, i).setImgColor(deselectedColor);
                }
            } else if (getTextView(views, i) != null) {
                if (i == selectedIndex) {
                    getTextView(views, i).setTextColor(selectedColor >= 0 ? getContext().getResources().getColor(colors[selectedIndex]) : selectedColor);
                    if (useGradients) {
                        // With gradients, the selected text always gets krPurpleDark, overriding
                        // the color set just above.
                        getTextView(views, i).setTextColor(ContextCompat.getColor(getContext(), R.color.krPurpleDark));
                    }
                } else {
                    getTextView(views, i).setTextColor(deselectedColor);
                }
            }
        }
    }

    /**
     * Matches on TextView but returns KRTextView; the builders only ever put KRTextView instances
     * into views.
     */
    private KRTextView getTextView(ArrayList<View> views, int index) {
        if (views.get(index) instanceof TextView) {
            return (KRTextView) views.get(index);
        }
        return null;
    }

    private KRColorImageView getImageView(ArrayList<View> views, int index) {
        if (views.get(index) instanceof KRColorImageView) {
            return (KRColorImageView) views.get(index);
        }
        return null;
    }


    public interface OnSelectListener {
        void onSelectIndex(int index);
    }

    /**
     * After each layout, moves every badge to the top-right of its cell: x is the cell's x plus
     * its width minus half the badge width minus 5. For example, a cell at 200 with width 100 and
     * a badge 20 wide gives 285, and y is the cell's top. The cell's coordinates in btnOptions are
     * applied as they are to the badge in flContainer.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < badges.size(); i++) {
            ConstraintLayout container = (ConstraintLayout) btnOptions.findViewById(R.id.button1 + i);
            badges.get(i).setX(container.getX() + container.getWidth() - badges.get(i).getWidth() / 2 - 5);
            badges.get(i).setY(container.getY());
        }
    }

    /**
     * Removes badges and tab views, empties all lists and colors, and drops the listener.
     * selectedIndex and reset are left as they are.
     */
    public void clearOptions() {
        for (View badge : badges) {
            flContainer.removeView(badge);
        }

        badges.clear();
        buttons.clear();
        icons.clear();
        views.clear();
        colors = new int[]{};
        btnOptions.removeAllViews();
        this.onSelectListener = null;
    }

    /**
     * Stores the color so the next builder reapplies it, and applies it now as well.
     */
    public void setTabBackground(int color) {
        this.tabBackground = color;
        roundedLinearLayoutContainer.setBackgroundColor(color);
    }

    /**
     * Takes a color value, not a resource id, and redraws at once. Before any tab is selected or
     * built, updateView returns without drawing.
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;
        updateView();
    }

    public void setDeSelectedColor(int color) {
        this.deselectedColor = color;
        updateView();
    }

    public void useDefaultGradientColors(boolean useGradients) {
        this.useGradients = useGradients;
        updateView();
    }
}
