/*
 * Shows a generated class book as a read-only, two-page spread viewer, with a page spinner and
 * buttons to share, copy or customize, and purchase it. Start-up connects the client if it has no
 * user, reads the book ID from the intent, fetches the book, and sends any book not yet generated
 * to the creation screen. The first layout pass of the book container measures the free space and
 * hands the book to the view. Later fetches, from resume or from book events, rebuild only the
 * spinner and buttons through reload, keeping the current spread.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookState;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookStatus;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostKlassbook;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.spinner.KRSpinner;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class KRBookPreviewActivity extends BaseActivity implements KREventListener {
    /**
     * Zero-based spread position, updated by the book view's page callback and reused on every
     * reload so the spinner keeps the spread the user was on.
     */
    private int currentPageIndex = 0;
    /**
     * One label per spread, in spread order, so a label's index in this list is the position
     * passed to the book view.
     */
    private ArrayList<String> pageIndexes = new ArrayList<>();
    private String bookID;
    /**
     * Read from the intent; when true, the cart button just closes this screen instead of starting
     * a new order.
     */
    private boolean isOpenedFromReview;

    // views
    private ConstraintLayout clRootContainer, clAactions;
    private KRBookView bookView;
    private RelativeLayout rlBookContainer;
    private RelativeLayout rlSpnSelector;
    private KRSpinner spnPages;
    private TextView txtSpnText;

    private KRColorImageView imgShare;
    private RelativeLayout rvShare;
    private KRTextView txtShare;

    private KRColorImageView imgCopy;
    private RelativeLayout rvCopy;
    private KRTextView txtCopy;

    private KRColorImageView imgCart;
    private RelativeLayout rvCart;
    private KRTextView txtCart;

    private GestureFrameLayout gflZoomable;
    private GestureController gestureController;

    // listener
    View.OnLayoutChangeListener onLayoutChangeListener;
    private KRBook book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate runs so that call already sees the non-modal setting.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_preview);

        // The progress dialog stays up through connect and fetch; initBook or the fetch error path
        // closes it.
        ProgressDlg.showProcess(this, "");

        initUI();

        // Locks the screen to landscape on every API level except 26, which keeps the manifest or
        // default orientation.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        initVariable();
    }

    /**
     * When the client has no user it connects first and continues only from the connect success
     * callback, so nothing is fetched before a user exists.
     */
    public void initVariable() {
        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes _initAfter read the new bookID and flags rather than
        // those of the first launch.
        setIntent(intent);
        initVariable();
    }

    private void _initAfter() {
        Intent intent = getIntent();
        if (intent != null) {
            bookID = intent.getStringExtra("bookID");
            isOpenedFromReview = intent.getBooleanExtra("isOpenedFromReview", false);

            // True marks an initial load, so a book that is not yet generated is redirected
            // instead of shown.
            loadBook(true);
        }
    }

    /**
     * Fetches the book by bookID and stores it in the shared book field. On an initial launch a
     * non-generated book opens the creation screen with no transition and this activity finishes;
     * a generated one goes through updateUI. Later calls only reload. Any fetch error closes the
     * progress dialog and shows an alert whose button finishes the activity.
     */
    private void loadBook(boolean isInitLauch) {
        KRBookManager.getInstance().fetchOneKlassbook(bookID, new KRApiHandler<KRBook>() {
            @Override
            public void onSuccess(KRBook book) {
                KRBookPreviewActivity.this.book = book;
                if (isInitLauch) {
                    if (KRBookPreviewActivity.this.book.getStatus() != KRBookStatus.generated) {
                        Intent intent = new Intent(KRBookPreviewActivity.this, KRCreateNewBookActivity.class);
                        intent.putExtra("bookID", KRBookPreviewActivity.this.book.getBookID());
                        startActivity(intent);

                        overridePendingTransition(R.anim.noanim, R.anim.noanim);
                        // Finishing right after starting the creation screen leaves only that
                        // screen, and the return skips updateUI for a book that cannot be
                        // previewed.
                        finish();
                        return;
                    } else {
                        updateUI();
                    }
                } else {
                    reload();
                }
            }

            @Override
            public void onError(KRException ex) {
                ProgressDlg.closeprocess(KRBookPreviewActivity.this);
                MessageDialog.showErrorAlert(KRBookPreviewActivity.this, ex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Only looks up views and sets up zoom; the book itself is not bound until a layout pass gives
     * real sizes.
     */
    public void initUI() {
        // views
        bookView = findViewById(R.id.bookView);
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        rlBookContainer = findViewById(R.id.rlBookContainer);
        rlSpnSelector = findViewById(R.id.rlSpnSelector);
        spnPages = findViewById(R.id.spnPages);
        txtSpnText = findViewById(R.id.txtSpnText);
        imgShare = findViewById(R.id.imgShare);
        imgCopy = findViewById(R.id.imgCopy);
        imgCart = findViewById(R.id.imgCart);
        rvShare = findViewById(R.id.rvShare);
        rvCopy = findViewById(R.id.rvCopy);
        rvCart = findViewById(R.id.rvCart);
        txtShare = findViewById(R.id.txtShare);
        txtCopy = findViewById(R.id.txtCopy);
        txtCart = findViewById(R.id.txtCart);
        clAactions = findViewById(R.id.clActions);
        clRootContainer = findViewById(R.id.clRootContainer);

        gflZoomable = findViewById(R.id.gflZoomable);
        gestureController = gflZoomable.getController();
        // Zoom is limited to 1x through 20x and gestures start disabled; the same controller is
        // passed into the book options in initBook.
        gestureController.getSettings()
                .setMaxZoom(20)
                .setMinZoom(1)
                .disableGestures();
    }

    /**
     * Runs once per initial load: sets the header, hooks back to finish, and defers book binding
     * to the next layout change of the container, because measured sizes are zero before layout.
     */
    private void updateUI() {
        navigationHeaderView.setSubTitle(getString(R.string.lbl_kb_read_only_mode), false);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
            }
        });

        onLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                initBook();
            }
        };

        // The whole selector row forwards taps to the spinner, so it opens from anywhere in the
        // row.
        rlSpnSelector.setOnClickListener(view -> spnPages.performClick());
        rlBookContainer.addOnLayoutChangeListener(onLayoutChangeListener);

        reload();
    }

    /**
     * Rebuilds everything that depends on the fetched book: title, spinner labels and the three
     * action buttons. It is called after every fetch, so each step must be safe to repeat.
     */
    private void reload() {
        navigationHeaderView.lblTitle.setText(book.getRuntime().title);

        // Two content pages make one spread; an odd count drops the last page, for example 11
        // pages give 5 spreads and 5 labels.
        int pageCount = book.getContent().getPages().size() / 2;
        pageIndexes = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            pageIndexes.add(getPageIndex(i));
        }

        spnPages.initDefaultSpinner(new KRHelpQuestionsAdapter<>(this, pageIndexes), currentPageIndex);
        spnPages.setEnabled(true);
        // The listener is attached only on the first reload, so it never stacks up. The lambda
        // reads the pageIndexes field, which each reload rebuilds, for its lookups.
        if (spnPages.getOnItemSelectedListener() == null) {
            spnPages.setOnItemSelectedListener(new KRSpinner.OnItemSelectedListener<String>() {
                @Override
                public void onItemSelected(String item) {
                    // The selected label is turned back into a spread position, so label 2 scrolls
                    // to the third spread.
                    bookView.scrollToPosition(pageIndexes.indexOf(item), true);
                    txtSpnText.setText(getPageIndex(pageIndexes.indexOf(item)));
                }

                @Override
                public void onNothingSelected() {
                }
            });
        }

        // Restores the last spread seen after the adapter is replaced.
        spnPages.setSelected(currentPageIndex);

        setCartButton();
        setShareButton();
        setCopyButton();
    }

    /**
     * Owners of a book not yet purchased get a customize button that opens the editor on this
     * book. Everyone else gets copy-and-customize, which asks for confirmation, duplicates the
     * book and closes this screen once that succeeds; on failure the screen stays and shows the
     * error.
     */
    private void setCopyButton() {
        if (book.isOwner() && !book.isPurchased()) {
            rvCopy.setVisibility(View.VISIBLE);
            rvCopy.setOnClickListener(view -> {
                Intent intent = new Intent(this, KRBookEditingActivity.class);
                intent.putExtra("bookID", book.getBookID());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up_enter,R.anim.noanim);
            });
            txtCopy.setText(R.string.lbl_customize);
        } else {
            rvCopy.setVisibility(View.VISIBLE);
            txtCopy.setText(R.string.lbl_kb_copy_customize);
            rvCopy.setOnClickListener(view -> {
                ArrayList<DialogButton> listBtn = new ArrayList<>();
                // The yes button is built with false and the no button with true, the same pattern
                // the other dialogs use for the confirming and dismissing choice.
                listBtn.add(new DialogButton(getText(R.string.str_label_yes), false, view1 -> {
                    ProgressDlg.showProcess(this, "");
                    book.duplicate(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(KRBookPreviewActivity.this);
                            finish();
                        }

                        @Override
                        public void onError(KRException ex) {
                            ProgressDlg.closeprocess(KRBookPreviewActivity.this);
                            MessageDialog.showErrorAlert(KRBookPreviewActivity.this, ex);
                        }
                    });
                }));
                listBtn.add(new DialogButton(getText(R.string.str_label_no), true, null));
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
                builder.setTitle(R.string.app_name).setDescription(R.string.lbl_kb_make_a_copy).setButtonsVertical(listBtn).setCancelable(true).show();
            });
        }
    }

    /**
     * The cart button is set up only for an active book; for any other state its visibility and
     * click handler are left as they were. Owners of a purchased book see purchase again, all
     * others see purchase.
     */
    private void setCartButton() {
        if (book.getState() == KRBookState.ACTIVE) {
            rvCart.setVisibility(View.VISIBLE);
            if (book.isPurchased() && book.isOwner()) {
                rvCart.setVisibility(View.VISIBLE);
                txtCart.setText(R.string.lbl_kb_purchase_again);
            } else {
                rvCart.setVisibility(View.VISIBLE);
                txtCart.setText(R.string.lbl_kb_purchase);
            }
            rvCart.setOnClickListener(view -> {
                // Coming from the order review screen, finishing returns there instead of stacking
                // a second order flow.
                if (isOpenedFromReview) {
                    finish();
                } else {
                    purchase(book, this);
                }
            });
        }
    }

    /**
     * Offers the choice between sharing the order with the class and ordering alone only when the
     * book has a class with a member, group ordering is allowed and there is no blocked date. If
     * any of these fails, including a null book or class, it goes straight to ordering alone.
     */
    private void purchase(KRBook currentBook, Context context) {
        if (currentBook != null && currentBook.getKlass() != null) {
            if (currentBook.getKlass().getMember() != null && currentBook.canGroupOrder() && currentBook.getBlockedDate() == null) {
                ArrayList<DialogButton> btnList = new ArrayList<>();
                btnList.add(new DialogButton(getText(R.string.str_kb_share_order_share_initiative), false, view -> {
                    shareOrder(currentBook);
                }));

                btnList.add(new DialogButton(getText(R.string.str_kb_share_order_order_myself), true, view -> {
                    purchaseSelf();
                }));

                new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.str_kb_share_order_share_title)
                        .setDescription(R.string.str_kb_share_order_share_description)
                        .setButtonsVertical(btnList)
                        .setCancelable(true).show();
            } else {
                purchaseSelf();
            }
        } else {
            purchaseSelf();
        }
    }

    /**
     * Opens the shared-order screen for this book, marking whether the book is shared by the
     * class, which is the case when the user is not the owner.
     */
    private void shareOrder(KRBook currentBook) {
        ProgressDlg.showProcess(this, "");
        Intent intent = new Intent(this, KROrderTeacherShareActivity.class);
        intent.putExtra("bookID", currentBook.getId());
        intent.putExtra("isOpenedFromPreview", true);
        // Same value as the one purchaseSelf sends: true when the user does not own the book.
        intent.putExtra("isSharedByClass", !currentBook.isOwner());
        intent.putExtra("navigation_root", "order_share");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Opens the order review screen for the book held in the field, with navigation_root set to
     * purchase rather than order_share.
     */
    private void purchaseSelf() {
        ProgressDlg.showProcess(this, "");
        Intent intent = new Intent(this, KROrderReviewActivity.class);
        intent.putExtra("bookID", book.getId());
        intent.putExtra("isSharedByClass", !book.isOwner());
        intent.putExtra("isOpenedFromPreview", true);
        intent.putExtra("navigation_root", "purchase");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Only owners see the share button. A shared book offers unshare; otherwise the button takes
     * the shared-order flow when group ordering is allowed and not blocked, and plain sharing in
     * every other case.
     */
    private void setShareButton() {
        rvShare.setVisibility(book.isOwner() ? View.VISIBLE : View.GONE);
        if (book.isShared()) {
            txtShare.setText(R.string.lbl_kb_unshare);
            rvShare.setOnClickListener(view -> unShareBook(book));
        } else {
            txtShare.setText(R.string.lbl_kb_share);
            rvShare.setOnClickListener(view -> {
                if (book.canGroupOrder() && book.getBlockedDate() == null) {
                    shareOrder(book);
                } else {
                    shareBook(book);
                }
            });
        }
    }

    /**
     * After the user confirms and sharing succeeds, a post carrying the book ID and cover
     * thumbnail is sent to the book's class, but only when the class exists and allows posting. A
     * share failure shows an error and sends no post.
     */
    private void shareBook(KRBook book) {
        ArrayList<DialogButton> listBtn = new ArrayList<>();
        listBtn.add(new DialogButton(getText(R.string.str_label_ok), false, view -> {
            ProgressDlg.showProcess(this, "");
            book.share(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KRBookPreviewActivity.this);

                    if (book.getKlass() != null) {
                        if (book.getKlass().canPost()) {
                            KRPost krPost = new KRPost();
                            krPost.setKlassID(book.getKlassID());

                            KRPostKlassbook krPostKlassbook = new KRPostKlassbook();
                            krPostKlassbook.setBookID(book.getBookID());
                            krPostKlassbook.setCoverUrl(book.getCoverThumbUrl());

                            krPost.setKlassbook(krPostKlassbook);

                            // Called with two nulls, so no result of the post reaches this screen.
                            krPost.send(null, null);
                        }
                    }
                }

                @Override
                public void onError(KRException ex) {
                    ProgressDlg.closeprocess(KRBookPreviewActivity.this);
                    MessageDialog.showErrorAlert(KRBookPreviewActivity.this, ex);
                }
            });
        }));
        listBtn.add(new DialogButton(getText(R.string.cancel), true, null));
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_start_share)
                .setButtonsVertical(listBtn)
                .setCancelable(true).show();
    }

    /**
     * Asks for confirmation, then unshares. The labels are not changed here; they are refreshed
     * when a book event or a resume triggers a new fetch.
     */
    private void unShareBook(KRBook book) {
        ArrayList<DialogButton> listBtn = new ArrayList<>();
        listBtn.add(new DialogButton(getText(R.string.str_label_ok), false, view -> {
            ProgressDlg.showProcess(this, "");
            book.unshare(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(KRBookPreviewActivity.this);
                }

                @Override
                public void onError(KRException ex) {
                    ProgressDlg.closeprocess(KRBookPreviewActivity.this);
                    MessageDialog.showErrorAlert(KRBookPreviewActivity.this, ex);
                }
            });
        }));
        listBtn.add(new DialogButton(getText(R.string.cancel), true, null));
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_stop_share)
                .setButtonsVertical(listBtn)
                .setCancelable(true).show();
    }

    /**
     * Builds the spinner label for spread pos. Spread 0 is the cover and spread 1 has its own
     * label. Later spreads show their page pair: pos 2 gives 2 - 3 and pos 4 gives 6 - 7.
     */
    private String getPageIndex(int pos) {
        String result;
        if (pos == 0) {
            result = getString(R.string.lbl_kb_page_cover);
        } else if (pos == 1) {
            result = getString(R.string.lbl_kb_page_empty_1);
        } else {
            int index1 = (pos - 1) * 2;
            int index2 = index1 + 1;
            result = index1 + " - " + index2;
        }
        return result;
    }

    /**
     * Binds the book to the view using sizes measured at this layout pass, in double-page,
     * non-editing mode, then closes the progress dialog opened in onCreate.
     */
    private void initBook() {
        KRBookOptions.KRBookOptionsBuilder builder = KRBookOptions.getBuilder()
                .withIsSinglePageMode(false);

        int headerHeight = navigationHeaderView.getMeasuredHeight();
        int actionHeight = clAactions.getMeasuredHeight();
        int rootHeight = clRootContainer.getMeasuredHeight();

        builder.withActualWidth(rlBookContainer.getMeasuredWidth());
        // The book gets the root height minus the header and action bar; for example a 1080 root
        // with a 150 header and 120 actions gives 810.
        builder.withActualHeight(rootHeight - (actionHeight + headerHeight));
        builder.withContainer(rlBookContainer);
        builder.withController(gestureController);
        builder.withIsEditMode(false);

        // Removing the listener before binding keeps later layout passes, including those the
        // binding itself causes, from building the book again.
        rlBookContainer.removeOnLayoutChangeListener(onLayoutChangeListener);

        bookView.setOnPageChangeListener(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Storing the position is what lets reload restore the spinner to this spread.
                currentPageIndex = position;
                spnPages.setSelected(position);
            }
        });

        bookView.setBook(book, builder.build());
        ProgressDlg.closeprocess(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A book set on the view means initBook has already run, so returning to this screen
        // refetches to pick up changes made elsewhere. The very first resume, before any fetch, is
        // skipped.
        if (bookView != null && bookView.getBook() != null) {
            loadBook(false);
        }
    }


    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);

        // Sharing and update events refetch the book so the share and cart labels and the title
        // match the server; other events only reach the base handler.
        if (event == KREvent.klassbook_sharing_created ||
                event == KREvent.klassbook_sharing_removed ||
                event == KREvent.klassbook_updated) {
            loadBook(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the manager-wide editing element when this screen is destroyed.
        KRBookManager.getInstance().clearEditingElement();
    }

    public String getBookID() {
        return bookID;
    }
}
