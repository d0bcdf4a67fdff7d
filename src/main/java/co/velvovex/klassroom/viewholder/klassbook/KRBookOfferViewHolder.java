/*
 * Shows a product offer as a card: title, euro price, cover, optional status badge, card colour,
 * description and a format-dependent info block. A tap reports only the product type to the
 * OnSelectListener. initWithProduct hides the badge first, and setStatus shows it again only for a
 * non-null status, so a recycled card does not keep an earlier badge. Digital products replace the
 * dimensions line with a not-for-group-order note. The public setters can also be called on their
 * own after binding.
 */
package co.velvovex.klassroom.viewholder.klassbook;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductModel;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import java.text.DecimalFormat;

public class KRBookOfferViewHolder extends RecyclerView.ViewHolder {

    public interface OnSelectListener {
        void onBookSelected(KRKlassbookProductType model);
    }

    private final TextView txtTitle, txtStartsAt, txtPrice, txtStatus;
    private final ImageView imgBookCover;
    private final KRTextView txtDescription;
    private final FrameLayout flCardBackground;
    private final LinearLayout llInfoPart;
    private final KRTextView txtNotForGroupOrder;

    private KRMultipleTextView txtDimensions, txtPages, txtPaper;

    private final RoundedLinearLayout rllStatus;
    private final Guideline guideline16, guideline15;
    private OnSelectListener onSelectListener;

    public KRBookOfferViewHolder(@NonNull View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtStartsAt = itemView.findViewById(R.id.txtStartsAt);
        txtPrice = itemView.findViewById(R.id.txtPrice);
        txtStatus = itemView.findViewById(R.id.txtStatus);
        imgBookCover = itemView.findViewById(R.id.imgBookCover);
        rllStatus = itemView.findViewById(R.id.rllStatus);
        guideline15 = itemView.findViewById(R.id.guideline15);
        guideline16 = itemView.findViewById(R.id.guideline16);
        txtDescription = itemView.findViewById(R.id.txtDescription);
        flCardBackground = itemView.findViewById(R.id.flCardBackground);
        llInfoPart = itemView.findViewById(R.id.llInfoPart);
        txtDimensions = itemView.findViewById(R.id.txtDimensions);
        txtPages = itemView.findViewById(R.id.txtPages);
        txtPaper = itemView.findViewById(R.id.txtPaper);
        txtNotForGroupOrder = itemView.findViewById(R.id.txtNotForGroupOrder);
    }

    public void initWithProduct(KRKlassbookProductModel product) {
        rllStatus.setVisibility(View.GONE);
        setTitle(product.getTitle());
        setPrice(product.getPrice());
        setCover(product.getImgCover());
        setStatus(product.getStatus());
        setCardBackground(product.getCardColor());
        setTxtDescription(product.getDescription());
        initInfoPart(product);

        // The listener is read when the tap happens, so it can be attached after initWithProduct.
        itemView.setOnClickListener(view -> {
            if (onSelectListener != null) onSelectListener.onBookSelected(product.getType());
        });
    }

    private void initInfoPart(KRKlassbookProductModel productModel) {

        // The two branches toggle the dimensions line and the group-order note in opposite
        // directions, so a recycled card never shows both.
        if (productModel.getType() == KRKlassbookProductType.DIGITAL) {
            txtDimensions.setVisibility(View.GONE);
            txtNotForGroupOrder.setVisibility(View.VISIBLE);
        } else {
            txtNotForGroupOrder.setVisibility(View.GONE);
            txtDimensions.setVisibility(View.VISIBLE);
            txtDimensions.setTitleText(productModel.getDimensions());
        }
        // The page count is inserted into a localized format string rather than concatenated.
        txtPages.setTitleText(itemView.getContext().getString(R.string.lbl_kb_product_pages, productModel.getPages()));
        txtPaper.setTitleText(productModel.getPaper());
    }

    /**
     * On tablets, sets the two guidelines to 30% and 70% in landscape (40% of the width between
     * them) and to 20% and 80% in portrait (60%). Phones are left unchanged.
     */
    private void setWidthForTablet() {
        if (ScreenConfig.isTablet(itemView.getContext())) {
            int orientation = itemView.getContext().getResources().getConfiguration().orientation;
            // check orientation
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline15.setGuidelinePercent(0.3f);
                guideline16.setGuidelinePercent(0.7f);
            } else { // Portrait
                guideline15.setGuidelinePercent(0.2f);
                guideline16.setGuidelinePercent(0.8f);
            }
        }
    }

    public void setCover(Drawable cover) {
        imgBookCover.setImageDrawable(cover);
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    public void setTxtDescription(String description) {
        txtDescription.setText(description);
    }

    /**
     * color is a colour resource id, not an ARGB value, because it is resolved through getColor,
     * which throws Resources.NotFoundException for an unknown id.
     */
    public void setCardBackground(int color) {
        flCardBackground.setBackgroundColor(itemView.getResources().getColor(color));
    }

    public void setStartAt(String startDate) {
        txtStartsAt.setText(startDate);
    }

    /**
     * A null status leaves the badge's visibility as it was, which is why initWithProduct hides
     * the badge before calling this.
     */
    public void setStatus(String status) {
        if (status != null) {
            rllStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(status);

            // Compared case-insensitively with the localized best-seller label: a match gets a
            // blue background and any other status gets red.
            if (status.equalsIgnoreCase(itemView.getContext().getString(R.string.lbl_klassbook_best_seller_status))) {
                txtStatus.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.krBlue));
            } else {
                txtStatus.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.krRed));
            }
        }
    }

    /**
     * Always appends "€", whatever the product. The default pattern groups thousands and keeps up
     * to three fraction digits, so 1234.5 shows as "1,234.5€" in an English locale.
     */
    public void setPrice(double price) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setPositiveSuffix("\u20AC");
        txtPrice.setText(decimalFormat.format(price));
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
