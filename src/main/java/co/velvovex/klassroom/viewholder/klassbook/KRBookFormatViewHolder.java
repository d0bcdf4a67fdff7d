/*
 * Shows one purchasable format of a book as a selectable card. initWithProduct stores the product
 * and book, computes the prices once with calculatePrice, and fills the prices, title and subtitle
 * from them. The helper methods read the stored fields, so they can only run after those
 * assignments. Tapping the card passes the product and the computed prices to the
 * OnSelectListener. The info icon opens a price-breakdown bottom sheet when the context is a
 * BaseActivity. setSelected only restyles the card and is driven by the caller, separately from
 * binding.
 */
package co.velvovex.klassroom.viewholder.klassbook;

import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.KRBottomBookPriceInfoDialogFragment;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRPricing;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.github.florent37.shapeofview.shapes.CircleView;
import com.github.florent37.shapeofview.shapes.RoundRectView;

import java.text.DecimalFormat;

public class KRBookFormatViewHolder extends RecyclerView.ViewHolder {

    private final KRTextView txtTitle, txtSubTitle, txtOldPrice, txtNewPrice;
    private final CircleView cvCheck;
    private final ConstraintLayout clContainer, clCheckContainer;
    private final RoundRectView rrvContainer;
    private final KRColorImageView imgCheck;
    private final KRColorImageView imgInfo;

    /**
     * Set at the start of initWithProduct and read by initTitle, initSubTitle and both price
     * helpers.
     */
    private KRKlassbookProduct bookProduct;
    private KRBook book;

    /**
     * May be null, in which case taps on the card do nothing.
     */
    private OnSelectListener onSelectListener;

    public KRBookFormatViewHolder(@NonNull View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtSubTitle = itemView.findViewById(R.id.txtSubTitle);
        txtOldPrice = itemView.findViewById(R.id.txtOldPrice);
        txtNewPrice = itemView.findViewById(R.id.txtNewPrice);
        cvCheck = itemView.findViewById(R.id.cvCheck);
        imgInfo = itemView.findViewById(R.id.imgInfo);
        clContainer = itemView.findViewById(R.id.clContainer);
        clCheckContainer = itemView.findViewById(R.id.clCheckContainer);
        rrvContainer = itemView.findViewById(R.id.rrvContainer);
        imgCheck = itemView.findViewById(R.id.imgCheck);
    }

    public void initWithProduct(KRKlassbookProduct product, KRBook book, KRPricing pricing) {
        this.bookProduct = product;
        this.book = book;

        // Computed once per bind. The same object feeds both price labels and is handed unchanged
        // to the select listener.
        KRKlassbookProduct.ProductPrices productPrices = product.calculatePrice(book, pricing, 1, false, 0.0);

        initNewPrice(productPrices);
        initOldPrice(productPrices);
        initTitle();
        initSubTitle();

        // The bottom sheet needs the fragment manager of a BaseActivity, so the icon is hidden in
        // any other context.
        if (!(itemView.getContext() instanceof BaseActivity)) {
            imgInfo.setVisibility(View.GONE);
        } else {
            imgInfo.setVisibility(View.VISIBLE);
        }

        imgInfo.setOnClickListener(view -> {
            KRBottomBookPriceInfoDialogFragment fragment = KRBottomBookPriceInfoDialogFragment.newInstance(product, book.getBookID(), pricing, false);
            fragment.setOnSuccessListener(new KRBottomBookPriceInfoDialogFragment.OnSuccessListener() {
                @Override
                public void onSuccess() {

                }
            });
            // Any exception from the cast or from show is swallowed, for example show failing
            // after the activity state is saved, so the tap then has no effect.
            try {
                fragment.show(((BaseActivity) itemView.getContext()).getSupportFragmentManager(), "bookElement");
            } catch (Exception ignored) { }
        });

        // The listener is read when the tap happens, so it may be set after binding.
        itemView.setOnClickListener(view -> {
            if (onSelectListener != null)
                onSelectListener.onBookSelected(product, productPrices);
        });
    }

