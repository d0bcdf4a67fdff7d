/*
 * Renders one offer card with a title, partner name, image, a button that opens the offer details
 * screen, and a ribbon showing the offer's status. initWithOffer does all the binding and must run
 * on every bind, so that the click listener captures the current offer.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRPrimeOfferDetailsActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRPrimeOffer;

import com.bumptech.glide.Glide;

public class PrimeOfferViewHolder extends RecyclerView.ViewHolder {

    private ImageView imgOffer;
    private TextView txtTitle;
    private TextView txtPartnerName;
    private TextView btnOffer;
    private ImageView imgStatus;
    private TextView txtStatus;


    public PrimeOfferViewHolder(View itemView) {
        super(itemView);

        imgOffer = itemView.findViewById(R.id.imgOffer);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtPartnerName = itemView.findViewById(R.id.txtPartnerName);
        btnOffer = itemView.findViewById(R.id.btnOffer);
        imgStatus = itemView.findViewById(R.id.imgStatus);
        txtStatus = itemView.findViewById(R.id.txtStatus);
    }

    public void initWithOffer(final KRPrimeOffer offer) {
        txtTitle.setText(offer.getTitle());
        txtPartnerName.setText(offer.getPartnerName());

        // Glide scales the image to fit inside the view without cropping and skips the fade
        // animation. It shows the classroom drawable while loading and on failure.
        Glide.with(itemView.getContext())
                .load(offer.getImageUrl()).fitCenter()

                .placeholder(R.drawable.classroom).fitCenter()
                .error(R.drawable.classroom).fitCenter()
                .dontAnimate()
                .into(imgOffer);

        btnOffer.setText(itemView.getContext().getString(R.string.str_btn_see_offer) + "");

        btnOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details screen receives the offer id under the "offerID" extra key.
                Intent intent = new Intent(itemView.getContext(), KRPrimeOfferDetailsActivity.class);
                intent.putExtra("offerID", offer.getId());
                // The item context is used to start the screen and is then cast to Activity for
                // the slide transition, so the holder must sit in an Activity.
                itemView.getContext().startActivity(intent);
                ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
            }
        });
        // Status priority is redeemed, then viewed, then new; for example, an offer that is both
        // redeemed and viewed shows the green redeemed ribbon.
        if (offer.isRedeemed()) {
            imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ribbon_green));
            txtStatus.setText(R.string.str_label_redeemed);
        } else if (offer.isViewed()) {
            imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ribbon_blue));
            txtStatus.setText(R.string.str_viewed);
        } else {
            imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ribbon_red));
            txtStatus.setText(R.string.str_label_new);
        }
    }
}
