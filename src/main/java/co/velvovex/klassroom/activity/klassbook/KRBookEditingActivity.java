/*
 * Opens one Klassbook for editing, shows it in a zoomable book view, and routes the user on to
 * ordering or sharing. Startup runs initVariable, then _initAfter, then loadBook, which leads to
 * updateUI the first time and to reload on later refreshes. updateUI adds a layout listener so
 * that initBook builds the book view only once its container has been measured. KRBookManager
 * events keep the book, the undo/redo buttons and the view in sync, with edits going through the
 * shared KRDataManagerService. Orientation changes are handled in place: the layout is rebuilt and
 * the current page index is converted between one-page and two-page numbering.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.fragment.KRBottomBookPriceInfoDialogFragment;
import co.velvovex.klassroom.fragment.KRBottomDialogBookLayoutsFragment;
import co.velvovex.klassroom.listener.KRKlassbookEventListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.KRDataManagerService;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayout;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.ScrollerHintView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.spinner.KRSpinner;
import co.velvovex.klassroom.views.switches.KRLabeledCheckBoxView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers with KRBookManager as both a KREventListener and a KRKlassbookEventListener, so book
 * events and klassbook updates reach this screen while it is alive.
 */
public class KRBookEditingActivity extends BaseActivity implements KREventListener, KRKlassbookEventListener {

    private KRTextView txtTitle;
    private KRTextView txtSubTitle;
    private KRTextView txtPrice;
    private KRTextView txtButtonDone;
    private KRColorImageView imgUndo;
    private KRColorImageView imgForward;
    private KRColorImageView imgPriceInfo;
    private KRColorImageView imgDone;
    private KRColorImageView imgDelete;
    private KRBookView bookView;
    private RelativeLayout rlBookContainer;
    private KRSpinner spnPages;
    private TextView txtSpnText;
    private ConstraintLayout clAactions;
    private ScrollerHintView shvScrollHint;
    /**
     * Holds the selected pager position. In landscape this is a spread index and in portrait a
     * single-page index, converted when the orientation changes.
     */
    private int currentPageIndex = 0;
    /**
     * Set once the user scrolls in that orientation. The scroll hint then stays hidden there for
     * the rest of the activity's life, including across in-place orientation changes.
     */
    private boolean isHiddenVertically = false;
    private boolean isHiddenHorizontally = false;
    private GestureController gestureController;
    private GestureFrameLayout gflZoomable;
    private RelativeLayout rlPriceInfo;
    private CardView cvDeleteButton;
    private CardView cvEditStudents;
    private KRDataManagerService dataManagerService;
    private RelativeLayout rlSpnSelector;
    private CardView cvHistoryButtons;
    /**
     * Starts as the MINI product and is replaced by initPrice, which picks MINI or DIGITAL. It is
     * passed to the price info sheet.
     */
    KRKlassbookProduct bookProduct = DummyDataUtil.getKlassbookProductById(KRKlassbookProductType.MINI.getProductKey());
    /**
     * Pixel offset from the last onPageScrolled call, used to restore the scroll position in
     * reload and in bookView.updateBook.
     */
    private int offset;
    private ConstraintLayout clRootContainer;
    private KRBook book;

