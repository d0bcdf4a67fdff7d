/*
 * Shows a book's progress while it is analysed and its pages are generated, then opens either the
 * order review or the editing activity and finishes the host activity. The book ID from the
 * arguments is looked up in the KRBookManager cache, or in a reloaded book list, and updateUI then
 * branches on the book's status. A draft book is analysed and then polled with checkProgress on
 * the shared timer Handler; each klassbook_progress event for this book re-arms the poll until
 * progress is 100. At 100 the unwanted pictures are fetched, and the user either deselects photos
 * first or the pages are generated at once. Every reschedule clears the Handler first, so at most
 * one poll is pending, and onDestroy clears it and removes the event listener.
 */
package co.velvovex.klassroom.fragment.klassbook.create;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditingActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderReviewActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookStatus;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRGeneratingBookFragment extends BaseFragment {
    /**
     * Null until the lookup in initVariable succeeds. updateUI, the polling and the generation
     * steps all dereference it, so they only work after it is resolved.
     */
    private KRBook book;
    private String navigationName;
    private KRBookView bvPreview;
    private KRTextView txtStatus;
    private KRTextView txtSubTitle;
    private KRTextView txtTitle;
    private ProgressBar progressBar2;
    private RelativeLayout rlPreviewContainer;
    private View view;

    /**
     * One Handler carries every scheduled poll, so removeCallbacksAndMessages(null) on it cancels
     * all pending polls at once.
     */
    private Handler timer = new Handler();
    /**
     * Stays null unless the three-argument factory was used. A value equal to "order", ignoring
     * case, forces the order screen after generation.
     */
    private String page = null;

    /**
     * The arguments carry no page, so the next screen depends only on the class rule
     * order_after_generate.
     */
    public static KRGeneratingBookFragment newInstance(String bookID, String navigationName) {
        Bundle args = new Bundle();
        args.putString("bookID", bookID);
        args.putString("navigationName", navigationName);
        KRGeneratingBookFragment fragment = new KRGeneratingBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory, but it also stores page, which can force the order screen.
     */
    public static KRGeneratingBookFragment newInstance(String bookID, String navigationName, String page) {
        Bundle args = new Bundle();
        args.putString("bookID", bookID);
        args.putString("page", page);
        args.putString("navigationName", navigationName);
        KRGeneratingBookFragment fragment = new KRGeneratingBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the cached view, book and timer, across
        // configuration changes, so the work is not restarted when the screen rotates.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once per instance and returned again on later calls, so initUI and
        // initVariable run only once even after the retained fragment is re-attached.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_klassbook_generating, null);
            initUI(view);
            initVariable(view);
        }
        return view;
    }

    /**
     * Reads the arguments and resolves the book. Both the cache-hit path and the reload path end
     * in updateUI, which drives everything else.
     */
    public void initVariable(View view) {
        if (getArguments() != null) {
            navigationName = getArguments().getString("navigationName");
            page = getArguments().getString("page");
            String bookID = getArguments().getString("bookID");
            book = KRBookManager.getInstance().getBookById(bookID);

            if (book == null) {
                // On a cache miss the book list is reloaded and the lookup is repeated in the
                // callback. If the book is still missing, only the progress dialog is closed and
                // the screen gets no content.
                KRBookManager.getInstance().loadBooks(true, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
                    @Override
                    public void onSuccess(HashMap<String, KRBook> books, Boolean more) {
                        book = KRBookManager.getInstance().getBookById(bookID);
                        if (book == null) {
                            ProgressDlg.closeprocess(getActivity());
                            return;
                        }
                        updateUI(view);
                    }

                    @Override
                    public void onError(KRException error) {
                        ProgressDlg.closeprocess(getActivity());
                        MessageDialog.showErrorAlert(getActivity(), error);
                    }
                });
            }
            else
            {
                updateUI(view);
            }
        }
    }

    /**
     * Sets up the header and the preview, then chooses the next step from the book status. For any
     * status other than draft, analyzed or generated, nothing further is started.
     */
    private void updateUI(View view)
    {
        ProgressDlg.closeprocess(getActivity());
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {
                NavigationContoller.getInstance().dismiss(navigationName, (BaseActivity) getActivity());
            }
        });
        navigationHeaderView.lblTitle.setText(book.getTitle());

        // The subtitle shows the creation date when the book has never been updated, otherwise the
        // last update date.
        if (book.getUpdatedAt() == null)
        {
            navigationHeaderView.setSubTitle(getResources().getString(R.string.created_date, DateUtil.convertDateToPrettyStringWithTime(book.getCreatedAt())), false);
        }
        else
        {
            navigationHeaderView.setSubTitle(getResources().getString(R.string.updated_date, DateUtil.convertDateToPrettyStringWithTime(book.getUpdatedAt())), false);
        }

        // Phones in landscape get no preview here, although onConfigurationChanged later builds
        // one whenever a book is loaded.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || ScreenConfig.isTablet(getActivity())) {
            initBookPreview();
        }


        // Placeholder text until the first progress event arrives, after which updateValues
        // replaces it.
        txtStatus.setText(R.string.str_kb_book_in_progres_analyze);

        if (book.getStatus() == KRBookStatus.draft) {
            // A draft book still needs analysis. It starts 500 ms later through the status view's
            // animation queue.
            txtStatus.postOnAnimationDelayed(() -> analyzeBook(), 500);
        } else if (book.getStatus() == KRBookStatus.analyzed) {
            // An analyzed book skips polling and goes straight to reviewing unwanted pictures.
            getUnwantedPictures();
        } else if (book.getStatus() == KRBookStatus.generated) {
            // && binds tighter than ||, so this reads as (class present and rule set) or (page
            // equals "order"). Example: page "ORDER" with no class still opens the order page.
            if (book.getKlass() != null && book.getKlass().getRules().getBool(KRRuleParameter.order_after_generate) || this.page!=null&& this.page.equalsIgnoreCase("order"))
                openBookOrderPage(book);
            else
                openBookPreviewPage(book);
        }
    }

    /**
     * Cancels any pending poll before starting. After the analysis request succeeds, the first
     * progress check runs 7000 ms later.
     */
    private void analyzeBook() {
        if (timer != null)
            timer.removeCallbacksAndMessages(null);
        book.analyze(new KRApiHandler() {
            @Override
            public void onSuccess() {
                timer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkProgress();
                    }
                }, 7000);

            }

            @Override
            public void onError(KRException error) {
                super.onError(error);
            }
        });
    }

    /**
     * Passes null as the handler, so nothing here reacts to this call directly. The screen only
     * advances inside onKREvent.
     */
    private void checkProgress() {
        book.checkProgress(null);
    }

    /**
     * navigationHeaderView is not declared in this class, so it is an inherited field that must be
     * set here before updateUI uses it.
     */
    private void initUI(View view) {
        navigationHeaderView = (KRNavigationHeaderView) view.findViewById(R.id.navigationHeaderView);
        bvPreview = (KRBookView) view.findViewById(R.id.bvPreview);
        rlPreviewContainer = (RelativeLayout) view.findViewById(R.id.rlPreviewContainer);
        txtStatus = (KRTextView) view.findViewById(R.id.txtStatus);
        txtSubTitle = (KRTextView) view.findViewById(R.id.txtSubTitle);
        txtTitle = (KRTextView) view.findViewById(R.id.txtTitle);
        progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
    }

    /**
     * Sizes the preview to a fraction of the first window dimension. A phone uses 0.8, for example
     * 1080 gives 864. Other devices use 0.5 in landscape (2000 gives 1000) or 0.6 in portrait
     * (1600 gives 960).
     */
    private void initBookPreview() {

        KRBookOptions.KRBookOptionsBuilder kbPageOptions = KRBookOptions.getBuilder().withPreviewPage(true);
        double widthRatio = 0.8;
        if (!ScreenConfig.isPhone(getActivity())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                widthRatio = 0.5;
            else
                widthRatio = 0.6;
        }


        kbPageOptions.withActualWidth((int) Math.round(ScreenConfig.getWindowSize(getActivity())[0] * widthRatio));
        kbPageOptions.withContainer(rlPreviewContainer);
        bvPreview.setBook(book, kbPageOptions.build());
    }

    /**
     * Rebuilds the preview so the width ratio matches the new orientation. This only happens once
     * the book has been resolved.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (book != null)
            initBookPreview();
    }

    /**
     * Removes the event listener and drops every pending poll, so checkProgress cannot run after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        KRClient.getInstance().removeEventListener(this);
        timer.removeCallbacksAndMessages(null);
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {

        if (event == KREvent.klassbook_progress) {
            // Events for other books are ignored, and the ID comparison ignores case.
            String bookID = (String) data.get("bookID");

            if (bookID != null && bookID.equalsIgnoreCase(book.getBookID())) {
                // Unboxing casts: data must hold Integer values under "progress" and "pictures",
                // otherwise the cast throws.
                int progress = (int) data.get("progress");
                int pictures = (int) data.get("pictures");

                if (timer != null) {
                    // Clearing before re-posting keeps a single pending poll. The next check waits
                    // 3000 ms when data has a "checkProgress" key, else 7000 ms, and stops once
                    // progress reaches 100.
                    timer.removeCallbacksAndMessages(null);
                    // Keep polling until the book reaches 100%
                    if (progress < 100)
                        timer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkProgress();
                            }
                        }, data.containsKey("checkProgress") ? 3000 : 7000);
                }
                updateValues(progress, pictures);
            }
        }
    }

    /**
     * Shows the picture count and percentage on a determinate bar. Only exactly 100 switches the
     * bar back to indeterminate and moves on to fetching unwanted pictures.
     */
    private void updateValues(int progress, int pictures) {
        txtStatus.setText(getString(R.string.str_kb_book_in_progres_status, pictures, progress));
        progressBar2.setIndeterminate(false);
        progressBar2.setProgress(progress);
        if (progress == 100) {
            progressBar2.setIndeterminate(true);
            getUnwantedPictures();
        }
    }

    /**
     * A non-empty list goes to the user for review. An empty list is passed straight on, so no
     * attachment is excluded from generation.
     */
    private void goToNextScreen(ArrayList<KRAttachment> unwantedAttachment) {
        if (unwantedAttachment.size() > 0) {
            openDeselectPhotosFragment(unwantedAttachment);
        } else {
            generateBookWithPictures(unwantedAttachment);
        }
    }

    /**
     * Replaces the creation container with the deselect screen, which can be undone with back. The
     * list that screen hands back through its Next listener becomes the exclusion list for
     * generatePages.
     */
    private void openDeselectPhotosFragment(ArrayList<KRAttachment> unwantedAttachment) {

        KRDeselectPicturesFragment deselectPicturesFragment = KRDeselectPicturesFragment.newInstance(book.getBookID(), unwantedAttachment, navigationName);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
        ft.replace(R.id.lay_createchat_container, deselectPicturesFragment);
        ft.addToBackStack("generating_book_deselect_pictures");
        ft.commit();


        deselectPicturesFragment.setOnNextListener(new KRDeselectPicturesFragment.OnNextListener() {
            @Override
            public void onNextButtonClicked(ArrayList<KRAttachment> selectedAttachments) {
                generateBookWithPictures(selectedAttachments);
            }
        });
    }

    /**
     * Converts the attachments to their IDs and asks the book to generate pages without them. On
     * success it applies the same order-or-edit rule as updateUI.
     */
    private void generateBookWithPictures(ArrayList<KRAttachment> unwantedAttachment) {

        txtStatus.setText(R.string.str_kb_book_in_progres_putting_together);
        progressBar2.setIndeterminate(true);

        // Get all unwanted attachmentIDs
        ArrayList<String> unwantedAttachmentList = new ArrayList<>();
        for (KRAttachment attachment : unwantedAttachment) {
            unwantedAttachmentList.add(attachment.getId());
        }

        book.generatePages(unwantedAttachmentList, new KRApiHandler() {
            @Override
            public void onSuccess() {
                // The outer instance is named explicitly because this code runs inside the
                // anonymous handler. Precedence works as in updateUI: (class rule) or (page is
                // "order").
                if ((book.getKlass() != null && book.getKlass().getRules().getBool(KRRuleParameter.order_after_generate) || KRGeneratingBookFragment.this.page!=null && KRGeneratingBookFragment.this.page.equalsIgnoreCase("order")))
                    openBookOrderPage(book);
                else
                    openBookPreviewPage(book);
            }

            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(getActivity());
                MessageDialog.showErrorAlert(getActivity(), error);
            }
        });
    }

    /**
     * Shows a progress dialog, opens order review and finishes the host activity, so back does not
     * return here. isSharedByClass is true when the current user is not the book's owner.
     */
    private void openBookOrderPage(KRBook book) {
        ProgressDlg.showProcess(getContext(), "");
        Intent intent = new Intent(getContext(), KROrderReviewActivity.class);
        intent.putExtra("bookID", book.getId());
        intent.putExtra("isSharedByClass", !book.isOwner());
        intent.putExtra("isOpenedFromPreview", false);
        intent.putExtra("navigation_root", "purchase");
        startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        getActivity().finish();
    }

    /**
     * Opens the editing activity with a slide-up animation and finishes the host activity, so this
     * progress screen is not kept.
     */
    private void openBookPreviewPage(KRBook book)
    {
        Intent intent = new Intent (getContext(), KRBookEditingActivity.class);
        intent.putExtra("bookID" , book.getBookID());
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        getActivity().finish();
    }

    /**
     * Fetches the pictures the book marks as unwanted. On error the dialog is closed and an alert
     * is shown, while the bar stays indeterminate.
     */
    private void getUnwantedPictures() {
        book.getUnwantedPictures(new KRApiHandler<ArrayList<KRAttachment>>() {
            @Override
            public void onSuccess(ArrayList<KRAttachment> unwantedAttachment) {
                goToNextScreen(unwantedAttachment);
            }

            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(getActivity());
                MessageDialog.showErrorAlert(getActivity(), error);
            }
        });
    }

}
