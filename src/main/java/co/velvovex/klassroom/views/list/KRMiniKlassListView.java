/*
 * Shows a collapsible vertical list of klasses under a header view that displays the selected
 * klass. initWithKlass must run before the list does anything. It creates the adapter once, links
 * item clicks to the header and to an optional outside listener, reloads the items and sets the
 * starting expanded state. updateExpandedLayout animates expansion, rotates the collapse icon and
 * reloads the adapter while the animation runs. The list is expanded only in landscape at 900dp or
 * wider, both at setup and after configuration changes; the collapse button toggles it in between.
 */
package co.velvovex.klassroom.views.list;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRMiniKlassAdapter;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.avatar.KRKlassworkUserView;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import net.cachapa.expandablelayout.ExpandableLayout;

public class KRMiniKlassListView extends RelativeLayout {
    private RecyclerView rvKlasses;
    private KRKlassworkUserView kuvSelectedClass;
    private ExpandableLayout expandableLayoutClasses;
    private KRColorImageView imgCollapsIcon;
    private RelativeLayout rlCollapsButton;

    public KRMiniKlassListView(Context context) {
        super(context);

        init();
    }

    public KRMiniKlassListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public KRMiniKlassListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public KRMiniKlassListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public interface ScrollingStateListener {
        public void onScrollStarted();
        public void onScrollFinished();
    }

    private KRMiniKlassAdapter miniKlassAdapter;
    private KRMiniKlassAdapter.AdapterEventListener adapterEventListener;

    private KRKlass klass;

    /**
     * Every constructor calls this, so the child view fields are set once construction finishes.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_mini_klass_list, this);

        this.rvKlasses = this.findViewById(R.id.rvKlasses);

        this.kuvSelectedClass = this.findViewById(R.id.kuvSelectedClass);
        this.expandableLayoutClasses = this.findViewById(R.id.expandableLayoutClasses);
        this.rlCollapsButton = this.findViewById(R.id.rlCollapsButton);
        this.imgCollapsIcon = this.findViewById(R.id.imgCollapsIcon);
    }

    /**
     * The adapter, the layout manager and the click listener are built only on the first call.
     * Later calls only replace the klass field, reload the items and reset the expanded state, so
     * the click handler keeps the allklasses value from the first call.
     */
    public void initWithKlass(KRKlass klass, boolean allklasses) {
        this.klass = klass;

        if (this.miniKlassAdapter == null) {
            this.miniKlassAdapter = new KRMiniKlassAdapter(this.getContext(), klass);
            LinearLayoutManager llm = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
            rvKlasses.setLayoutManager(llm);

            this.miniKlassAdapter.setAdapterEventListener(new KRMiniKlassAdapter.AdapterEventListener() {
                @Override
                public void onItemClicked(KRKlass klass, int position) {
                    if (adapterEventListener != null) {
                        adapterEventListener.onItemClicked(klass, position);
                    }
                    // The outside listener runs first, then the header shows the clicked klass,
                    // then the items reload.
                    kuvSelectedClass.initWithKlass(klass);

                    updateItems(allklasses);
                }
            });
            this.kuvSelectedClass.initWithKlass(klass);
            this.rvKlasses.setAdapter(this.miniKlassAdapter);
        }

        // This runs on every call, including the first, so a changed klass's closed flag is
        // applied.
        this.miniKlassAdapter.reload(klass.isClosed());

        // The initial state follows the same rule as onConfigurationChanged: landscape and a
        // width of at least 900dp.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getResources().getConfiguration().screenWidthDp >= 900) {
            updateExpandedLayout(true);
        } else {
            updateExpandedLayout(false);
        }

        // The toggle reads the current state, so one click collapses an expanded list and the next
        // expands it.
        this.rlCollapsButton.setOnClickListener(view -> updateExpandedLayout(!this.expandableLayoutClasses.isExpanded()));
    }

    /**
     * Animates to the given state, rotating the icon to 180 degrees when expanded and 0 when
     * collapsed. While the animation runs, each update reloads the adapter with the current
     * klass's closed flag and requests a new layout. The adapter check also protects the klass
     * read, because both fields are set together in initWithKlass.
     */
    private void updateExpandedLayout(boolean expanded) {
        this.expandableLayoutClasses.setExpanded(expanded, true);
        this.imgCollapsIcon.setRotation(expanded ? 180 : 0);
        expandableLayoutClasses.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float v, int i) {
                if (miniKlassAdapter != null) {
                    miniKlassAdapter.reload(klass.isClosed());
                    rvKlasses.requestLayout();
                }
            }
        });
    }

    public void setAdapterEventListener(KRMiniKlassAdapter.AdapterEventListener adapterEventListener) {
        this.adapterEventListener = adapterEventListener;
    }

    public KRMiniKlassAdapter.AdapterEventListener getAdapterEventListener() {
        return adapterEventListener;
    }

    /**
     * Does nothing until initWithKlass has created the adapter.
     */
    public void updateItems(boolean allklasses) {
        if (this.miniKlassAdapter != null) {
            this.miniKlassAdapter.reload(allklasses);
        }
    }

    private ScrollingStateListener scrollingStateListener;

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Returns early if the child views are not set yet.
        if (expandableLayoutClasses == null) return;

        // Expand the list only in landscape on wide screens
        expandableLayoutClasses.postOnAnimation(() -> {
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(newConfig.screenWidthDp < 900) updateExpandedLayout(false);
                else updateExpandedLayout(true);
            } else {
                updateExpandedLayout(false);
            }
        });
    }
}