    private void initSubTitle() {
        // The format and the page string are joined directly, with no separator added here.
        txtSubTitle.setText(bookProduct.getFormat() + KRBookManager.getTotalPagesString(itemView.getContext(), book, true));
    }

    private void initTitle() {
        txtTitle.setText(bookProduct.getTitle());
    }

    /**
     * The struck-through old price appears only for physical products whose book allows group
     * orders, and it shows the plain subTotal.
     */
    private void initOldPrice(KRKlassbookProduct.ProductPrices productPrices) {
        // No fraction limit is set here, so the default locale pattern's limit applies rather than
        // the 2 digits used in initNewPrice.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setPositiveSuffix(bookProduct.getSymbol());
        decimalFormat.setNegativeSuffix(bookProduct.getSymbol());
        if (!bookProduct.isDigital() && book.canGroupOrder()) {
            txtOldPrice.setVisibility(View.VISIBLE);
            txtOldPrice.setText(decimalFormat.format(productPrices.subTotal));
            // The flags are taken from txtTitle, so txtOldPrice ends up with the title's paint
            // flags plus strike-through.
            txtOldPrice.setPaintFlags(txtTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            txtOldPrice.setVisibility(View.GONE);
        }
    }

    /**
     * Digital products show the product's list price. Physical products show subTotal, plus
     * teacherDiscountValue when the book allows group orders. For example, subTotal 19.5 plus 0.75
     * with symbol "€" gives "20.25€", and 12.349 is cut to two digits as "12.35€".
     */
    private void initNewPrice(KRKlassbookProduct.ProductPrices productPrices) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setPositiveSuffix(bookProduct.getSymbol());
        decimalFormat.setNegativeSuffix(bookProduct.getSymbol());
        decimalFormat.setMaximumFractionDigits(2);

        if (!bookProduct.isDigital()) {
            if (book.canGroupOrder()) {
                txtNewPrice.setText(decimalFormat.format(productPrices.subTotal + productPrices.teacherDiscountValue));
            } else {
                txtNewPrice.setText(decimalFormat.format(productPrices.subTotal));
            }
        } else {
            txtNewPrice.setText(decimalFormat.format(bookProduct.getPrice()));
        }
    }

    /**
     * Only changes appearance; the selection state is not stored in the holder.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            initSelected();
        } else {
            initDeselected();
        }
    }

    /**
     * Selected style: white text on the dark purple container, no borders, and a visible check
     * mark.
     */
    private void initSelected() {
        clCheckContainer.setBackgroundColor(itemView.getResources().getColor(R.color.white));
        cvCheck.setBorderWidthDp(0);
        imgCheck.setVisibility(View.VISIBLE);

        txtNewPrice.setTextColor(itemView.getResources().getColor(R.color.white));
        txtOldPrice.setTextColor(itemView.getResources().getColor(R.color.white_50));
        txtTitle.setTextColor(itemView.getResources().getColor(R.color.white));
        txtSubTitle.setTextColor(itemView.getResources().getColor(R.color.white));

        clContainer.setBackgroundColor(itemView.getResources().getColor(R.color.krPurpleDark));
        rrvContainer.setBorderWidthDp(0);
    }

    /**
     * Resets all ten properties that initSelected changes, so toggling a recycled holder leaves no
     * selected styling behind.
     */
    private void initDeselected() {
        clCheckContainer.setBackgroundColor(itemView.getResources().getColor(R.color.white));
        cvCheck.setBorderWidthDp(1);
        imgCheck.setVisibility(View.GONE);

        txtNewPrice.setTextColor(itemView.getResources().getColor(R.color.black));
        txtOldPrice.setTextColor(itemView.getResources().getColor(R.color.krGrey));
        txtTitle.setTextColor(itemView.getResources().getColor(R.color.black));
        txtSubTitle.setTextColor(itemView.getResources().getColor(R.color.black));

        clContainer.setBackgroundColor(itemView.getResources().getColor(R.color.white));
        rrvContainer.setBorderWidthDp(1);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onBookSelected(KRKlassbookProduct product, KRKlassbookProduct.ProductPrices prices);
    }
}
