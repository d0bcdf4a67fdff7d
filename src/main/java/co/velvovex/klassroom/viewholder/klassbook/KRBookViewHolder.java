/*
 * Binds one book to a row of a RecyclerView and wires every action the row offers. initWithBook
 * stores the book and the list's filter tab in fields, then fills the texts and sets the
 * visibility, icons, colours and click listeners of the cover, option, cart, view and customize
 * controls. What the row shows depends on the book's state (ACTIVE or REMOVED), its status
 * (generated or not), ownership, sharing, purchase and invoice data, and the filter tab. Clicks
 * either start another activity with a "bookID" extra, or open a confirmation dialog whose OK
 * button calls one of the book's remote operations behind a progress dialog. PDF downloads check
 * storage permissions through EasyPermissions first.
 */
package co.velvovex.klassroom.viewholder.klassbook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditingActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookPreviewActivity;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderReviewActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderTeacherShareActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.model.klassbook.KRKlassbookFilter;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookState;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookStatus;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostKlassbook;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.klassbook.KRBookView;

import com.github.florent37.shapeofview.shapes.CircleView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Row views are looked up once in the constructor, and the holder is then rebound through
 * initWithBook each time the adapter shows a new book in this row. That is why several setters
 * reset a view in every branch, for example the customize button background and the container
 * colour.
 */
