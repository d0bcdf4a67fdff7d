/*
 * Shows a price breakdown for one book product in an expanded bottom sheet and lets the user
 * change the number of copies and, optionally, the product format. newInstance packs the product
 * id, book id, pricing and a show-formats flag into the arguments. onViewCreated reads them back,
 * looks up the book and product, starts a Stripe customer session, binds the views and fills them.
 * Each change of copy count or selected format runs updateValues, which asks the product to
 * recompute its prices and rewrites every row of the breakdown.
 */
package co.velvovex.klassroom.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.klassbook.KRBookFormatAdapter;
import co.velvovex.klassroom.item_decorator.KRSpaceItemDecorator;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.sdk.klassroom.model.KRStripe;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.util.MathUtils;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;

import com.stripe.android.CustomerSession;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NonConstantResourceId")
public class KRBottomBookPriceInfoDialogFragment extends ExpandedBottomSheetDialogFragment {

    /**
     * The key says klass but holds the id passed as bookId, which is then used to look up the
     * book.
     */
    private static final String BOOK_ID = "klass_id";
    private static final String BOOK_TYPE = "book_type";
    private static final String SOURCE_NAME = "navigationName";
    private static final String SHOW_FORMATS = "show_formats";
    private static final String BOOK_PRICING = "pricing";

    private ImageView imgCloseDialog;
    private TextView txtTitle;
    private KRMultipleTextView mtvAddPages, mtvShipping, mtvTotal, mtvSubTotal, mtvVat, mtvTitle, mtvTotalVat, mtvTeacherDiscount;
    private KRMultipleTextView mtvDigital;
    private ConstraintLayout clClassNumber;
    private FrameLayout flMinus, flPlus;
    private TextView txtCount;
    private Button btnProceed, btnBack;
    OnSuccessListener onSuccessListener;
    private RecyclerView rvBookFormats;
    /**
     * Product id read from the arguments. productModel is resolved from it and is later replaced
     * when a format is picked in the list.
     */
    private String productID;
    private boolean showFormats;

    private KRBookFormatAdapter adapter;

    private KRBook book = null;
    private KRPricing pricing = null;

    private String bookId = null;
    private double total = 0;
    private double totalForVat = 0;
    private KRKlassbookProduct productModel = null;
    /**
     * Number of copies priced. The minus button never takes it below 1, and the plus button has no
     * upper limit.
     */
    private int copies = 1;
    /**
     * Formats offered in the list when showFormats is set; initRecyclerView fills it.
     */
    private ArrayList<KRKlassbookProduct> products = new ArrayList<>();

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    public OnSuccessListener getOnSuccessListener() {
        return onSuccessListener;
    }

