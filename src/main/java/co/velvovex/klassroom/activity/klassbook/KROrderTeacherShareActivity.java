/*
 * Builds the screen where a teacher sets up a shared order of a book for parents by choosing a
 * format, a sale price, payment methods and a receive date, then hands them to the post-creation
 * screen. Start-up runs as a chain: onCreate binds views, initVariable makes sure a user is
 * connected, _initAfter reads the intent and finds or loads the book, and __initAfter fetches
 * pricing for the user's country. Only after all that does updateUI wire the listeners and fill
 * the form. The book, pricing, chosen product and dueDate fields are read by the price note, the
 * validity check and the Next button, so updateUI must not run before book and pricing are set.
 * The progress dialog opened in _initAfter is closed by updateUI or by either onError handler.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.klassbook.KRBookFormatAdapter;
import co.velvovex.klassroom.item_decorator.KRSpaceItemDecorator;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.MathUtils;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.date_picker.KRFloatLabeledDatePicker;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.switches.KRLabeledCheckBoxView;
import co.velvovex.klassroom.views.text_view.KRIconTextView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class KROrderTeacherShareActivity extends BaseActivity {

    private KRBookView bvPreview;
    private RelativeLayout rlPreviewContainer;
    private LinearLayout llContainerPrice, llContainerFormat;
    private RecyclerView rvBookFormats;
    private KRTitleTextView txtSavedStatus;
    private KRFloatLabeledEditText fledtPrice, fledtPayment;
    private KRIconTextView itvPriceNote, itvReceiveDateNote;
    private KRLabeledCheckBoxView checkBoxCheck, checkBoxCash;
    private KRFloatLabeledDatePicker dpReceiveDay;
    private Button btnNext;

    /**
     * Starts as the MINI product and is replaced whenever the format list reports a selection; it
     * supplies the productType extra and the teacher's cost used in the price note.
     */
    private KRKlassbookProduct productModel = DummyDataUtil.getKlassbookProductById(KRKlassbookProductType.MINI.getProductKey());
    private KRBookFormatAdapter adapter;
    private int copies = 1;

    private KRBook book;
    private String bookID;
    private boolean isSharedByClass;
    private boolean isOpenedFromPreview = false;
    private KRPricing pricing;
    private double userBalance = 0;
    /**
     * The receive date picked by the teacher; updateUI sets it to the earliest allowed date and
     * the picker listener changes it afterwards.
     */
    private Date dueDate = null;

    private ArrayList<KRKlassbookProduct> products = new ArrayList<>();
    /**
     * Prices of the selected format: first computed for one copy in initRecyclerView, then
     * replaced by the adapter's selection callback.
     */
    private KRKlassbookProduct.ProductPrices prices = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_klassbook_order_teacher_share);
        initUI();
        initVariable();
    }

    public void initVariable() {

        // With no current user, the rest of set-up waits until connect reports success.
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

        Intent intent = this.getIntent();

        // The dialog stays open across the asynchronous book and pricing loads.
        ProgressDlg.showProcess(this, "");

        userBalance = KRClient.getInstance().getUser().getBalance();

        if (intent != null) {

            this.bookID = intent.getStringExtra("bookID");
            this.isOpenedFromPreview = intent.getBooleanExtra("isOpenedFromPreview", false);
            this.isSharedByClass = (intent.getBooleanExtra("isSharedByClass", false));
            // A book already held by the manager skips the network load; otherwise loadBook
            // fetches it and re-reads it from the manager before continuing.
            this.book = KRBookManager.getInstance().getBookById(this.bookID);
            if (this.book == null) {
                loadBook();
            } else {
                __initAfter();
            }
        }
    }

    private void __initAfter() {

        String country = KRClient.getInstance().getUser().getCountry();
        // Pricing depends on the user's country and is needed by the price note and the format
        // adapter, so the UI is built only after it arrives.
        this.book.getPricing(country, new KRApiHandler<KRPricing>() {
            @Override
            public void onSuccess(KRPricing result) {
                pricing = result;
                updateUI();
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KROrderTeacherShareActivity.this);
                MessageDialog.showErrorAlert(KROrderTeacherShareActivity.this, e);
            }
        });

    }


    private void loadBook() {

        KRBookManager.getInstance().loadBook(this.bookID, new KRApiHandler() {
            @Override
            public void onSuccess() {
                book = KRBookManager.getInstance().getBookById(bookID);
                __initAfter();
            }

            @Override
            public void onError(KRException e) {
                ProgressDlg.closeprocess(KROrderTeacherShareActivity.this);
                MessageDialog.showErrorAlert(KROrderTeacherShareActivity.this, e);
            }
        });

    }

    private void initUI() {

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        bvPreview = findViewById(R.id.bvPreview);
        rlPreviewContainer = findViewById(R.id.rlPreviewContainer);
        llContainerPrice = findViewById(R.id.llContainerPrice);
        llContainerFormat = findViewById(R.id.llContainerFormat);
        rvBookFormats = findViewById(R.id.rvBookFormats);
        txtSavedStatus = findViewById(R.id.txtSavedStatus);
        fledtPrice = findViewById(R.id.fledtPrice);
        fledtPayment = findViewById(R.id.fledtPayment);
        itvPriceNote = findViewById(R.id.itvPriceNote);
        itvReceiveDateNote = findViewById(R.id.itvReceiveDateNote);
        checkBoxCheck = findViewById(R.id.checkBoxCheck);
        checkBoxCash = findViewById(R.id.checkBoxCash);
        dpReceiveDay = findViewById(R.id.dpReceiveDay);
        btnNext = findViewById(R.id.btnNext);
    }

    public void updateUI() {

        ProgressDlg.closeprocess(this);

        navigationHeaderView.lblTitle.setText(R.string.lbl_kb_share_order);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Back returns to the root of this navigation stack, not just the previous screen.
                NavigationContoller.getInstance().popToRoot(navigationName, KROrderTeacherShareActivity.this);
            }
        });
        navigationHeaderView.setActionButtonImage(R.drawable.ic_eye);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {

                onViewClicked();
            }
        });

        // Both text fields share one watcher, so any edit re-runs checkValid, which also refreshes
        // the two notes.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
            }
        };

        fledtPayment.addTextChangedListener(textWatcher);
        fledtPrice.addTextChangedListener(textWatcher);

        // The earliest receive date is eleven days from now, and the order-by date sent later is
        // ten days before it, so the earliest deadline is tomorrow. For example, opened on day 0,
        // the minimum receive day is 11 and the order-by day is 1.
        Date date = DateUtils.addDays(new Date(), 11);
        dpReceiveDay.setMinimumDate(date);

        dpReceiveDay.setPickDateOnly(true);
        dpReceiveDay.setOnDateSelectedListener(selectedDate -> {
            dueDate = selectedDate;
            checkValid();
        });
        dpReceiveDay.setDate(date);
        // dueDate is set directly as well, so the notes and the Next extras have a date before the
        // teacher touches the picker.
        dueDate = date;

        checkBoxCheck.setLabelTextStyle(Typeface.BOLD);
        checkBoxCheck.setLabelTextColor(R.color.black);

        checkBoxCash.setLabelTextStyle(Typeface.BOLD);
        checkBoxCash.setLabelTextColor(R.color.black);

        itvPriceNote.setTextStyle(Typeface.ITALIC);
        itvReceiveDateNote.setTextStyle(Typeface.ITALIC);

        checkBoxCheck.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The payment-label field shows only while check is ticked. Unticking clears it,
                // so a hidden label is not sent with the order.
                fledtPayment.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (!isChecked) {
                    fledtPayment.setText("");
                    fledtPayment.setFocus(false);
                }
                checkValid();
            }
        });

        checkBoxCash.setOnCheckChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkValid();
            }
        });

        // The preview is built only in portrait on phones, or in any orientation on tablets.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || ScreenConfig.isTablet(this)) {
            initBookPreview();
        }
        initRecyclerView();

        updateValues();


        // Next passes the form to the post-creation screen. The order-by date goes as epoch
        // milliseconds, and the price and check label go as the raw field text.
        btnNext.setOnClickListener(view -> {

            ProgressDlg.showProcess(this, "");

            Intent intent = new Intent(this, KRBookCreatePostActivity.class);
            intent.putExtra("bookID", book.getBookID());
            intent.putExtra("isOpenedFromPreview", isOpenedFromPreview);
            if (productModel != null) {
                intent.putExtra("productType", productModel.getId());
            }

            // Orders are due ten days before the chosen receive date
            intent.putExtra("date", DateUtils.addDays(dueDate, -10).getTime());

            intent.putExtra("price", fledtPrice.getText());
            intent.putExtra("isCheck", checkBoxCheck.isChecked());
            intent.putExtra("isCash", checkBoxCash.isChecked());
            intent.putExtra("checkLabel", fledtPayment.getText());
            intent.putExtra("navigation", navigationName);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        });

    }

    private void updateValues() {

        // Both notes start with a "..." placeholder and are overwritten with highlighted values
        // only when a date, or a price and product, is available.
        itvReceiveDateNote.setText(getString(R.string.str_kb_share_order_get_parents_order_before, "..."));
        itvPriceNote.setText(getString(R.string.str_kb_share_order_collect_up_to, "..."));
        if (dueDate != null) {
            String val = DateUtil.convertDateToShortPrettyStringWithDay(DateUtils.addDays(dueDate, -10));
            String s = getString(R.string.str_kb_share_order_get_parents_order_before, val);
            itvReceiveDateNote.setTextSpannable(TextUtil.strongify(s, getResources().getColor(R.color.krPurpleDark), val));
        }

        if (!TextUtil.isNullOrEmpty(fledtPrice.getText()) && productModel != null) {
            // This uses default-locale formatting, with the product's symbol appended as a suffix
            // to both positive and negative results, so a negative amount still carries the
            // symbol.
            DecimalFormat df = new DecimalFormat();
            df.setPositiveSuffix(productModel.getSymbol());
            df.setNegativeSuffix(productModel.getSymbol());
            // The field text must use a '.' decimal separator, which setSalePriceField guarantees
            // for prices it fills in.
            double p = Double.parseDouble(fledtPrice.getText());
            // The shown amount is round(sale price − teacher's price, 2) × active students − shipping,
            // where the teacher's price is the product price less round(price × teacherDiscount, 2).
            // For example, a product at 10 with 0.5 costs the teacher 5; sold at 12 that is 7, times
            // 20 students = 140, minus 8 shipping = 132.
            double op = productModel.getPrice().doubleValue() - MathUtils.round(productModel.getPrice().doubleValue() * productModel.getTeacherDiscount().doubleValue(), 2);
            String val = df.format(MathUtils.round(p - op, 2) * book.getKlass().getActiveStudents().size() - pricing.getShipping());
            String s = getString(R.string.str_kb_share_order_collect_up_to, val);
            itvPriceNote.setTextSpannable(TextUtil.strongify(s, getResources().getColor(R.color.krPurpleDark), val));
        }
    }

    private void onViewClicked() {
        // When this screen was opened from the preview, the eye button returns to it instead of
        // stacking a new preview.
        if (isOpenedFromPreview) {
            NavigationContoller.getInstance().pop(navigationName, this);
        } else {
            Intent intent = new Intent(this, KRBookPreviewActivity.class);
            intent.putExtra("bookID", book.getBookID());
            intent.putExtra("isOpenedFromPreview", isOpenedFromPreview);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    private boolean checkValid() {

        updateValues();
        // Next is enabled when a price and a receive date are filled and either cash is ticked or
        // check is ticked with a non-empty payment label. For example, only check ticked with an
        // empty label keeps the button disabled at half opacity.
        if (!fledtPrice.getText().isEmpty() && !dpReceiveDay.getText().isEmpty() && ((checkBoxCash.isChecked() && !checkBoxCheck.isChecked()) || checkBoxCash.isChecked()
                || (checkBoxCheck.isChecked() && !fledtPayment.getText().isEmpty()))) {
            btnNext.setEnabled(true);
            btnNext.setAlpha(1f);
            return true;
        } else {
            btnNext.setEnabled(false);
            btnNext.setAlpha(0.5f);
            return false;
        }
    }


    private void initBookPreview() {
        KRBookOptions.KRBookOptionsBuilder builder = KRBookOptions.getBuilder();
        builder.withPreviewPage(true);

        // The preview width is a share of the first window-size entry: 60% on phones, 20% on
        // tablets in landscape and 40% in portrait. For example, 1200 on a landscape tablet gives
        // 240.
        double value = ScreenConfig.getWindowSize(this)[0];

        if (ScreenConfig.isPhone(this)) {
            value = value * 0.6;
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                value = value * 0.2;
            } else {
                value = value * 0.4;
            }
        }

        builder.withActualWidth((int) Math.round(value));
        builder.withContainer(rlPreviewContainer);
        this.bvPreview.setBook(this.book, builder.build());

        ProgressDlg.closeprocess(this);
    }

    private void initRecyclerView() {

        for (KRKlassbookProduct p : DummyDataUtil.getBookProducts()) {
            if (!p.isDeleted()) {
                // Every non-deleted print format is listed. Digital formats are listed only when
                // the book cannot be group-ordered or has a blocked date.
                if (!p.isDigital() || !book.canGroupOrder() || book.getBlockedDate() != null) {
                    products.add(p);
                }
            }
        }

        // Formats are shown cheapest first.
        Collections.sort(products, new Comparator<KRKlassbookProduct>() {
            @Override
            public int compare(KRKlassbookProduct o1, KRKlassbookProduct o2) {
                return o1.getPrice().compareTo(o2.getPrice());
            }
        });

        // The adapter starts with the MINI product selected, matching productModel's default.
        adapter = new KRBookFormatAdapter(products, DummyDataUtil.getKlassbookProductById(KRKlassbookProductType.MINI.getProductKey()), book, pricing);
        adapter.setOnSelectListener(new KRBookFormatAdapter.OnSelectListener() {
            @Override
            public void onBookSelected(KRKlassbookProduct productModel, KRKlassbookProduct.ProductPrices prices) {
                KROrderTeacherShareActivity.this.productModel = productModel;
                KROrderTeacherShareActivity.this.prices = prices;
                // The sale price field is overwritten only when both product and prices came back,
                // but the notes refresh either way.
                if (KROrderTeacherShareActivity.this.productModel != null && prices != null) {
                    KROrderTeacherShareActivity.this.setSalePriceField(KROrderTeacherShareActivity.this.prices);
                }
                KROrderTeacherShareActivity.this.updateValues();
            }
        });

        if (productModel != null) {
            // Pre-fills the sale price with the default product's subtotal for one copy before the
            // teacher chooses a format.
            prices = productModel.calculatePrice(book, pricing, 1, false, userBalance);
            setSalePriceField(prices);
        }

        VerticalMenuLayoutManager layoutManager = new VerticalMenuLayoutManager(this, RecyclerView.VERTICAL, false);
        rvBookFormats.addItemDecoration(new KRSpaceItemDecorator(MetricsHelper.dpToPx(10), true));
        rvBookFormats.setLayoutManager(layoutManager);
        rvBookFormats.setAdapter(adapter);
    }

    private void setSalePriceField(KRKlassbookProduct.ProductPrices prices) {
        // US symbols guarantee a '.' separator, which Double.parseDouble in updateValues needs.
        // The "0.##" pattern drops trailing zeros, so 12.50 becomes "12.5" and 12.00 becomes "12".
        DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        df.setMaximumFractionDigits(2);
        fledtPrice.setText(df.format(prices.subTotal));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the preview at the new window size once the book is loaded. Unlike updateUI,
        // this path has no orientation check.
        if (book != null) {
            initBookPreview();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
