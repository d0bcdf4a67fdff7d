/*
 * Shows book page layouts in a grid inside a bottom sheet and reports the one the user taps. After
 * the view is bound, it asks KRBookManager for the layouts, copies the map values into a list,
 * sorts them and only then builds the grid and adapter. Tapping a layout forwards it to the
 * registered listener and closes the sheet. The column count depends on tablet versus phone and on
 * orientation, and it is recomputed on configuration changes.
 */
package co.velvovex.klassroom.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.klassbook.KRBookSelectLayoutsAdapter;
import co.velvovex.klassroom.item_decorator.KRSpaceItemDecorator;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayout;
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayouts;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class KRBottomDialogBookLayoutsFragment extends ExpandedBottomSheetDialogFragment {

    private OnLayoutClickListener onLayoutClickListener;
    private ArrayList<KRLayouts> layouts = new ArrayList<>();
    private KRBookSelectLayoutsAdapter adapter;
    private int spans = 5;
    private KRColorImageView imgCloseDialog;
    private RecyclerView rvLayouts;
    private Context context;

    /**
     * Puts the navigation name and book id into the argument bundle under the keys declared at the
     * end of the class.
     */
    public static KRBottomDialogBookLayoutsFragment newInstance(String bookId, int index, String navigationName) {
        Bundle args = new Bundle();
        args.putString(SOURCE_NAME, navigationName);
        args.putString(BOOK_ID, bookId);
        args.putString(PAGE_INDEX, bookId);

        KRBottomDialogBookLayoutsFragment fragment = new KRBottomDialogBookLayoutsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_bottom_select_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = view.getContext();

        initUI(view);

        _initAfter(view);
    }

    private void _initAfter(View view) {

        KRBookManager.getInstance().loadLayouts(true, new KRApiHandler<HashMap<String, KRLayouts>>() {
            @Override
            public void onSuccess(HashMap stringKRLayoutsHashMap) {
                // The sheet may have been closed before the layouts came.
                if (!isAdded()) return;
                layouts.clear();
                // Only the map values are kept and the keys are dropped; the loop variable shadows
                // the field, hence the qualified name on the next line.
                for (Object layouts : stringKRLayoutsHashMap.values()) {
                    KRBottomDialogBookLayoutsFragment.this.layouts.add((KRLayouts) layouts);

                }

                // numeric names like "3x" sort by number, others alphabetically
                Collections.sort(layouts, new Comparator<KRLayouts>() {
                    @Override
                    public int compare(KRLayouts o1, KRLayouts o2) {
                        try {
                            // Removing "x" lets "3x" compare as 3 and "10x" as 10, so 3x sorts
                            // before 10x, where plain string order would put 10x first. If either
                            // name fails to parse, the pair falls back to case-insensitive name
                            // order.
                            return Integer.valueOf(Integer.parseInt(o1.getName().replace("x", ""))).compareTo(Integer.valueOf(Integer.parseInt(o2.getName().replace("x", ""))));
                        } catch (Exception ex) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    }
                });

                // The grid gets its adapter only here, so the list stays empty until the load
                // succeeds.
                updateUI(view);
            }
        });
    }

    private void initUI(View view) {
        rvLayouts = view.findViewById(R.id.rvLayouts);
        imgCloseDialog = view.findViewById(R.id.imgCloseDialog);
    }

    private void updateUI(View v) {
        // Must run before the GridLayoutManager is built, since the span count is fixed at
        // construction.
        calculateSpans();

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spans, GridLayoutManager.VERTICAL, false);
        rvLayouts.setLayoutManager(layoutManager);


        adapter = new KRBookSelectLayoutsAdapter();
        adapter.setHasStableIds(true);
        adapter.setData(layouts);
        rvLayouts.addItemDecoration(new KRSpaceItemDecorator((int) MetricsHelper.dpToPx(4.0F), true));
        adapter.setOnAdapterListener(new KRBookSelectLayoutsAdapter.OnAdapterListener() {
            @Override
            public void onLayoutSelected(KRLayout layout) {

                // The sheet closes only when a listener is set; without one, taps are ignored.
                if (onLayoutClickListener != null) {
                    onLayoutClickListener.onLayoutSelected(layout);
                    dismiss();
                }
            }
        });

        rvLayouts.setAdapter(adapter);

        imgCloseDialog.setOnClickListener(closeDilogView -> {
            dismiss();
        });
    }

    private void calculateSpans() {
        // Tablets use 5 columns in portrait and 6 in landscape; phones use 4 and 5.
        if (ScreenConfig.isTablet(getContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spans = 5;
            } else {
                spans = 6;
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                spans = 4;
            } else {
                spans = 5;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        calculateSpans();

        // Before the layouts arrive there is no layout manager yet, but spans is still updated, so
        // the grid built later uses the current orientation.
        if (adapter != null && rvLayouts != null && rvLayouts.getLayoutManager() != null) {
            ((GridLayoutManager) rvLayouts.getLayoutManager()).setSpanCount(spans);
        }
    }

    public void setOnOnLayoutClickListener(OnLayoutClickListener onLayoutClickListener) {
        this.onLayoutClickListener = onLayoutClickListener;
    }

    public interface OnLayoutClickListener {
        void onLayoutSelected(KRLayout layout);
    }


    /**
     * Argument keys written by newInstance.
     */
    private static final String SOURCE_NAME = "navigationName";

    private static final String BOOK_ID = "book_id";
    private static final String PAGE_INDEX = "page_index";
}