    private ConstraintLayout clDoneButton;
    /**
     * Labels currently in the landscape spinner. The spinner listener maps a chosen label back to
     * its position here.
     */
    private ArrayList<String> spnPageLabels = new ArrayList<>();
    private String bookID;
    private boolean isOpenedFromOrderReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_editing);
        initUI();
        dataManagerService = new KRDataManagerService(this);

        // Removing before adding leaves exactly one registration of this activity, even if it was
        // already registered.
        KRBookManager.getInstance().removeEventListener(this);
        KRBookManager.getInstance().addEventListener(this);

        initVariable();
    }

    /**
     * Shows a progress dialog that stays up until initBook or the loadBook error path closes it.
     * If the client has no user yet, it connects first and continues only from the connect success
     * callback.
     */
    public void initVariable() {
        if (!isFinishing())
            ProgressDlg.showProcess(this, "");

        if(KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        }else{
            _initAfter();
        }


    }

    /**
     * Reads the book id and the review flag from the launching intent. The first load is forced so
     * it goes through updateUI. With no intent, nothing is loaded.
     */
    private void _initAfter(){
        Intent intent = getIntent();
        if (intent != null) {

            this.bookID = intent.getStringExtra("bookID");
            this.isOpenedFromOrderReview = intent.getBooleanExtra("isOpenedFromReview", false);

            loadBook(true, true);
        }
    }

    /**
     * Load Book
     */
    private void loadBook(boolean forceload, boolean scroll) {

        // Every successful fetch stores the book and hands it to the data manager service before
        // the UI is refreshed. A failed fetch closes the progress dialog and ends the activity
        // when the error alert is dismissed.
        KRBookManager.getInstance().fetchOneKlassbook(bookID, new KRApiHandler<KRBook>() {
            @Override
            public void onSuccess(KRBook _book) {
                book = _book;
                if (dataManagerService != null) {
                    dataManagerService.setKlassbook(book);
                }

                __initAfter(forceload, scroll);
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRBookEditingActivity.this);
                MessageDialog.showErrorAlert(KRBookEditingActivity.this, e, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KRBookEditingActivity.this.finish();
                    }
                });
            }
        });

    }


    /**
     * After load book
     */
    private void __initAfter(boolean force, boolean scroll) {
        // The forced path (first load) wires listeners through updateUI, which itself ends in
        // reload(true). Later loads only call reload, passing scroll on as reload's isInitial
        // flag.
        if (force) {
            updateUI();
        } else {
            reload(scroll);
        }
    }

    /**
     * Init UI
     */
    public void initUI() {

        // Each view reference is looked up again on every call. onConfigurationChanged calls this
        // after replacing the content view, so the fields then point at the new views.
        this.bookView = findViewById(R.id.bookView);
        this.navigationHeaderView = findViewById(R.id.navigationHeaderView);
        this.rlBookContainer = findViewById(R.id.rlBookContainer);
        this.rlSpnSelector = findViewById(R.id.rlSpnSelector);
        this.spnPages = findViewById(R.id.spnPages);
        this.txtSpnText = findViewById(R.id.txtSpnText);
        this.clAactions = findViewById(R.id.clActions);
        this.clRootContainer = findViewById(R.id.clRootContainer);
        this.gflZoomable = findViewById(R.id.gflZoomable);
        this.rlPriceInfo = findViewById(R.id.rlPriceInfo);
        this.cvHistoryButtons = findViewById(R.id.cvHistoryButtons);
        this.cvDeleteButton = findViewById(R.id.cvDeleteButton);
        this.txtTitle = findViewById(R.id.txtTitle);
        this.txtSubTitle = findViewById(R.id.txtSubTitle);
        this.txtPrice = findViewById(R.id.txtPrice);
        this.txtButtonDone = findViewById(R.id.txtButtonDone);
        this.imgUndo = findViewById(R.id.imgUndo);
        this.imgForward = findViewById(R.id.imgForward);
        this.imgPriceInfo = findViewById(R.id.imgPriceInfo);
        this.imgDone = findViewById(R.id.imgDone);
        this.imgDelete = findViewById(R.id.imgDelete);
        this.clDoneButton = findViewById(R.id.clDoneButton);
        this.cvEditStudents = findViewById(R.id.cvEditStudents);
        this.shvScrollHint = findViewById(R.id.shvScrollHint);

        // Zoom is limited to between 1x and 8x and starts with gestures off. The controller and
        // its view are handed to the book view through KRBookOptions in initBook.
        this.gestureController = this.gflZoomable.getController();
        this.gestureController.getSettings().setMaxZoom(8f)
                .setMinZoom(1f)
                .disableGestures();
    }

    /**
     * Kept as a field so initBook can unregister it the first time it fires.
     */
    View.OnLayoutChangeListener bookLayoutListener;
    View.OnLayoutChangeListener dialogPage;

    /**
     * Update UI
     */
    private void updateUI() {

        // The header title and subtitle are cleared, and its back action closes the activity.
        this.navigationHeaderView.lblTitle.setText("");
        this.navigationHeaderView.setSubTitle("", false);
        this.navigationHeaderView.enableCloseButton();
        this.navigationHeaderView.setVisibility(View.VISIBLE);
        this.navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRBookEditingActivity.this.finish();
            }
        });

        this.bookLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                /**
                 * Compute width and height
                 */
                initBook();
            }
        };

        // Tapping the surrounding row opens the page spinner as if the spinner itself was tapped.
        this.rlSpnSelector.setOnClickListener(view -> spnPages.performClick());

        this.rlPriceInfo.setOnClickListener(view -> showPriceModalWindow());

        this.cvDeleteButton.setOnClickListener(view -> deleteButtonClicked());

        this.cvEditStudents.setOnClickListener(view -> editButtonClicked());

        this.imgForward.setOnClickListener(view -> forwardButtonClicked());

        this.imgUndo.setOnClickListener(view -> undoButtonClicked());

        this.clDoneButton.setOnClickListener(view -> doneButtonClicked());


        // initBook needs the container's measured height, so the book is only built from this
        // listener once layout has happened.
        this.rlBookContainer.addOnLayoutChangeListener(this.bookLayoutListener);

        // Runs before initBook has given the book view an adapter. The visibility updates inside
        // reload check for a null adapter and leave the buttons hidden in that case.
        reload(true);
    }

    private void initScrollDownIcon() {
        /**
         * Init scroll down icon
         */
        if (shvScrollHint != null) {
            // The animation is started only if the hint has not already been dismissed in the
            // current orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isHiddenVertically)
                    shvScrollHint.startAnimation();
            } else {
                if (!isHiddenHorizontally)
                    shvScrollHint.startAnimation();
            }
        }
    }

    private void initPrice() {

        rlPriceInfo.setVisibility(View.VISIBLE);

        KRProduct product = null;
        // A book that allows group ordering and has no blocked date is priced as MINI; any other
        // book is priced as DIGITAL. The same choice sets bookProduct for the price sheet.
        if (book.canGroupOrder() && book.getBlockedDate() == null) {
            product = KRClient.getInstance().getProduct(KRKlassbookProductType.MINI.getProductKey());
            bookProduct = DummyDataUtil.getKlassbookProductById(KRKlassbookProductType.MINI.getProductKey());
        } else {
            product = KRClient.getInstance().getProduct(KRKlassbookProductType.DIGITAL.getProductKey());
            bookProduct = DummyDataUtil.getKlassbookProductById(KRKlassbookProductType.DIGITAL.getProductKey());
        }

        if (product != null) {
            this.txtPrice.setText(getString(R.string.str_label_from_val, product.formatPrice()));
            this.txtButtonDone.setText(getString(R.string.str_buy_from_value, product.formatPrice()));
        } else {
            // With no product found, no price is shown, and the done button reads "done" or
            // "order" under the same condition used above.
            this.txtButtonDone.setText(book.canGroupOrder() && book.getBlockedDate() == null ? R.string.str_btn_done : R.string.lbl_kb_order);
        }

    }

    private void initTitle() {
        // A book that was never updated shows its creation time; otherwise it shows the last
        // update time.
        if (book.getUpdatedAt() == null)
            this.txtSubTitle.setText(getResources().getString(R.string.saved_date, DateUtil.convertDateToPrettyStringWithTime(book.getCreatedAt())));
        else
            this.txtSubTitle.setText(getResources().getString(R.string.updated_date, DateUtil.convertDateToPrettyStringWithTime(book.getUpdatedAt())));
    }

    /**
     * Re-fetches the book before buying. On success it refreshes from the manager's book list,
     * keyed by bookID, rather than from the callback argument, redraws the view at the saved
     * offset, and then starts the purchase flow with the refreshed field.
     */
    private void doneButtonClicked() {

        ProgressDlg.showProcess(KRBookEditingActivity.this, "");
        KRBookManager.getInstance().fetchOneKlassbook(book.getBookID(), new KRApiHandler<KRBook>() {
            @Override
            public void onSuccess(KRBook _book) {
                ProgressDlg.closeprocess(KRBookEditingActivity.this);
                updateBookFromManager(false, false);
                bookView.updateBook(dataManagerService.getKlassbook(), bookView.getBookOptions(), offset);
                purchase(book);
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KRBookEditingActivity.this);
                MessageDialog.showErrorAlert(KRBookEditingActivity.this, e);
            }
        });


    }

    /**
     * Undoes only when history exists and at least one step can be undone. The buttons are
     * re-enabled or disabled by updateHistoryState, which onBookEvent calls on history_change.
     */
    private void undoButtonClicked() {
        if (this.dataManagerService != null && this.dataManagerService.isHistoryAvailable()) {
            if (this.dataManagerService.getUndoCount() > 0) {
                this.dataManagerService.undo();
            }
        }
    }

    /**
     * Mirrors undoButtonClicked for redo, requiring a redo count above zero.
     */
    private void forwardButtonClicked() {
        if (this.dataManagerService != null && this.dataManagerService.isHistoryAvailable()) {
            if (this.dataManagerService.getRedoCount() > 0) {
                this.dataManagerService.redo();
            }
        }
    }

    private void deleteButtonClicked() {

        // Takes the pages of the pair at currentPageIndex. If the book view or its adapter is
        // missing, the list stays empty and the single-page branches below do nothing.
        ArrayList<KRPage> pages = new ArrayList<>();

        if (bookView != null && bookView.getPagesAdapter() != null) {
            pages = bookView.getPagesAdapter().getPairForPosition(currentPageIndex);
        }
        final ArrayList<KRPage> selectedPages = pages;

        KRLabeledCheckBoxView cbLeftPage = new KRLabeledCheckBoxView(this);
        KRLabeledCheckBoxView cbRightPage = new KRLabeledCheckBoxView(this);

        cbLeftPage.setSwitchChecked(false);
        cbLeftPage.setLabelText(getString(R.string.str_kb_left_page));
        cbRightPage.setSwitchChecked(false);
        cbRightPage.setLabelText(getString(R.string.str_kb_right_page));

        ArrayList<View> customViews = new ArrayList<>();
        // The right-page checkbox is added to the dialog's views before the left one.
        customViews.add(cbRightPage);
        customViews.add(cbLeftPage);

        ArrayList<DialogButton> buttons = new ArrayList<>();
        DialogButton btnDelete = new DialogButton(getText(R.string.str_label_delete), false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both boxes checked removes the whole pair. Left only removes element 0, and
                // right only removes element 1, each only when the list is long enough. Neither
                // checked shows a prompt asking the user to select pages.
                if (cbLeftPage.isChecked() && cbRightPage.isChecked()) {
                    dataManagerService.removePair(selectedPages, true);
                } else if (cbLeftPage.isChecked()) {
                    if (selectedPages.size() > 0)
                        dataManagerService.removePage(selectedPages.get(0), true);
                } else if (cbRightPage.isChecked()) {
                    if (selectedPages.size() > 1)
                        dataManagerService.removePage(selectedPages.get(1), true);
                } else {
                    MessageDialog.showAlertMsg(KRBookEditingActivity.this, getString(R.string.app_name), getString(R.string.lbl_kb_select_delete_pages));
                }
            }
        });
        buttons.add(btnDelete);
        DialogButton btnCancel = new DialogButton(getText(R.string.cancel), true, null);
        buttons.add(btnCancel);
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.lbl_kb_want_delete_pages)
                .setDescription(getString(R.string.lbl_kb_select_delete_pages))
                .setButtonsVertical(buttons)
                .setCustomViews(customViews)
                .setCancelable(true)
                .show();

    }

    private void editButtonClicked() {
        Intent intent = new Intent(this, KREditStudentsActivity.class);
        intent.putExtra("bookID", bookID);
        intent.putExtra("klassID", book.getKlassID());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Starts hidden and becomes visible only in landscape, when an adapter exists and the data
     * manager reports that the current pair can be removed.
     */
    private void updateDeleteButtonVisibility() {
        cvDeleteButton.setVisibility(View.GONE);
        if (this.bookView != null && this.bookView.getPagesAdapter() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ArrayList<KRPage> pairs = this.bookView.getPagesAdapter().getPairForPosition(currentPageIndex);
            if (this.dataManagerService.isPairWillRemove(pairs)) {
                cvDeleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts hidden and becomes visible in landscape if any page of the current pair is a student
     * page.
     */
    private void updateEditStudentsButtonVisibility() {
        cvEditStudents.setVisibility(View.GONE);
        if (this.bookView != null && this.bookView.getPagesAdapter() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ArrayList<KRPage> pairs = this.bookView.getPagesAdapter().getPairForPosition(currentPageIndex);
            for (KRPage page : pairs) {
                if (this.dataManagerService.isStudentPage(page)) {
                    cvEditStudents.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With no history, the container and both arrows are disabled first. The count checks that
     * follow then set each arrow separately: enabled at full opacity when its count is above zero,
     * otherwise disabled at half opacity.
     */
    private void updateHistoryState() {
        if (this.dataManagerService != null) {
            if (!this.dataManagerService.isHistoryAvailable()) {
                this.cvHistoryButtons.setEnabled(false);
                this.imgUndo.setEnabled(false);
                this.imgUndo.setAlpha(0.5f);
                this.imgForward.setAlpha(0.5f);
                this.imgForward.setEnabled(false);
            }

            if (this.dataManagerService.getUndoCount() > 0) {
                this.imgUndo.setEnabled(true);
                this.imgUndo.setAlpha(1f);
            } else {
                this.imgUndo.setEnabled(false);
                this.imgUndo.setAlpha(0.5f);
            }

            if (this.dataManagerService.getRedoCount() > 0) {
                this.imgForward.setEnabled(true);
                this.imgForward.setAlpha(1f);
            } else {
                this.imgForward.setEnabled(false);
                this.imgForward.setAlpha(0.5f);
            }
        }
    }

    private void showPriceModalWindow() {
        // The sheet receives the product chosen in initPrice, so initPrice must have run before
        // this is tapped. The success listener does nothing.
        KRBottomBookPriceInfoDialogFragment dialog = KRBottomBookPriceInfoDialogFragment.newInstance(bookProduct, book.getBookID(), null, true);
        dialog.setOnSuccessListener(new KRBottomBookPriceInfoDialogFragment.OnSuccessListener() {
            @Override
            public void onSuccess() {
            }
        });
        dialog.show(this.getSupportFragmentManager(), "bookElement");
    }

    /**
     * Offers a choice between sharing the order and ordering alone only when the book has a klass
     * with a member, allows group ordering and has no blocked date. In every other case, including
     * a null book or klass, it goes straight to purchaseSelf.
     */
    private void purchase(KRBook book) {
        if (book != null && book.getKlass() != null) {
            if (book.getKlass().getMember() != null && book.canGroupOrder() && book.getBlockedDate() == null) {
                ArrayList<DialogButton> buttons = new ArrayList<>();
                DialogButton btnShare = new DialogButton(getText(R.string.str_kb_share_order_share_initiative), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareOrder(book);
                    }
                });
                buttons.add(btnShare);
                DialogButton btnOrder = new DialogButton(getText(R.string.str_kb_share_order_order_myself), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        purchaseSelf(book);
                    }
                });
                buttons.add(btnOrder);
                new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.str_kb_share_order_share_title)
                        .setDescription(R.string.str_kb_share_order_share_description)
                        .setButtonsVertical(buttons)
                        .setCancelable(true)
                        .show();
            } else {
                purchaseSelf(book);
            }
        } else {
            purchaseSelf(book);
        }
    }

    /**
     * The order screen is told whether the book belongs to someone else through isSharedByClass,
     * the negation of isOwner, and that the flow started from the purchase root.
     */
    private void purchaseSelf(KRBook book) {
        Intent intent = new Intent(this, KROrderReviewActivity.class);
        intent.putExtra("bookID", book.getId());
        intent.putExtra("isOpenedFromPreview", true);
        intent.putExtra("isSharedByClass", !book.isOwner());
        intent.putExtra("navigation_root", "purchase");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Same extras as purchaseSelf, except that the navigation root is "order_share" and the target
     * is the teacher share screen.
     */
    private void shareOrder(KRBook book) {
        Intent intent = new Intent(this, KROrderTeacherShareActivity.class);
        intent.putExtra("bookID", book.getId());
        intent.putExtra("isOpenedFromPreview", true);
        intent.putExtra("isSharedByClass", !book.isOwner());
        intent.putExtra("navigation_root", "order_share");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * In landscape it rebuilds the spread spinner from the page count. In portrait it restores the
     * saved position, and only when isInitial is true. In both orientations it then refreshes the
     * title, the price, the history arrows and the per-page buttons.
     */
    private void reload(boolean isInitial) {
        this.navigationHeaderView.lblTitle.setText("");

        boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandScape) {

            // One label is made per pair of pages, using integer division. For example, 10 pages
            // (or 11) give 5 labels: cover, empty, "2 - 3", "4 - 5" and "6 - 7".
            int size = book.getContent().getPages().size() / 2;
            ArrayList<String> pageLabels = new ArrayList();
            for (int i = 0; i < size; i++) {
                pageLabels.add(getPageIndex(i));
            }
            spnPageLabels = pageLabels;
            spnPages.initDefaultSpinner(new KRHelpQuestionsAdapter<String>(this, pageLabels), currentPageIndex);
            spnPages.setEnabled(true);
            // The listener is attached only once, so repeated reloads never stack duplicate
            // handlers on the same spinner.
            if (spnPages.getOnItemSelectedListener() == null) {
                spnPages.setOnItemSelectedListener(new KRSpinner.OnItemSelectedListener<String>() {

                    @Override
                    public void onItemSelected(String item) {
                        // The label is mapped back to a spread position by its place in
                        // spnPageLabels.
                        bookView.scrollToPosition(spnPageLabels.indexOf(item), true);
                        txtSpnText.setText(getPageIndex(spnPageLabels.indexOf(item)));
                    }

                    @Override
                    public void onNothingSelected() {

                    }
                });
            }
            spnPages.setSelected(this.currentPageIndex);

        } else {
            if (this.bookView != null && isInitial)
                this.bookView.scrollToPositionWithOffset(this.currentPageIndex, this.offset);
        }

        initTitle();
        initPrice();

        updateHistoryState();

        updateDeleteButtonVisibility();
        updateEditStudentsButtonVisibility();
    }

    /**
     * Spread 0 is the cover and spread 1 the empty page. Any later spread p shows pages 2(p-1) and
     * 2(p-1)+1, so spread 3 gives "4 - 5".
     */
    private String getPageIndex(int position) {
        if (position == 0) {
            return getString(R.string.lbl_kb_page_cover);
        } else if (position == 1) {
            return getString(R.string.lbl_kb_page_empty_1);
        } else {
            int page = 2 * (position - 1);
            return page + " - " + (page + 1);
        }
    }

    /**
     * Runs from the layout listener, once the container has been measured. The width comes from
     * the window size and the height from the container. Single-page mode is turned on exactly in
     * portrait, and edit mode is always on.
     */
    private void initBook() {
        KRBookOptions.KRBookOptionsBuilder builder = KRBookOptions.getBuilder().withIsSinglePageMode(false);

        builder.withActualWidth(ScreenConfig.getWindowSize(this)[0]);
        builder.withActualHeight(rlBookContainer.getMeasuredHeight());
        builder.withContainer(rlBookContainer);
        builder.withController(gestureController);
        builder.withControllerView(gflZoomable);
        builder.withIsSinglePageMode(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        builder.setDataManagerService(dataManagerService);
        builder.withIsEditMode(true);

        // The listener is removed before building, so later layout passes do not rebuild the book.
        // A rebuild needs a new listener, which updateUI provides.
        rlBookContainer.removeOnLayoutChangeListener(bookLayoutListener);
        this.bookView.setBook(book, builder.build());

        this.bookView.setOnPageChangeListener(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The spinner is synced only in two-page mode, where pager positions match the
                // spinner's spread labels.
                currentPageIndex = position;
                updateEditStudentsButtonVisibility();
                updateDeleteButtonVisibility();
                if (!bookView.getBookOptions().isSinglePageMode()) {
                    spnPages.setSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                currentPageIndex = position;
                // A nonzero pixel offset means the user has actually scrolled. The hint is then
                // hidden and marked dismissed for the current orientation only.
                offset = positionOffsetPixels;

                if (shvScrollHint != null && positionOffsetPixels != 0) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        isHiddenVertically = true;
                    else
                        isHiddenHorizontally = true;

                    shvScrollHint.setVisibility(View.GONE);
                }
            }
        });

        // Portrait restores a non-initial page without animation. Landscape relies on the spinner
        // selection that reload set.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && currentPageIndex != 0) {
            if (bookView != null)
                this.bookView.scrollToPosition(currentPageIndex, false);
        }


        // Closes the progress dialog opened in initVariable, now that the book view exists.
        ProgressDlg.closeprocess(KRBookEditingActivity.this);

        initScrollDownIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes only once the book view holds a book, which rules out the first resume after
        // onCreate. It reloads without forcing, so only reload runs, not updateUI.
        if (bookView != null && bookView.getBook() != null) {

            if (this.dataManagerService == null) {
                this.dataManagerService = new KRDataManagerService(this);
            }

            loadBook(false, true);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> headers) {
        super.onKREvent(event, headers);
        if (event == KREvent.klassbook_updated) {
            // A klassbook update from the client takes the book from the manager's cache instead
            // of fetching it again.
            updateBookFromManager(false, false);
        }
    }

    public String getBookID(){
        return bookID;
    }

    /**
     * Reads the book from the manager's cache by bookID. No network call is made, and the refresh
     * is never forced, so it ends in reload(scroll).
     */
    private void updateBookFromManager(boolean forceload, boolean scroll) {
        book = KRBookManager.getInstance().getBooksList().get(this.bookID);

        if (dataManagerService != null) {
            dataManagerService.setKlassbook(book);
        }

        __initAfter(forceload, scroll);
    }

    @Override
    public void onBookEvent(KRBookEvent event, HashMap<String, Object> headers) {
        // In single-page mode a media swap is patched in place using the event headers. In
        // two-page mode the whole book is redrawn at the saved offset.
        if (event == KRBookEvent.element_media_swap && this.bookView != null && dataManagerService.getKlassbook() != null) {
            updateBookFromManager(false, false);
            if (bookView.getBookOptions().isSinglePageMode()) {
                this.bookView.handleSwapElements(headers, dataManagerService.getKlassbook());
            } else {
                this.bookView.updateBook(dataManagerService.getKlassbook(), bookView.getBookOptions(), this.offset);
            }
        }

        // History changes and page or student-list changes refresh the undo/redo arrows, reload
        // the cached book and redraw the view.
        if ((event == KRBookEvent.history_change || event == KRBookEvent.page_deleted || event == KRBookEvent.page_added || event == KRBookEvent.student_list_updated) && this.bookView != null && dataManagerService.getKlassbook() != null) {
            updateHistoryState();
            updateBookFromManager(false, false);
            this.bookView.updateBook(dataManagerService.getKlassbook(), bookView.getBookOptions(), this.offset);
        }

        if (event == KRBookEvent.open_select_layouts) {
            if (headers.containsKey("pageIndex")) {
                // The "pageIndex" header must hold an Integer; the cast unboxes it. The value is
                // captured for the layout listener below.
                int pageIndex = (int) headers.get("pageIndex");

                KRBottomDialogBookLayoutsFragment dialogBookLayoutsFragment = KRBottomDialogBookLayoutsFragment.newInstance(bookID, 1, navigationName);

                // The sheet is shown synchronously, and its layout listener is attached right
                // after.
                dialogBookLayoutsFragment.showNow(getSupportFragmentManager(), "new bottom sheet dialog");

                dialogBookLayoutsFragment.setOnOnLayoutClickListener(new KRBottomDialogBookLayoutsFragment.OnLayoutClickListener() {
                    @Override
                    public void onLayoutSelected(KRLayout layout) {
                        if (dataManagerService != null) {
                            // The chosen layout is added at the captured page index through a
                            // KRIndexMap passed to the data manager.
                            KRIndexMap indexMap = new KRIndexMap();
                            indexMap.setPageIndex(pageIndex);
                            dataManagerService.addGridLayout(indexMap, layout);
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down what the activity set up: the progress dialog, the hint animation, its
        // manager registration and the manager's editing state. All listeners on the shared
        // manager are cleared as well, not only this one.
        ProgressDlg.closeprocess(KRBookEditingActivity.this);

        if (this.shvScrollHint != null) {
            this.shvScrollHint.stopAnimation();
        }

        KRBookManager.getInstance().removeEventListener(this);
        KRBookManager.getInstance().clearAllEventListeners();
        KRBookManager.getInstance().setImageNeedToSave(false);
        KRBookManager.getInstance().clearEditingElement();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);

        // Ends any element edit in progress before the layout is rebuilt.
        KRBookManager.getInstance().triggerEvent(KRBookEvent.element_edit_end);

        if (bookView != null)
            bookView.postOnAnimationDelayed(() -> {

                ProgressDlg.closeprocess(KRBookEditingActivity.this);

                setContentView(R.layout.activity_book_editing);

                KRBookManager.getInstance().removeEventListener(KRBookEditingActivity.this);
                KRBookManager.getInstance().clearAllEventListeners();
                KRBookManager.getInstance().setImageNeedToSave(false);
                KRBookManager.getInstance().clearEditingElement();

                if (newconfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Page positions are converted between one-page and two-page indexing with
                    // fixed arithmetic. Going to portrait, 3 becomes 3 * 2 - 2 = 4. Going to
                    // landscape, 6 becomes 6 / 2 + 1 = 4 (integer division).
                    currentPageIndex = currentPageIndex * 2 - 2;
                } else {
                    currentPageIndex = currentPageIndex / 2 + 1;
                }
                // Must follow setContentView, because the view fields would otherwise still point
                // at the discarded layout.
                initUI();
                initVariable();

                // Inside the lambda, "this" is the activity, so this re-registers it after the
                // listeners were cleared above.
                KRBookManager.getInstance().removeEventListener(this);
                KRBookManager.getInstance().addEventListener(this);

            }, 500L);
    }
}
