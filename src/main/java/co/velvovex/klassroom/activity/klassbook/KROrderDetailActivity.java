/*
 * Shows the details of one klassbook purchase: its status, price breakdown, delivery address and a
 * preview of the book. Control runs from onCreate to initUI, which binds the views, then to
 * initVariable and _initAfter, which find the book and call updateUI. updateUI builds the address
 * from the order, then initDeliveryAddress and updateValues read the shared fields book, purchase
 * and deliveryAddress. The buttons download the preview PDF or the invoice PDF, or open the review
 * screen with the same book and purchase IDs. The preview is drawn in portrait or on tablets, and
 * is redrawn on a configuration change once the book is known.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductModel;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookPurchase;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KROrder;
import co.velvovex.klassroom.sdk.klassroom.model.KROrderItem;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KRDeliveryAddressView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import java.text.DecimalFormat;
import java.util.HashMap;

public class KROrderDetailActivity extends BaseActivity {


    private KRBookView bvPreview;
    private KRTextView txtBookTitle;
    private KRTextView txtOrderRef;
    private KRTextView txtStatus;
    private KRTextView txtTotalPrice;
    private KRMultipleTextView mtvTitle;
    private KRMultipleTextView mtvDigital;
    private KRMultipleTextView mtvAddPages;
    private KRMultipleTextView mtvShipping;
    private KRMultipleTextView mtvTotal;
    private KRMultipleTextView mtvSubTotal;


    private KRDeliveryAddressView davAddress;
    private Button btnDownload;
    private Button btnProceed;
    private Button btnGetInvoice;
    private RelativeLayout rlPreviewContainer;
    /**
     * Built in updateUI only when a purchase is found; while it is null, initDeliveryAddress hides
     * the address view.
     */
    private KRDeliveryAddress deliveryAddress;
    /**
     * Stays null until updateUI looks it up; updateValues treats null as "no order data" and hides
     * the price rows.
     */
    KRBookPurchase purchase = null;
    /**
     * Read from the launching intent and passed on unchanged to the review screen.
     */
    private String purchaseID;
    private KRBook book;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_order_detail);

        // Views must be bound first, because initVariable can reach updateUI synchronously when a
        // user is signed in and the book is cached.
        initUI();
        initVariable();
    }

    public void initVariable() {
        // With no signed-in user the client connects first, and the screen is filled only from the
        // success callback, so it stays empty until the connection succeeds.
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


    private void _initAfter() {
        Intent intentData = getIntent();
        String bookID;
        // Without an intent nothing is loaded, and the views keep their layout defaults.
        if (intentData != null) {
            bookID = intentData.getStringExtra("bookID");
            purchaseID = intentData.getStringExtra("purchaseID");
            // The cached book is used when present; otherwise every book is reloaded and the
            // lookup is repeated in the callback, and the screen closes if it is still missing.
            book = KRBookManager.getInstance().getBookById(bookID);
            if (book == null) {
                KRBookManager.getInstance().loadBooks(true, new KRApiDoubleHandler<HashMap<String, KRBook>, Boolean>() {
                    @Override
                    public void onSuccess(HashMap<String, KRBook> resultA, Boolean resultB) {
                        book = KRBookManager.getInstance().getBookById(bookID);
                        if (book == null) {
                            finish();
                            return;
                        }
                        updateUI();

                    }

                    @Override
                    public void onError(KRException error) {
                        // A failed reload shows the error but leaves the screen open with nothing
                        // filled in.
                        ProgressDlg.closeprocess(KROrderDetailActivity.this);
                        MessageDialog.showErrorAlert(KROrderDetailActivity.this, error);
                    }
                });

            } else
                updateUI();

        }

    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        bvPreview = findViewById(R.id.bvPreview);
        rlPreviewContainer = findViewById(R.id.rlPreviewContainer);
        mtvTitle = findViewById(R.id.mtvTitle);
        mtvDigital = findViewById(R.id.mtvDigital);
        mtvAddPages = findViewById(R.id.mtvAddPages);
        mtvShipping = findViewById(R.id.mtvShipping);
        mtvTotal = findViewById(R.id.mtvTotal);
        mtvSubTotal = findViewById(R.id.mtvSubTotal);
        davAddress = findViewById(R.id.davAddress);
        txtStatus = findViewById(R.id.txtStatus);
        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        txtBookTitle = findViewById(R.id.txtBookTitle);
        txtOrderRef = findViewById(R.id.txtOrderRef);
        btnDownload = findViewById(R.id.btnDownload);
        btnProceed = findViewById(R.id.btnProceed);
        btnGetInvoice = findViewById(R.id.btnGetInvoice);
    }

    public void updateUI() {

        navigationHeaderView.lblTitle.setText(book.getTitle());
        navigationHeaderView.setSubTitle(getString(R.string.lbl_kb_order_ref, "SF45SF4SG23SD"));

        // Back pops this screen through the navigation controller under navigationName instead of
        // simply finishing it.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KROrderDetailActivity.this);

            }

        });
        // The purchases map is keyed by purchase ID; when no entry matches, purchase stays null
        // and only the header and preview are set up.
        purchase = book.getPurchases().get(purchaseID);
        if (purchase != null) {
            KROrder order = purchase.getOrder();
            // The address is rebuilt from the order's shipping fields, and the single shipping
            // name fills both first and last name.
            deliveryAddress = new KRDeliveryAddress();
            deliveryAddress.setUserId(order.getUserID());
            deliveryAddress.setCity(order.getShippingCity());
            deliveryAddress.setCountyCode(order.getShippingCountryID());
            deliveryAddress.setPostalCode(order.getShippingZip());
            deliveryAddress.setStreetAddress(order.getShippingStreet());
            deliveryAddress.setFirstName(order.getShippingName());
            deliveryAddress.setLastName(order.getShippingName());

        }

        // The address view is initialised before updateValues, which may then hide it again for
        // digital products.
        initDeliveryAddress();
        updateValues();


        // The progress dialog opened here is closed in onFinally, so it goes away whether the
        // download succeeds or fails.
        btnDownload.setOnClickListener(view -> {
            ProgressDlg.showProcess(this, getString(R.string.progress_downloading_preview));
            KRBookManager.getInstance().downloadBookPreview(book.getBookID(), new KRApiHandler<KRFile>() {
                @Override
                public void onSuccess(KRFile resultA) {
                    KRBookManager.getInstance().saveAndOpenFilePdf(KROrderDetailActivity.this, resultA);
                }

                @Override
                public void onFinally() {
                    ProgressDlg.closeprocess(KROrderDetailActivity.this);
                }
            });
        });
        btnGetInvoice.setOnClickListener(view -> {
            // The invoice comes from the purchase stored under the book's getPurchaseID key; its
            // PDF is saved and opened on success.
            KRBookPurchase bookPurchase = book.getPurchases().get(book.getPurchaseID());
          bookPurchase.getOrder().getDownloadInvoice(new KRApiHandler<KRFile>() {
              @Override
              public void onSuccess(KRFile resultA) {
                  KRBookManager.getInstance().saveAndOpenFilePdf(KROrderDetailActivity.this, resultA);
              }
          });
        });
        btnProceed.setOnClickListener(view -> {
            Intent intent = new Intent(this, KROrderReviewActivity.class);
            intent.putExtra("bookID",book.getId());
            intent.putExtra("purchaseID", purchaseID);
            intent.putExtra("isOpenedFromPreview",false);
            // A book the user does not own is flagged as shared by a class, the inverse of
            // isOwner.
            intent.putExtra("isSharedByClass",!book.isOwner());

            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);

        });

        // On a phone in landscape no preview is drawn here; onConfigurationChanged may draw it
        // later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                || ScreenConfig.isTablet(this)) {
            initBookPreview();
        }
    }
    private void updateValues() {
        // With no purchase the status, title and subtotal rows keep their layout defaults and only
        // these rows are hidden.
        if (purchase == null){
            mtvShipping.setVisibility(View.GONE);
            mtvDigital.setVisibility(View.GONE);
            mtvAddPages.setVisibility(View.GONE);
            davAddress.setVisibility(View.GONE);
            mtvTotal.setVisibility(View.GONE);

            return;
        }
        KROrder order = purchase.getOrder();
        // Only the first order item feeds the per-item rows; any further items are ignored.
        KROrderItem item = order.getItems().get(0);
        txtStatus.setText(purchase.getState().toString().toUpperCase());
        txtBookTitle.setText(book.getTitle());
        txtOrderRef.setText(getString(R.string.lbl_kb_order_ref, purchase.getOrder().getOrderID()));

        // The product is chosen by the purchase's cover and paper type; if none matches, no price
        // text is written at all.
        KRKlassbookProductModel klassbookProduct = DummyDataUtil.getKlassbookProductByType(KRKlassbookProductType.getType(purchase.getCoverType(), purchase.getPaperType()));

        if (klassbookProduct != null) {
            // Amounts get the product's currency symbol as a suffix and at most two decimals, so
            // 12.5 shows as 12.5 followed by the symbol.
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setPositiveSuffix(klassbookProduct.getSymbol());
            decimalFormat.setMaximumFractionDigits(2);
            // Extra pages beyond the product minimum, for example 30 pages with a minimum of 24
            // gives 6.
            int additionalPage = book.getPages() - klassbookProduct.getMinPages();

            mtvTitle.setTitleSubTitleAndRightText(item.getQuantity() + "x " + item.getProductName(), null, decimalFormat.format(item.getUnitPrice()));

            mtvSubTotal.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_sub_title),null, decimalFormat.format(item.getTotalPrice()));
            mtvDigital.setTitleSubTitleAndRightText("1x " + getString(R.string.lbl_kb_digital_version), null, getString(R.string.str_free).toUpperCase());
            mtvAddPages.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_additional_pages, additionalPage),
                    getString(R.string.lbl_kb_price_per_page, decimalFormat.format(klassbookProduct.getPricePerPage())),
                    decimalFormat.format(klassbookProduct.getPricePerPage() * additionalPage));

            mtvShipping.setTitleSubTitleAndRightText(getString(R.string.lbl_kb_standart_shipping), null,
                    decimalFormat.format(item.getUnitShipping()));
            // Digital products have no shipping, extra pages or address, so the total is the
            // order's plain total amount.
            if(klassbookProduct.getType() == KRKlassbookProductType.DIGITAL){
                mtvShipping.setVisibility(View.GONE);
                mtvDigital.setVisibility(View.GONE);
                mtvAddPages.setVisibility(View.GONE);
                davAddress.setVisibility(View.GONE);
                double totalPrice= order.getTotalAmount();
                mtvTotal.setTitleSubTitleAndRightText(getString(R.string.str_invoiced_amount),getString(R.string.str_paid_on,DateUtil.convertDateToShortPrettyString(order.getDate())),
                        decimalFormat.format(totalPrice));
                txtTotalPrice.setText(decimalFormat.format(totalPrice));

            }else {
                mtvShipping.setVisibility(View.VISIBLE);
                mtvDigital.setVisibility(View.VISIBLE);
                // The extra-pages row appears whenever additionalPage is not zero.
                mtvAddPages.setVisibility(additionalPage != 0 ? View.VISIBLE : View.GONE);
                // The tax-inclusive order total plus the extra-page cost: a total of 40 with 0.25
                // per page and 6 extra pages gives 41.5.
                double totalPrice = order.getTotalAmountTTC() + (klassbookProduct.getPricePerPage() * additionalPage);
                mtvTotal.setTitleSubTitleAndRightText(getString(R.string.str_invoiced_amount),getString(R.string.str_paid_on,DateUtil.convertDateToShortPrettyString(order.getDate())) , decimalFormat.format(totalPrice));
                txtTotalPrice.setText(decimalFormat.format(totalPrice));
            }
        }
    }


    private void initDeliveryAddress() {

        if (deliveryAddress != null) {
            davAddress.initReadOnlyAddress(deliveryAddress);
        }else
            davAddress.setVisibility(View.GONE);

    }



    /**
     * The preview width is a fraction of the window width: 0.4 on phones, 0.2 on tablets in
     * landscape and 0.3 on tablets in portrait, so a 1080-pixel phone window gives 432.
     */
    private void initBookPreview() {
        KRBookOptions.KRBookOptionsBuilder optionsBuilder = KRBookOptions.getBuilder();
        optionsBuilder.withPreviewPage(true);
        int[] windowSize = ScreenConfig.getWindowSize(this);
        double width = windowSize[0];
        double ratio = 0.4;
        if (ScreenConfig.isPhone(this)) {
            ratio = 0.4;

        } else if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            ratio = 0.2;

        } else {
            ratio = 0.3;
        }
        width = width * ratio;
        optionsBuilder.withActualWidth((int) Math.round(width));
        optionsBuilder.withContainer(rlPreviewContainer);

        // The preview is laid out inside rlPreviewContainer at the computed width, with preview
        // pages enabled.
        bvPreview.setBook(book, optionsBuilder.build());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The book can still be loading when the configuration changes; once it is set, the
        // preview is redrawn whatever the new orientation.
        if (book != null) {
            initBookPreview();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