public class KRBookViewHolder extends RecyclerView.ViewHolder
        implements EasyPermissions.PermissionCallbacks {
    private final TextView txtTitle;
    private final TextView txtFrom;
    private final TextView txtSharedBy;
    private final TextView txtBlank;
    private final TextView txtError;
    private final TextView txtEdited;
    private KRBookView bvCover;
    private final CircleView cvOption;
    private final CircleView cvView;
    private final CircleView cvCart;
    private final KRColorImageView civCart;
    private final KRColorImageView civView;
    private final ConstraintLayout clCart;
    private final Button btnCustomize;
    private final RelativeLayout rlCoverContainer;
    private final KRAvatarView avSharedBy;
    /**
     * The book bound by the latest initWithBook call. openPreview, openGeneratingPage and the two
     * open-or-generate helpers read this field when they run, not a captured parameter.
     */
    public KRBook book;
    View.OnLayoutChangeListener layoutChangeListener;
    private String navigationName;
    private final FrameLayout flContainer;
    /**
     * Filter tab of the list that shows this row. The helper methods compare it against purchased,
     * shared, saved and to_order to choose labels, icons, colours and menu entries.
     */
    private KRKlassbookFilter type;

    /**
     * Each field is found by id inside the inflated item layout. If the layout lacks one of these
     * ids, findViewById returns null, and the first setter that touches that view throws a
     * NullPointerException.
     */
    public KRBookViewHolder(View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtFrom = itemView.findViewById(R.id.txtFrom);
        txtSharedBy = itemView.findViewById(R.id.txtSharedBy);
        txtBlank = itemView.findViewById(R.id.txtBlank);
        txtError = itemView.findViewById(R.id.txtError);
        txtEdited = itemView.findViewById(R.id.txtEdited);
        bvCover = itemView.findViewById(R.id.bvCover);
        cvOption = itemView.findViewById(R.id.cvOption);
        cvView = itemView.findViewById(R.id.cvView);
        cvCart = itemView.findViewById(R.id.cvCart);
        civCart = itemView.findViewById(R.id.civCart);
        civView = itemView.findViewById(R.id.civView);
        clCart = itemView.findViewById(R.id.clCart);
        btnCustomize = itemView.findViewById(R.id.btnCustomize);
        rlCoverContainer = itemView.findViewById(R.id.rlCoverContainer);
        flContainer = itemView.findViewById(R.id.flContainer);
        avSharedBy = itemView.findViewById(R.id.avSharedBy);
    }

    /**
     * Sets type and book before anything else, because setError, setEdited, setSharedBy,
     * setCoverBackground and the button setters read the type field, and the click helpers read
     * the book field. The order of the setters matters too: setCoverBackground runs before
     * setCustomizeButton, so an invoice state can replace the container colour chosen for the
     * cover.
     */
    public void initWithBook(final Context context, final KRBook book, int coverTotalWidth,
                             KRKlassbookFilter type, String navigation) {
        this.type = type;
        this.book = book;
        navigationName = navigation;

        setTitle(book.getTitle());
        setEdited(book);
        setError(book);
        // For a generated book the subtitle is the page-count label formatted with the page number
        // as a string, for example 24 pages gives lbl_kb_product_pages with "24". Any other status
        // shows the draft label. Either string is non-null, so txtFrom is always visible after a
        // bind.
        setFrom(
                book.getStatus() == KRBookStatus.generated
                        ? itemView
                        .getResources()
                        .getString(
                                R.string.lbl_kb_product_pages, String.valueOf(book.getPages()))
                        : itemView.getResources().getString(R.string.lbl_klasswork_tab_draft));
        // The author line and avatar use the same test: a non-null user, a shared book and the
        // shared tab. Otherwise both are hidden.
        setSharedBy(book.getUser(), book);
        setSharedByAvatar(book.getUser(), book);
        // This sets the green purchased colour first. If the invoice is pending, failed or a
        // quote, handlePurchasedTextForButton later replaces it with light grey when
        // setCustomizeButton runs.
        setCoverBackground(book);
        setBook(book, coverTotalWidth);
        setCustomizeButton(book, context);
        setCartButton(book, context);
        setViewButton(book, context);

        // The option listener is set again on every bind, so the menu is always built for the book
        // bound last.
        setOnOptionClickListener(
                view -> {
                    displayBookOptions(book);
                });

        // These run after setCartButton and setViewButton and decide the final visibility of the
        // option, cart and view buttons. A generated book shows the option button whatever its
        // state, and the cart and view buttons only while it is active.
        cvOption.setVisibility(
                book.getStatus() == KRBookStatus.generated ? View.VISIBLE : View.GONE);
        cvCart.setVisibility(book.getState() == KRBookState.ACTIVE && book.getStatus() == KRBookStatus.generated ? View.VISIBLE : View.GONE);
        cvView.setVisibility(book.getState() == KRBookState.ACTIVE && book.getStatus() == KRBookStatus.generated ? View.VISIBLE : View.GONE);
    }

    /**
     * An error line appears only for the owner's purchased book in the purchased tab, and only
     * when the current purchase has an order. Pending and failed invoices get their own text. Any
     * other invoice status makes txtError INVISIBLE, which keeps its space in the layout. The
     * no-order and no-purchase cases use GONE. txtBlank is hidden whenever an order exists.
     */
    private void setError(KRBook book) {
        if (book.isPurchased() && book.isOwner() && type == KRKlassbookFilter.purchased) {
            KRBookPurchase purchase =
                    book.getPurchases().get(book.getPurchaseID());

            if (purchase != null && purchase.getOrder() != null) {
                txtError.setVisibility(View.VISIBLE);
                txtBlank.setVisibility(View.GONE);
                switch (purchase.getOrder().getInvoiceStatus()) {
                    case pending:
                        txtError.setText(R.string.lbl_kb_invoice_pending);
                        break;
                    case failed:
                        txtError.setText(R.string.lbl_kb_invoice_failed);
                        break;
                    default:
                        txtError.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                txtError.setVisibility(View.GONE);
            }
        } else {
            txtError.setVisibility(View.GONE);
        }
    }

    /**
     * The author name is put into the str_label_by_val format and passed through
     * TextUtil.strongify with the grey colour. txtBlank is hidden in both branches, so this method
     * always leaves it gone.
     */
    private void setSharedBy(KRUser sharedBy, KRBook book) {
        if (sharedBy != null && book.isShared() && type == KRKlassbookFilter.shared) {
            txtSharedBy.setVisibility(View.VISIBLE);
            String info =
                    itemView.getResources().getString(R.string.str_label_by_val, sharedBy.getFullname());
            txtSharedBy.setText(
                    TextUtil.strongify(info, itemView.getResources().getColor(R.color.krGrey), true));

            txtBlank.setVisibility(View.GONE);
        } else {
            txtSharedBy.setVisibility(View.GONE);
            txtBlank.setVisibility(View.GONE);
        }
    }

    private void setSharedByAvatar(KRUser sharedBy, KRBook book) {
        if (sharedBy != null && book.isShared() && type == KRKlassbookFilter.shared) {
            avSharedBy.setVisibility(View.VISIBLE);
            // The avatar receives the thumbnail URL and the short name, with the primary colour
            // resource as its colour argument.
            avSharedBy.initWithImage(
                    sharedBy.getThumbImageUrl(), sharedBy.getName(), R.color.krPrimary);

        } else {
            avSharedBy.setVisibility(View.GONE);
        }
    }

    /**
     * The view button exists only for an active, generated book. The owner in the saved or shared
     * tab gets a pencil that opens the editor. Everyone else gets an eye that opens the preview.
     * When the button is hidden, no listener is changed, because the listener setters ignore
     * nothing but null.
     */
    private void setViewButton(KRBook book, Context context) {
        if (book.getState() == KRBookState.ACTIVE && book.getStatus() == KRBookStatus.generated) {
            cvView.setVisibility(View.VISIBLE);

            if ((type == KRKlassbookFilter.saved || type == KRKlassbookFilter.shared)
                    && book.isOwner()) {
                civView.setImageResource(R.drawable.ic_edit);
                setOnViewClickListener(
                        view -> {
                            Intent intent = new Intent(context, KRBookEditingActivity.class);
                            intent.putExtra("bookID", book.getBookID());
                            // The editor is started from the passed context, but the transition is
                            // applied to itemView's context cast to Activity. The row must
                            // therefore be inflated with an Activity context, or the cast throws a
                            // ClassCastException.
                            context.startActivity(intent);
                            ((Activity) itemView.getContext())
                                    .overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                        });
            } else {
                civView.setImageResource(R.drawable.ic_eye);
                setOnViewClickListener(
                        view -> {
                            // This branch is reached only for generated books, so at click time
                            // the helper normally goes to the preview rather than the generating
                            // page.
                            openPreviewOrGeneratingPage();
                        });
            }

        } else {
            cvView.setVisibility(View.GONE);
        }
    }

    /**
     * The cart button appears only for an active, generated book and has three behaviours. The
     * owner's purchased book in the purchased tab shows a white share icon: on green it stops
     * sharing, on blue it starts sharing. Any other book shows the cart icon on blue and leads to
     * purchase, or to the generating page if the book is not generated.
     */
    private void setCartButton(KRBook book, Context context) {
        if (book.getState() == KRBookState.ACTIVE && book.getStatus() == KRBookStatus.generated) {
            cvCart.setVisibility(View.VISIBLE);
            if (book.isPurchased() && book.isOwner() && type == KRKlassbookFilter.purchased) {
                civCart.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_share));
                civCart.setImageVectorColor(ContextCompat.getColor(context, R.color.white));
                if (book.isShared()) {
                    clCart.setBackgroundColor(ContextCompat.getColor(context, R.color.krGreenNeon));
                    setOnCartClickListener(view -> unShareBook(book));
                } else {
                    clCart.setBackgroundColor(ContextCompat.getColor(context, R.color.krBlue));
                    setOnCartClickListener(
                            (view -> {
                                // The choice depends on group ordering. With canGroupOrder true
                                // and no blocked date, the tap opens the teacher order-share
                                // screen. If group ordering is not allowed, or a blocked date is
                                // set, it opens the plain share confirmation instead.
                                if (book.canGroupOrder() && book.getBlockedDate() == null)
                                    shareOrder(book, itemView.getContext());
                                else shareBook(book);
                            }));
                }
            } else {
                civCart.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_cart_2));

                clCart.setBackgroundColor(ContextCompat.getColor(context, R.color.krBlue));

                setOnCartClickListener(
                        view -> {
                            openPurchaseOrGeneratingPage();
                        });
            }
        } else {
            cvCart.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the order review screen for the book. The progress dialog is shown with an empty
     * message before the activity starts. The extras tell the screen that it was not opened from
     * the preview, that a non-owner's book counts as shared by the class, and that navigation
     * starts at "purchase".
     */
    private void purchaseSelf(KRBook book, Context context) {
        ProgressDlg.showProcess(itemView.getContext(), "");
        String orderID = null;
        // The order id is passed only when the purchase id, its purchase entry and that entry's
        // order all exist. For example, a purchase with no order yields a null orderID extra. The
        // chain of checks also keeps the final getOrder().getId() from being called on a null.
        if (book.getPurchaseID() != null
                && book.getPurchases().get(book.getPurchaseID()) != null
                && (book.getPurchases().get(book.getPurchaseID()).getOrder()) != null)
            orderID = (book.getPurchases().get(book.getPurchaseID())).getOrder().getId();

        Intent intent = new Intent(context, KROrderReviewActivity.class);
        intent.putExtra("bookID", book.getId());
        intent.putExtra("orderID", orderID);
        intent.putExtra("isOpenedFromPreview", false);
        intent.putExtra("isSharedByClass", !book.isOwner());
        intent.putExtra("navigation_root", "purchase");
        context.startActivity(intent);

        ((Activity) itemView.getContext())
                .overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Starts the teacher order-share screen with navigation root "order_share". It uses the same
     * progress dialog, extras pattern and slide transition as purchaseSelf, except that no order
     * id is sent.
     */
    private void shareOrder(KRBook book, Context context) {
        ProgressDlg.showProcess(itemView.getContext(), "");
        Intent intent = new Intent(context, KROrderTeacherShareActivity.class);
        intent.putExtra("bookID", book.getId());
        intent.putExtra("isOpenedFromPreview", false);
        intent.putExtra("isSharedByClass", !book.isOwner());
        intent.putExtra("navigation_root", "order_share");
        context.startActivity(intent);

        ((Activity) itemView.getContext())
                .overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Offers group ordering only when all of these hold: the book has a class, the user is a
     * member of it, the book can be group-ordered, it has no blocked date, and the tab is neither
     * to_order nor purchased. The dialog then lets the user start a shared order or order alone.
     * In every other case with a non-null book the review screen opens directly. A null book does
     * nothing.
     */
    private void purchase(KRBook book, Context context) {
        if (book != null && book.getKlass() != null) {
            if (book.getKlass().getMember() != null
                    && book.canGroupOrder()
                    && book.getBlockedDate() == null
                    && type != KRKlassbookFilter.to_order
                    && type != KRKlassbookFilter.purchased) {
                // Button order in this list is the top-to-bottom order of the vertical dialog
                // buttons. The lambdas run shareOrder or purchaseSelf with the context given to
                // purchase.
                ArrayList<DialogButton> orderButtons = new ArrayList<>();
                orderButtons.add(
                        new DialogButton(
                                itemView.getContext().getText(R.string.str_kb_share_order_share_initiative),
                                false,
                                view -> shareOrder(book, context)));
                orderButtons.add(
                        new DialogButton(
                                itemView.getContext().getText(R.string.str_kb_share_order_order_myself),
                                true,
                                view -> purchaseSelf(book, context)));

                CustomAlertDialog.Builder orderSelfDialog =
                        new CustomAlertDialog.Builder(itemView.getContext());
                orderSelfDialog
                        .setTitle(R.string.str_kb_share_order_share_title)
                        .setDescription(R.string.str_kb_share_order_share_description)
                        .setButtonsVertical(orderButtons)
                        .setCancelable(true)
                        .show();

            } else {
                // Example: in the purchased tab this branch is always taken, so "purchase again"
                // and the pending-invoice button skip the choice dialog.
                purchaseSelf(book, context);
            }

        } else if (book != null) {
            // A book without a class cannot offer group ordering, so it goes straight to the
            // review screen.
            purchaseSelf(book, context);
        }
    }

    /**
     * The blue background is set first on every bind, because handlePurchasedTextForButton may
     * have turned the button red for an earlier book shown in this row. For active books, the
     * label comes from the invoice (owner's purchase in the purchased tab), from the order state
     * (to_order tab) or is the preview label. Removed books get the restore label.
     */
    private void setCustomizeButton(KRBook book, Context context) {

        btnCustomize.setBackground(
                itemView.getResources().getDrawable(R.drawable.button_rounded_blue));

        if (book.getState() == KRBookState.ACTIVE) {
            if (book.isPurchased() && book.isOwner() && type == KRKlassbookFilter.purchased) {
                handlePurchasedTextForButton(book);
            } else if (type == KRKlassbookFilter.to_order) {
                // Example: in the to_order tab, a group-orderable book that has a blocked date
                // gets the order label, and its click opens the review screen directly. Without a
                // blocked date the label is the preview label.
                if (book.canGroupOrder() && book.getBlockedDate() != null) {
                    btnCustomize.setText(R.string.lbl_kb_order);
                } else {
                    btnCustomize.setText(R.string.lbl_preview);
                }
            } else if (book.isOwner()) {
                btnCustomize.setText(R.string.lbl_preview);
            } else {
                btnCustomize.setText(R.string.lbl_preview);
            }
        } else btnCustomize.setText(R.string.lbl_kb_restore);

        // The click handler tests the same conditions as the label code above, in the same order,
        // so each label leads to its matching action. The conditions are read from the book when
        // the tap happens.
        setOnCustomizeClickListener(
                view -> {
                    if (book.getState() == KRBookState.ACTIVE) {
                        if (book.isPurchased() && book.isOwner() && type == KRKlassbookFilter.purchased) {
                            handlePurchasedActionButton(book);
                        } else if (type == KRKlassbookFilter.to_order
                                && book.canGroupOrder()
                                && book.getBlockedDate() != null) {
                            purchaseSelf(book, context);
                        } else {
                            openPreviewOrGeneratingPage();
                        }
                    } else {
                        restoreBook(book);
                    }
                });
    }

    /**
     * The label follows the invoice status of the current order. Pending and quote ask the user to
     * complete payment, failed asks them to pay, and those three also turn the button red and the
     * container light grey. Any other status offers the invoice download. Without a purchase or
     * order, the label is left as it was.
     */
    private void handlePurchasedTextForButton(KRBook book) {
        KRBookPurchase purchase =
                book.getPurchases().get(book.getPurchaseID());

        if (purchase != null && purchase.getOrder() != null) {
            switch (purchase.getOrder().getInvoiceStatus()) {
                case pending:
                    btnCustomize.setText(R.string.lbl_kb_complete_payment);
                    btnCustomize.setBackground(
                            itemView.getResources().getDrawable(R.drawable.button_rounded_red));

                    flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krGreyLight));
                    break;
                case failed:
                    btnCustomize.setText(R.string.lbl_teacher_subscription_pay);
                    btnCustomize.setBackground(
                            itemView.getResources().getDrawable(R.drawable.button_rounded_red));
                    flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krGreyLight));
                    break;
                case quote:
                    btnCustomize.setText(R.string.lbl_kb_complete_payment);
                    btnCustomize.setBackground(
                            itemView.getResources().getDrawable(R.drawable.button_rounded_red));
                    flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krGreyLight));
                    break;
                default:
                    btnCustomize.setText(R.string.lbl_kb_download_invoice);
                    break;
            }
        }
    }

    /**
     * Action that matches the label set in handlePurchasedTextForButton. Pending, failed and quote
     * invoices all go through purchase, which in the purchased tab opens the review screen
     * directly. Any other status downloads the invoice PDF.
     */
    private void handlePurchasedActionButton(KRBook book) {
        KRBookPurchase purchase =
                book.getPurchases().get(book.getPurchaseID());

        if (purchase != null && purchase.getOrder() != null) {
            switch (purchase.getOrder().getInvoiceStatus()) {
                case pending:
                    purchase(book, itemView.getContext());
                    break;
                case failed:
                    purchase(book, itemView.getContext());
                    break;
                case quote:
                    purchase(book, itemView.getContext());
                    break;
                default:
                    String[] perms = {
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };

                    // With both storage permissions granted, the invoice is fetched from the
                    // current order. onSuccess hands the file to the book manager, which saves and
                    // opens it as a PDF. The progress dialog is closed in onFinally, not in
                    // onSuccess.
                    if (EasyPermissions.hasPermissions(itemView.getContext(), perms)) {
                        ProgressDlg.showProcess(itemView.getContext(), "");
                        (book.getPurchases().get(book.getPurchaseID()))
                                .getOrder()
                                .getDownloadInvoice(
                                        new KRApiHandler<KRFile>() {
                                            @Override
                                            public void onSuccess(KRFile kRFile) {
                                                KRBookManager.getInstance()
                                                        .saveAndOpenFilePdf(itemView.getContext(), kRFile);
                                            }

                                            @Override
                                            public void onFinally() {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                            }
                                        });
                    } else {
                        // Without the permissions, EasyPermissions asks for them through the
                        // hosting activity with the storage rationale text. The row's context must
                        // be a BaseActivity, or this cast throws. No download starts in this
                        // branch.
                        EasyPermissions.requestPermissions(
                                (BaseActivity) itemView.getContext(),
                                itemView.getContext().getString(R.string.str_guide_permission_storage),
                                1202,
                                perms);
                    }

                    break;
            }
        }
    }

    /**
     * Opens the preview for the bound book using a slide-up enter animation and no exit animation.
     */
    private void openPreview() {
        Intent intent = new Intent(itemView.getContext(), KRBookPreviewActivity.class);
        intent.putExtra("bookID", book.getBookID());
        (itemView.getContext()).startActivity(intent);
        ((Activity) itemView.getContext())
                .overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Opens the book creation screen for a book that is not yet generated, with no transition
     * animation in either direction.
     */
    private void openGeneratingPage() {
        Intent intent = new Intent(itemView.getContext(), KRCreateNewBookActivity.class);
        intent.putExtra("bookID", book.getBookID());
        ((Activity) itemView.getContext()).startActivity(intent);
        ((Activity) itemView.getContext())
                .overridePendingTransition(R.anim.noanim, R.anim.noanim);
    }

    /**
     * Any status other than generated counts as not ready, so the creation screen opens instead of
     * the preview.
     */
    private void openPreviewOrGeneratingPage() {
        if (book.getStatus() != KRBookStatus.generated) {
            openGeneratingPage();
        } else {
            openPreview();
        }
    }

    /**
     * Same status test as openPreviewOrGeneratingPage, but a generated book goes to the purchase
     * flow.
     */
    private void openPurchaseOrGeneratingPage() {
        if (book.getStatus() != KRBookStatus.generated) {
            openGeneratingPage();
        } else {
            purchase(book, itemView.getContext());
        }
    }

    /**
     * The first matching rule sets the colour. A removed book owned by the user is red, even if it
     * was also purchased or shared. Next comes green for the owner's purchase in the purchased
     * tab, then blue for the owner's shared book in the shared or saved tab. All other rows are
     * light grey.
     */
    private void setCoverBackground(KRBook book) {
        if (book.getState() == KRBookState.REMOVED && book.isOwner()) {
            flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krRedTransparent));
        } else if (book.isPurchased() && book.isOwner() && type == KRKlassbookFilter.purchased) {
            flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krGreenTransparent));
        } else if (book.isShared()
                && book.isOwner()
                && (type == KRKlassbookFilter.shared || type == KRKlassbookFilter.saved)) {
            flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krBlueTransperent));
        } else {
            flContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krGreyLight));
        }
    }

    private void setBook(final KRBook book, int coverTotalWidth) {
        // Every cover in the list is built with a preview page.
        KRBookOptions.KRBookOptionsBuilder builder = KRBookOptions.getBuilder().withPreviewPage(true);

        // On phones in landscape an already built cover of the same book is kept as is
        if (bvCover.getBook() == book
                && ScreenConfig.isPhone(itemView.getContext())
                && itemView.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // The test uses reference equality, so only the identical book object skips a rebuild.
            // An equal book loaded again as a new object is rebuilt.
            return;
        }

        // getDimension returns the dimension in pixels as a float, which is rounded to the nearest
        // whole pixel. For example, 120.6 becomes 121.
        builder.withActualWidth(
                Math.round(itemView.getContext().getResources().getDimension(R.dimen.preview_book_width)));

        builder.withContainer(rlCoverContainer);

        // The cover view receives the book together with the options that name rlCoverContainer as
        // its container.
        bvCover.setBook(book, builder.build());

        String identifier = "_book_" + book.getKlassID() + type;
        Log.d("KLASSBOOK", "Book build finished - ");
    }

    /**
     * A null title falls back to the literal "Klassbook". Otherwise the trimmed title is parsed as
     * HTML, so markup in the title is rendered rather than shown. Block separators such as div
     * become a single line break.
     */
    public void setTitle(String title) {
        txtTitle.setText(
                HtmlCompat.fromHtml(
                        (title != null ? title.trim() : "Klassbook"),
                        HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV));
    }

    /**
     * The date line is always made visible. For active books it shows one of three things: the
     * purchase date for a purchase in the purchased tab, the creation date if the book was never
     * updated, or the last update date. Removed books show the deletion date, falling back to the
     * update date.
     */
    public void setEdited(KRBook book) {
        txtEdited.setVisibility(View.VISIBLE);
        if (book.getState() == KRBookState.ACTIVE) {
            if (book.isPurchased()
                    && type == KRKlassbookFilter.purchased
                    && book.getPurchases().get(book.getPurchaseID()) != null) {
                // handlePurchaseDate also needs the purchase's order. Without one it leaves the
                // text unchanged.
                handlePurchaseDate(book);
            } else if (book.getUpdatedAt() == null) {
                txtEdited.setText(
                        itemView
                                .getResources()
                                .getString(
                                        R.string.created_date,
                                        DateUtil.convertDateToPrettyStringWithTime(book.getCreatedAt())));
            } else {
                txtEdited.setText(
                        itemView
                                .getResources()
                                .getString(
                                        R.string.updated_date,
                                        DateUtil.convertDateToPrettyStringWithTime(book.getUpdatedAt())));
            }
        } else {
            // If both deletedAt and updatedAt are null, no text is set, and the view keeps
            // whatever it showed before while staying visible.
            if (book.getDeletedAt() != null)
                txtEdited.setText(
                        itemView
                                .getResources()
                                .getString(
                                        R.string.deleted_at,
                                        DateUtil.convertDateToPrettyStringWithTime(book.getDeletedAt())));
            else if (book.getUpdatedAt() != null)
                txtEdited.setText(
                        itemView
                                .getResources()
                                .getString(
                                        R.string.deleted_at,
                                        DateUtil.convertDateToPrettyStringWithTime(book.getUpdatedAt())));
        }
    }

    /**
     * The date shown is the order date, formatted with time. A pending invoice shows the purchase
     * as started, a failed invoice shows it as failed, and any other status shows it as purchased.
     */
    private void handlePurchaseDate(KRBook book) {
        KRBookPurchase currentPurchase =
                book.getPurchases().get(book.getPurchaseID());
        if (currentPurchase != null && currentPurchase.getOrder() != null) {
            String purchaseDate =
                    DateUtil.convertDateToPrettyStringWithTime(
                            (book.getPurchases().get(book.getPurchaseID()))
                                    .getOrder()
                                    .getOrderDate());

            switch (currentPurchase.getOrder().getInvoiceStatus()) {
                case pending:
                    txtEdited.setText(
                            itemView.getResources().getString(R.string.lbl_kb_purchase_started, purchaseDate));
                    break;
                case failed:
                    txtEdited.setText(
                            itemView.getResources().getString(R.string.lbl_kb_purchase_failed, purchaseDate));
                    break;
                default:
                    txtEdited.setText(
                            itemView.getResources().getString(R.string.lbl_kb_purchased, purchaseDate));
                    break;
            }
        }
    }

    /**
     * A null subtitle hides the view instead of showing empty text.
     */
    public void setFrom(String from) {
        if (from != null) {
            txtFrom.setVisibility(View.VISIBLE);
            txtFrom.setText(from);
        } else {
            txtFrom.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener is ignored. Passing null therefore keeps the previous listener instead of
     * clearing it. The three setters below follow the same rule.
     */
    public void setOnCustomizeClickListener(View.OnClickListener l) {
        if (l != null) {
            btnCustomize.setOnClickListener(l);
        }
    }

    public void setOnViewClickListener(View.OnClickListener l) {
        if (l != null) {
            cvView.setOnClickListener(l);
        }
    }

    public void setOnOptionClickListener(final View.OnClickListener l) {
        if (l != null) {
            cvOption.setOnClickListener(l);
        }
    }

    public void setOnCartClickListener(final View.OnClickListener l) {
        if (l != null) {
            cvCart.setOnClickListener(l);
        }
    }

    /**
     * Builds the option menu each time it is opened, from the book's current state. The dialog
     * maps the tapped position back into the same options list, so the list order is the menu
     * order. An active book gets entries for copying, downloading, purchasing again, sharing or
     * unsharing, and deleting, depending on role and tab. A removed book that the user owns gets
     * restore and permanent remove.
     */
    private void displayBookOptions(KRBook book) {
        final ArrayList<DialogOptionsItem> options = new ArrayList<>();

        if (book.getState() == KRBookState.ACTIVE) {
            // The owner's purchased book in the purchased tab can be copied, downloaded and bought
            // again. Purchasing again goes through purchase, which in this tab opens the review
            // screen directly.
            if (book.isPurchased() && book.isOwner() && type == KRKlassbookFilter.purchased) {
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_copy_customize),
                                0,
                                0,
                                () -> copyBook(book, itemView.getContext())));
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_download_my_book),
                                0,
                                0,
                                () -> downloadPreview(book)));

                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_purchase_again),
                                0,
                                0,
                                () -> purchase(book, itemView.getContext())));
            } else if (book.isShared() && !book.isOwner() && type == KRKlassbookFilter.shared) {
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_copy_customize),
                                0,
                                0,
                                () -> copyBook(book, itemView.getContext())));
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_download_pdf),
                                0,
                                0,
                                () -> downloadPreview(book)));
            } else {
                if (book.getBlockedDate() != null
                        && (type == KRKlassbookFilter.to_order && book.canGroupOrder())) {
                    options.add(
                            new DialogOptionsItem(
                                    itemView.getContext().getString(R.string.lbl_kb_download_pdf),
                                    0,
                                    0,
                                    () -> downloadPreview(book)));
                } else
                    options.add(
                            new DialogOptionsItem(
                                    itemView.getContext().getString(R.string.lbl_kb_download_pdf),
                                    0,
                                    0,
                                    () -> downloadPreview(book)));
            }

            // Only the owner can share or unshare. The two conditions exclude each other, so at
            // most one of these entries is added.
            if (book.isShared() && book.isOwner()) {
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_unshare),
                                0,
                                0,
                                () -> {
                                    unShareBook(book);
                                }));
            }

            if (!book.isShared() && book.isOwner()) {
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.lbl_kb_share_class),
                                0,
                                0,
                                () -> {
                                    // The same rule as the blue cart button: a group-orderable
                                    // book without a blocked date opens the order-share screen,
                                    // and otherwise the plain share confirmation appears.
                                    if (book.canGroupOrder() && book.getBlockedDate() == null)
                                        shareOrder(book, itemView.getContext());
                                    else shareBook(book);
                                }));
            }

            // Delete is offered to the owner of an unpurchased book, except in the to_order tab
            // for a group-orderable book that has a blocked date. Example: tab to_order,
            // canGroupOrder true, blocked date set: all three alternatives are false, so there is
            // no delete entry.
            if (book.isOwner()
                    && !book.isPurchased()
                    && (type != KRKlassbookFilter.to_order
                    || !book.canGroupOrder()
                    || book.getBlockedDate() == null)) {
                options.add(
                        new DialogOptionsItem(
                                itemView.getContext().getString(R.string.str_label_delete),
                                0,
                                0,
                                () -> {
                                    ArrayList<DialogButton> deleteButtons = new ArrayList<>();
                                    deleteButtons.add(
                                            new DialogButton(
                                                    itemView.getContext().getText(R.string.str_btn_ok),
                                                    false,
                                                    view -> {
                                                        // The delete request runs only after OK in the
                                                        // confirmation dialog. The progress dialog is closed
                                                        // in both callbacks, and a failure is shown as an
                                                        // error alert.
                                                        ProgressDlg.showProcess(itemView.getContext(), "");
                                                        book.remove(
                                                                new KRApiHandler() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                        ProgressDlg.closeprocess(itemView.getContext());
                                                                    }

                                                                    @Override
                                                                    public void onError(KRException error) {
                                                                        ProgressDlg.closeprocess(itemView.getContext());

                                                                        MessageDialog.showErrorAlert(itemView.getContext(), error);
                                                                    }
                                                                });
                                                    }));
                                    deleteButtons.add(
                                            new DialogButton(itemView.getContext().getText(R.string.cancel), true, null));

                                    CustomAlertDialog.Builder deleteDialog =
                                            new CustomAlertDialog.Builder(itemView.getContext());
                                    deleteDialog
                                            .setTitle(R.string.app_name)
                                            .setDescription(R.string.lbl_kb_delete_klassbook)
                                            .setButtonsVertical(deleteButtons)
                                            .setCancelable(true)
                                            .show();
                                }));
            }
        }

        // This block is separate from the active block, so a removed book that someone else owns
        // gets an empty menu with only the title.
        if (book.getState() == KRBookState.REMOVED && book.isOwner()) {
            options.add(
                    new DialogOptionsItem(
                            itemView.getContext().getString(R.string.lbl_kb_restore),
                            0,
                            0,
                            () -> {
                                restoreBook(book);
                            }));
            options.add(
                    new DialogOptionsItem(
                            itemView.getContext().getString(R.string.lbl_kb_remove),
                            0,
                            0,
                            () -> {
                                ArrayList<DialogButton> removeButtons = new ArrayList<>();
                                removeButtons.add(
                                        new DialogButton(
                                                itemView.getContext().getText(R.string.str_btn_ok),
                                                false,
                                                view -> {
                                                    ProgressDlg.showProcess(itemView.getContext(), "");

                                                    // Permanent removal uses its own confirmation text
                                                    // and calls eliminate rather than remove. Its
                                                    // callbacks match the delete path.
                                                    book.eliminate(
                                                            new KRApiHandler() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    ProgressDlg.closeprocess(itemView.getContext());
                                                                }

                                                                @Override
                                                                public void onError(KRException error) {
                                                                    ProgressDlg.closeprocess(itemView.getContext());
                                                                    MessageDialog.showErrorAlert(itemView.getContext(), error);
                                                                }
                                                            });
                                                }));
                                removeButtons.add(
                                        new DialogButton(itemView.getContext().getText(R.string.cancel), true, null));

                                CustomAlertDialog.Builder removeDialog =
                                        new CustomAlertDialog.Builder(itemView.getContext());
                                removeDialog
                                        .setTitle(R.string.app_name)
                                        .setDescription(R.string.lbl_kb_remove_klassbook)
                                        .setButtonsVertical(removeButtons)
                                        .setCancelable(true)
                                        .show();
                            }));
        }

        // The menu is a plain AlertDialog list fed by the options adapter. The book title is the
        // dialog title.
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setTitle(book.getTitle());
        DialogOptionsAdaper dialogOptionsAdapter =
                new DialogOptionsAdaper(itemView.getContext(), options);
        builder.setAdapter(
                dialogOptionsAdapter,
                (dialog, which) -> {
                    // which is the position of the tapped row in the adapter built from options,
                    // so it indexes the same list.
                    DialogOptionsItem item = options.get(which);
                    // Items may carry no action. A tap on such an item only dismisses the dialog.
                    if (item.clickListener != null) {
                        item.clickListener.onClick();
                    }
                });

        builder.show();

        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

    }

    /**
     * Asks for confirmation, then shares the book. Cancel carries a null action, so it only closes
     * the dialog.
     */
    private void shareBook(KRBook book) {
        ArrayList<DialogButton> shareBookButtons = new ArrayList<>();
        shareBookButtons.add(
                new DialogButton(
                        itemView.getContext().getText(R.string.str_btn_ok),
                        false,
                        view -> {
                            ProgressDlg.showProcess(itemView.getContext(), "");
                            book.share(
                                    new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            ProgressDlg.closeprocess(itemView.getContext());

                                            // Announce the shared book with a post in its class
                                            if (book.getKlass() != null && book.getKlass().canPost()) {
                                                // The post is addressed to the book's class and
                                                // carries a book attachment with the book id and the
                                                // cover thumbnail URL.
                                                KRPost post = new KRPost();
                                                post.setKlassID(book.getKlassID());

                                                KRPostKlassbook krPostKlassbook = new KRPostKlassbook();
                                                krPostKlassbook.setBookID(book.getBookID());
                                                krPostKlassbook.setCoverUrl(book.getCoverThumbUrl());
                                                post.setKlassbook(krPostKlassbook);

                                                // Both arguments are null, so nothing here is told
                                                // whether the post was sent.
                                                post.send(null, null);
                                            }
                                        }

                                        @Override
                                        public void onError(KRException error) {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                            MessageDialog.showErrorAlert(itemView.getContext(), error);
                                        }
                                    });
                        }));
        shareBookButtons.add(
                new DialogButton(itemView.getContext().getText(R.string.cancel), true, null));

        CustomAlertDialog.Builder shareDialog = new CustomAlertDialog.Builder(itemView.getContext());
        shareDialog
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_start_share)
                .setButtonsVertical(shareBookButtons)
                .setCancelable(true)
                .show();
    }

    /**
     * Asks for confirmation, then stops sharing. On failure the progress dialog is closed and the
     * error is shown in an alert.
     */
    private void unShareBook(KRBook book) {
        ArrayList<DialogButton> unShareBookButtons = new ArrayList<>();
        unShareBookButtons.add(
                new DialogButton(
                        itemView.getContext().getText(R.string.str_btn_ok),
                        false,
                        view -> {
                            ProgressDlg.showProcess(itemView.getContext(), "");
                            book.unshare(
                                    new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                        }

                                        @Override
                                        public void onError(KRException error) {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                            MessageDialog.showErrorAlert(itemView.getContext(), error);
                                        }
                                    });
                        }));
        unShareBookButtons.add(
                new DialogButton(itemView.getContext().getText(R.string.cancel), true, null));

        CustomAlertDialog.Builder unShareDialog =
                new CustomAlertDialog.Builder(itemView.getContext());
        unShareDialog
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_stop_share)
                .setButtonsVertical(unShareBookButtons)
                .setCancelable(true)
                .show();
    }

    /**
     * Confirms, then restores a removed book. This is reached from the restore label on the
     * customize button and from the option menu.
     */
    private void restoreBook(KRBook book) {

        ArrayList<DialogButton> restoreButtons = new ArrayList<>();
        restoreButtons.add(
                new DialogButton(
                        itemView.getContext().getText(R.string.str_btn_ok),
                        false,
                        view -> {
                            ProgressDlg.showProcess(itemView.getContext(), "");
                            book.restore(
                                    new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                        }

                                        @Override
                                        public void onError(KRException error) {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                            MessageDialog.showErrorAlert(itemView.getContext(), error);
                                        }
                                    });
                        }));
        restoreButtons.add(
                new DialogButton(itemView.getContext().getText(R.string.cancel), true, null));

        CustomAlertDialog.Builder restoreDialog = new CustomAlertDialog.Builder(itemView.getContext());
        restoreDialog
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_restore_klassbook)
                .setButtonsVertical(restoreButtons)
                .setCancelable(true)
                .show();
    }

    /**
     * Uses the context passed in rather than itemView's context for the dialog, progress and
     * alerts, and labels the buttons yes and no. Yes asks the server to duplicate the book.
     */
    private void copyBook(final KRBook book, final Context context) {
        ArrayList<DialogButton> copyBookButtons = new ArrayList<>();
        copyBookButtons.add(
                new DialogButton(
                        context.getText(R.string.str_label_yes),
                        false,
                        view -> {
                            ProgressDlg.showProcess(context, "");
                            book.duplicate(
                                    new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            ProgressDlg.closeprocess(context);
                                        }

                                        @Override
                                        public void onError(KRException error) {
                                            ProgressDlg.closeprocess(context);

                                            MessageDialog.showErrorAlert(context, error);
                                        }
                                    });
                        }));
        copyBookButtons.add(new DialogButton(context.getText(R.string.str_label_no), true, null));

        CustomAlertDialog.Builder copyDialog = new CustomAlertDialog.Builder(context);
        copyDialog
                .setTitle(R.string.app_name)
                .setDescription(R.string.lbl_kb_make_a_copy)
                .setButtonsVertical(copyBookButtons)
                .setCancelable(true)
                .show();
    }

    /**
     * Downloads the book preview as a PDF when both storage permissions are held, showing a
     * "downloading preview" progress message. The file is saved and opened in onSuccess, and the
     * progress dialog is closed in onFinally. Without the permissions, they are requested through
     * the hosting BaseActivity with the storage rationale, and nothing is downloaded.
     */
    public void downloadPreview(final KRBook book) {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (EasyPermissions.hasPermissions(itemView.getContext(), perms)) {
            ProgressDlg.showProcess(
                    itemView.getContext(), itemView.getContext().getString(R.string.progress_downloading_preview));
            // The preview is requested by the book's bookID through the shared book manager
            // instance.
            KRBookManager.getInstance()
                    .downloadBookPreview(
                            book.getBookID(),
                            new KRApiHandler<KRFile>() {
                                @Override
                                public void onSuccess(KRFile kRFile) {
                                    KRBookManager.getInstance().saveAndOpenFilePdf(itemView.getContext(), kRFile);
                                }

                                @Override
                                public void onFinally() {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                }
                            });
        } else {
            EasyPermissions.requestPermissions(
                    (BaseActivity) itemView.getContext(),
                    itemView.getContext().getString(R.string.str_guide_permission_storage),
                    1202,
                    perms);
        }
    }

    @Override
    public void onPermissionsGranted(
            int requestCode, @androidx.annotation.NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(
            int requestCode, @androidx.annotation.NonNull List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @androidx.annotation.NonNull String[] permissions,
            @androidx.annotation.NonNull int[] grantResults) {
    }
}