    /**
     * productModel must not be null because only its id is stored. The dialog later fetches its
     * own product by that id instead of keeping the object passed here. pricing is stored as a
     * Parcelable and may be null.
     */
    public static KRBottomBookPriceInfoDialogFragment newInstance(KRKlassbookProduct productModel,
                                                                  String bookId,
                                                                  KRPricing pricing,
                                                                  boolean showFormats) {
        Bundle args = new Bundle();
        args.putString(BOOK_TYPE, productModel.getId());
        args.putString(BOOK_ID, bookId);
        args.putBoolean(SHOW_FORMATS, showFormats);
        args.putParcelable(BOOK_PRICING, pricing);

        KRBottomBookPriceInfoDialogFragment fragment = new KRBottomBookPriceInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public KRBottomBookPriceInfoDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_bottom_book_price_info, container, false);
        KeyboardUtilForBottomSheet keyboardUtilForBottomSheet = new KeyboardUtilForBottomSheet(getActivity(), v);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intiVariable(view);
    }

    private void intiVariable(View view) {

        Bundle arguments = getArguments();

        // Arguments are read only when the book id key is present. Otherwise the fields keep their
        // defaults (null book, pricing and product, one copy, formats hidden) and the same setup
        // still runs.
        if (arguments != null && arguments.containsKey(BOOK_ID)) {
            bookId = arguments.getString(BOOK_ID);
            showFormats = arguments.getBoolean(SHOW_FORMATS, false);
            productID = arguments.getString(BOOK_TYPE);
            // The book is looked up through KRBookManager by id instead of being carried in the
            // arguments.
            book = KRBookManager.getInstance().getBookById(bookId);
            pricing = arguments.getParcelable(BOOK_PRICING);
            productModel = DummyDataUtil.getKlassbookProductById(productID);
            _initAfter(view);
        } else {
            _initAfter(view);
        }

    }

    private void _initAfter(View view) {
        // Starts the Stripe customer session before any view is bound or filled.
        CustomerSession.initCustomerSession(getContext(), KRStripe.getInstance());

        // initUI must run first, because updateUI attaches listeners to the views it looks up and
        // writes into them.
        initUI(view);
        updateUI();
    }

    private void initUI(View view) {
        imgCloseDialog = view.findViewById(R.id.img_close_dialog);
        txtTitle = view.findViewById(R.id.txt_title);
        mtvAddPages = view.findViewById(R.id.mtvAddPages);
        mtvShipping = view.findViewById(R.id.mtvShipping);
        mtvTotal = view.findViewById(R.id.mtvTotal);
        mtvSubTotal = view.findViewById(R.id.mtvSubTotal);
        mtvVat = view.findViewById(R.id.mtvVat);
        mtvTeacherDiscount = view.findViewById(R.id.mtvTeacherDiscount);
        mtvTitle = view.findViewById(R.id.mtvTitle);
        clClassNumber = view.findViewById(R.id.clClassNumber);
        mtvTotalVat = view.findViewById(R.id.mtvTotalVat);
        mtvDigital = view.findViewById(R.id.mtvDigital);
        flMinus = view.findViewById(R.id.flMinus);
        flPlus = view.findViewById(R.id.flPlus);
        txtCount = view.findViewById(R.id.txtCount);
        btnProceed = view.findViewById(R.id.btnProceed);
        btnBack = view.findViewById(R.id.btnBack);
        rvBookFormats = view.findViewById(R.id.rvBookFormats);
    }

    private void updateUI() {

        imgCloseDialog.setOnClickListener(v -> {
            dismiss();
        });

        txtTitle.setText(productModel.getTitle());

        flMinus.setOnClickListener(v -> {
            // At one copy a minus press does nothing, so the count stays at least 1.
            if (copies > 1) {
                copies = copies - 1;
                updateValues();
            }
        });

        flPlus.setOnClickListener(v -> {
            copies = copies + 1;
            updateValues();
        });

        // The format list is built only when the caller asked for it. Otherwise it is hidden and
        // the product passed in stays fixed.
        if (showFormats) {
            rvBookFormats.setVisibility(View.VISIBLE);
            initRecyclerView();
        } else {
            rvBookFormats.setVisibility(View.GONE);
        }

        updateValues();
    }

    private void updateValues() {
        // The copy counter is refreshed even when no product is set; the rest of the breakdown
        // needs a product.
        txtCount.setText(String.valueOf(copies));

        if (productModel != null) {

            // Every amount shown below comes from this single ProductPrices result, so a change of
            // copies or product is reflected by running this method again.
            KRKlassbookProduct.ProductPrices prices = productModel.calculatePrice(book, pricing, copies, false, 0.0);

            if (productModel.isDigital())
                clClassNumber.setVisibility(View.GONE);
            else
                clClassNumber.setVisibility(View.VISIBLE);

            // Amounts carry the product's currency symbol as a suffix for both signs and have at
            // most two decimals; percentages are whole numbers. In an English locale 1234.567
            // becomes 1,234.57 followed by the symbol.
            final DecimalFormat formatPrice = new DecimalFormat();
            formatPrice.setPositiveSuffix(productModel.getSymbol());
            formatPrice.setNegativeSuffix(productModel.getSymbol());
            formatPrice.setMaximumFractionDigits(2);
            final DecimalFormat formatPercent = new DecimalFormat();
            formatPercent.setMaximumFractionDigits(0);


            // The row is hidden first on every call, because a newly selected product may no
            // longer qualify for the discount.
            mtvTeacherDiscount.setVisibility(View.GONE);
            if (!productModel.isDigital()
                    && book.getKlass() != null
                    && book.getKlass().getMember() != null
                    && book.canGroupOrder()) {
                mtvTeacherDiscount.setVisibility(View.VISIBLE);
                // The discount percent is negated for the label, so a value of -10.0 reads as 10.
                mtvTeacherDiscount.setTitleSubTitleAndRightText(
                        getString(R.string.lbl_kb_teacher_discount, formatPercent.format(prices.teacherDiscountPercent * -1.0)),
                        null,
                        formatPrice.format(MathUtils.round(prices.teacherDiscountValue, 2)));

            }

            mtvDigital.setTitleSubTitleAndRightText(
                    getString(R.string.lbl_kb_digital_version),
                    null,
                    getString(R.string.str_free).toUpperCase());

            mtvTitle.setTitleSubTitleAndRightText(
                    productModel.getTitle(),
                    productModel.getFormat() + KRBookManager.getUnitPagesString(getContext(), book, productModel),
                    formatPrice.format(MathUtils.round(prices.productPrice, 2)));

            mtvSubTotal.setTitleSubTitleAndRightText(
                    getString(R.string.lbl_kb_sub_total),
                    null,
                    formatPrice.format(MathUtils.round(prices.subTotal, 2)));

            // Amounts are rounded to two places with MathUtils.round before formatting. Shipping
            // goes straight to the formatter, which still limits it to two decimals.
            mtvAddPages.setTitleSubTitleAndRightText(
                    getString(R.string.lbl_kb_additional_pages, prices.additionalPagesCount),
                    getString(R.string.lbl_kb_price_per_page, formatPrice.format(productModel.getPricePerPage())),
                    formatPrice.format(MathUtils.round(prices.additionalPagesPrice, 2)));

            mtvShipping.setTitleSubTitleAndRightText(
                    getString(R.string.lbl_kb_shipping_val),
                    getShippingString(pricing),
                    formatPrice.format(prices.shipping));


            // Digital products hide shipping and extra pages. Physical products always show
            // shipping, and show extra pages only when the page count is not zero.
            if (productModel.isDigital()) {
                mtvShipping.setVisibility(View.GONE);
                mtvAddPages.setVisibility(View.GONE);
            } else {
                mtvShipping.setVisibility(View.VISIBLE);
                mtvAddPages.setVisibility(prices.additionalPagesCount != 0 ? View.VISIBLE : View.GONE);
            }

            mtvTotalVat.setTitleSubTitleAndRightText(
                    getString(R.string.lbl_kb_total_excl_vat),
                    null,
                    formatPrice.format(MathUtils.round(prices.totalExclVat, 2)));

            mtvVat.setTitleSubTitleAndRightText(
                    getString(R.string.lbl_kb_vat, formatPercent.format(prices.vatPercent)),
                    null,
                    formatPrice.format(MathUtils.round(prices.vatValue, 2)));

            mtvTotal.setTitleSubTitleAndRightText(
                    getString(R.string.str_total),
                    KRBookManager.getTotalPagesString(getContext(), book, false),
                    formatPrice.format(MathUtils.round(prices.total, 2)));

        }
    }

    /**
     * With no pricing or with zero shipping, the user is asked to give an address at checkout.
     * Otherwise the row names the pricing country, or shows N/A when its code matches no known
     * country.
     */
    private String getShippingString(KRPricing pricing) {
        if (pricing == null || pricing.getShipping() == 0f)
            return getString(R.string.lbl_kb_specify_address_on_checkout);
        else
            return Country.loadCountryByCode(pricing.getCountry()) == null ?
                    "N/A"
                    :
                    Country.loadCountryByCode(pricing.getCountry()).getName();
    }

    private void initRecyclerView() {
        for (KRKlassbookProduct model : DummyDataUtil.getBookProducts()) {
            // Deleted products are dropped. Digital products are also dropped when the book can be
            // group-ordered and has a blocked date.
            if (!model.isDeleted() && !(model.isDigital() && book.canGroupOrder() && book.getBlockedDate() != null))
                products.add(model);
        }
        // Sorted by highest price first, so prices 5, 20 and 10 become 20, 10, 5.
        Collections.sort(products, new Comparator<KRKlassbookProduct>() {
            public int compare(KRKlassbookProduct o1, KRKlassbookProduct o2) {
                return o2.getPrice().compareTo(o1.getPrice());
            }
        });

        adapter = new KRBookFormatAdapter(products, productModel, book, pricing);
        adapter.setOnSelectListener(new KRBookFormatAdapter.OnSelectListener() {
            @Override
            public void onBookSelected(KRKlassbookProduct productModel, KRKlassbookProduct.ProductPrices bookPrice) {
                // Picking a format swaps the product this dialog prices. The copy count is kept
                // and the breakdown is recomputed.
                KRBottomBookPriceInfoDialogFragment.this.productModel = productModel;
                updateValues();
            }
        });

        VerticalMenuLayoutManager layoutManager = new VerticalMenuLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // A spacing of 10 dp, converted to pixels for the current display, is passed to the item
        // decorator.
        rvBookFormats.addItemDecoration(new KRSpaceItemDecorator(MetricsHelper.dpToPx(10), true));
        rvBookFormats.setLayoutManager(layoutManager);
        rvBookFormats.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnSuccessListener {
        void onSuccess();
    }
}
