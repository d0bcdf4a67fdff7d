/*
 * Shows a book's pictures in a grid so the user can pick ones to leave out, then hands the
 * adapter's unselected pictures to an OnNextListener and pops the back stack. Setup is a chain:
 * onCreateView binds the views, initVariable resolves the book from KRBookManager (loading books
 * when it is not cached), _initAfter resolves the picture list from the arguments or from the
 * book, and only then does updateUI build the header, buttons, grid and adapter. The asynchronous
 * callbacks return early once the fragment has no activity, and their error paths close the
 * progress dialog and show an alert.
 */
package co.velvovex.klassroom.fragment.klassbook.create;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRBookDeselectPhotosAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.item_decorator.KRSpaceItemDecorator;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRDeselectPicturesFragment extends BaseFragment {

    public interface OnNextListener {
        void onNextButtonClicked(ArrayList<KRAttachment> deselectedPictures);
    }

    /**
     * Stores the book id, the picture list and the navigation name under the keys that
     * initVariable and _initAfter read back; passing null pictures makes the fragment fetch them
     * from the book.
     */
    public static KRDeselectPicturesFragment newInstance(String bookId, ArrayList<KRAttachment> pictures, String navigationName) {
        Bundle arguments = new Bundle();
        arguments.putString("bookID", bookId);
        arguments.putParcelableArrayList("pictures", pictures);
        arguments.putString("navigationName", navigationName);
        KRDeselectPicturesFragment fragment = new KRDeselectPicturesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private RecyclerView recyclerViewPhotos;
    private KRBook book;
    private ArrayList<KRAttachment> pictures;
    private KRBookDeselectPhotosAdapter adapter;
    private int spanSize = 0;
    private int spans = 4;
    private Button btnSelectAll;
    private Button btnUnSelectAll;
    private String navigationName;

    /**
     * Set by the caller; while it is null, the header action does nothing.
     */
    private OnNextListener onNextListener;
    public void setOnNextListener(OnNextListener onNextListener) {
        this.onNextListener = onNextListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_klassbook_deselect_images, null);
        initUI(view);
        // Must run after initUI, because every successful path it starts ends in updateUI, which
        // uses the views bound there.
        initVariable(view);
        return view;
    }

    public void initVariable(final View view) {
        final Bundle bundle = getArguments();
        // Without arguments, setup stops here and updateUI never runs, so the grid stays empty.
        if (bundle == null) return;

        navigationName = bundle.getString("navigationName");

        //Check if the book is already loaded or needs to be loaded.
        final String bookID = bundle.getString("bookID");
        book = KRBookManager.getInstance().getBookById(bookID);
        if(book == null) {
            // On a cache miss, loadBooks is called and, on success, the book is looked up again
            // from the manager rather than from the returned map.
            KRBookManager.getInstance().loadBooks(true, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
                @Override
                public void onSuccess(HashMap<String, KRBook> books, Boolean more) {
                    if (getActivity() == null) return;
                    book = KRBookManager.getInstance().getBookById(bookID);
                    // If the book is still absent after loading, the progress dialog is closed and
                    // setup stops without building the grid.
                    if (book == null) {
                        ProgressDlg.closeprocess(getActivity());
                        return;
                    }
                    _initAfter(view);
                }

                @Override
                public void onError(@NonNull KRException exception) {
                    if (getActivity() == null) return;
                    ProgressDlg.closeprocess(getActivity());
                    MessageDialog.showErrorAlert(getActivity(), exception);
                }
            });
        } else {
            _initAfter(view);
        }
    }

    private void _initAfter(final View view) {
        final Bundle bundle = getArguments();

        //Check if pictures can be loaded
        pictures = bundle.getParcelableArrayList("pictures"); // Read pictures passed with the object when bundle was created;
        // A null list means none were passed to newInstance; an empty but non-null list skips the
        // fetch and shows an empty grid.
        if (pictures == null) {
            // If there are no pictures passed, get them from sdk
            book.getUnwantedPictures(new KRApiHandler<ArrayList<KRAttachment>>() {
                @Override
                public void onSuccess(ArrayList<KRAttachment> attachments) {
                    if (getActivity() == null) return;
                    pictures = attachments;
                    updateUI(view);
                }

                @Override
                public void onError(@NonNull KRException exception) {
                    if (getActivity() == null) return;
                    ProgressDlg.closeprocess(getActivity());
                    MessageDialog.showErrorAlert(getActivity(), exception);
                }
            });
        } else {
            updateUI(view);
        }
    }

    private void initUI(View view) {
        navigationHeaderView = view.findViewById(R.id.navigationHeaderView);
        recyclerViewPhotos = view.findViewById(R.id.recyclerViewPhotos);
        btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnUnSelectAll = view.findViewById(R.id.btnUnSelectAll);
    }

    private void updateUI(View view) {
        // The dialog is closed here because each successful path of the setup chain ends in
        // updateUI.
        ProgressDlg.closeprocess(getActivity());
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().dismiss(navigationName, (BaseActivity) getActivity());
            }
        });
        navigationHeaderView.lblTitle.setText(book.getTitle());
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                // Without a listener or an adapter, the tap is ignored and the fragment stays on
                // screen; otherwise the unselected pictures are delivered before the back stack is
                // popped.
                if (onNextListener != null && adapter != null) {
                    onNextListener.onNextButtonClicked(adapter.getUnselectedPictures());

                    ((BaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
                }
            }
        });
        navigationHeaderView.setActionText(R.string.str_label_next);
        // These lambdas read the adapter field when tapped, so they reach the adapter created
        // further down in this method.
        btnSelectAll.setOnClickListener((it) -> adapter.selectAll());
        btnUnSelectAll.setOnClickListener((it) -> adapter.unSelectAll());
        calculateSpans();
        GridLayoutManager manager = new GridLayoutManager(getContext(), spans, RecyclerView.VERTICAL, false);
        // Position 0 spans the whole row and every other position takes one column, so with 4
        // columns the first item is full width and rows of four follow. Because spans is read on
        // each call, a later change from onConfigurationChanged applies here too.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                pictures.size();
                if (i == 0) {
                    return spans;
                } else {
                    return 1;
                }
            }
        });
        recyclerViewPhotos.setLayoutManager(manager);
        adapter = new KRBookDeselectPhotosAdapter(getActivity(), pictures, book, recyclerViewPhotos);
        recyclerViewPhotos.addItemDecoration(new KRSpaceItemDecorator((int) MetricsHelper.dpToPx(3.0F), true));
        // The subtitle starts at a count of 0 and is rewritten by the adapter's selection callback
        // on each change.
        navigationHeaderView.setSubTitle(getString(R.string.str_kb_book_deselect_pictures_count, 0), false);
        adapter.setOnAdapterListener(new KRBookDeselectPhotosAdapter.OnAdapterListener() {
            @Override
            public void onSelectionChanges(int numberOfPicturesSelected) {
                navigationHeaderView.setSubTitle(getString(R.string.str_kb_book_deselect_pictures_count, numberOfPicturesSelected), false);
            }
        });
        recyclerViewPhotos.setAdapter(adapter);
    }

    private void calculateSpans() {
        // Phones keep the default of 4 columns; tablets get 5 in portrait and 6 in landscape.
        if (ScreenConfig.isTablet(getContext())) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                spans = 5;
            } else {
                spans = 6;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        calculateSpans();
        // Before updateUI has created the adapter and layout manager, only spans is updated, and
        // the new count is used once the grid is built.
        if (adapter != null && recyclerViewPhotos != null && recyclerViewPhotos.getLayoutManager() != null) {
            GridLayoutManager lm = (GridLayoutManager) recyclerViewPhotos.getLayoutManager();
            // Only the column count is changed in place; the span lookup reads spans itself, so
            // the first cell keeps filling the new row width.
            lm.setSpanCount(spans);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
