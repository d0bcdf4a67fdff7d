/*
 * Shows one offer, looked up in the client's offer map by the "offerID" intent extra, and lets the
 * user redeem it. onCreate resolves the offer and then, only if it exists, initUI finds and fills
 * every view, logs a view event, and wires the redeem button. redeem picks one of three outcomes:
 * a coupon request through the API, opening the offer's URL, or sending non-prime users to the
 * subscription plans. refreshBtn decides whether the redeem button or the user's coupon is shown.
 * It runs once during setup and again after a successful redemption.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionPlanActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRPrimeOffer;
import co.velvovex.klassroom.sdk.klassroom.model.KRTracking;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as a KREventListener, but onKREvent only passes events on to the superclass, so no
 * event changes this screen.
 */
public class KRPrimeOfferDetailsActivity extends BaseActivity implements KREventListener {

    /**
     * Stays null when the ID is unknown; initUI is then skipped and every view field below stays
     * null, so refreshBtn and redeem can only be reached once an offer was found.
     */
    private KRPrimeOffer offer;
    private ImageView imgOffer;
    private TextView txtTitle;
    private TextView txtPartner;
    private TextView txtExpiration;
    private TextView txtAge;
    private TextView txtDescription;
    private TextView txtHighlights;
    private TextView txtFineprint;
    private LinearLayout viewDescription;
    private LinearLayout viewHighlights;
    private LinearLayout viewFineprint;
    private TextView btnRedeem;
    private TextView btnCoupon;
    private FrameLayout viewVideo;
    private ImageView imgPlay;
    private ImageView imgPartner;
    private NestedScrollView scScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prime_offer_details);
        navigationHeaderView = (KRNavigationHeaderView) this.findViewById(R.id.navigationHeaderView);
        // A missing or unmatched "offerID" extra leaves offer null instead of failing here.
        offer = KRClient.getInstance().getOffers().get(getIntent().getStringExtra("offerID"));
        // The back listener is set before the null check, so the user can still leave a screen
        // whose offer was not found.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRPrimeOfferDetailsActivity.this.onBack();
            }
        });
        if(offer != null) {
            initVariable();
            initUI();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initVariable() {

    }

    private void initUI(){
        navigationHeaderView.lblTitle.setText(offer.getPartnerName());
        txtTitle = (TextView) findViewById(R.id.txtOfferTitle);
        txtPartner = (TextView) findViewById(R.id.txtPartnerName);
        txtExpiration = (TextView) findViewById(R.id.txtExpiration);
        txtAge = (TextView) findViewById(R.id.txtAge);
        viewVideo = (FrameLayout) findViewById(R.id.viewVideo);
        imgPlay = (ImageView) findViewById(R.id.imgPlay);
        imgOffer = (ImageView) findViewById(R.id.imgOffer);
        imgPartner = (ImageView) findViewById(R.id.imgPartner);
        viewDescription = (LinearLayout) findViewById(R.id.viewDescription);
        viewHighlights = (LinearLayout) findViewById(R.id.viewHighlight);
        viewFineprint = (LinearLayout) findViewById(R.id.viewFineprint);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtHighlights = (TextView) findViewById(R.id.txtHighlight);
        txtFineprint = (TextView) findViewById(R.id.txtFineprint);
        btnCoupon = (TextView) findViewById(R.id.btnCoupon);
        btnRedeem = (TextView) findViewById(R.id.btnRedeem);

        txtTitle.setText(offer.getTitle());
        txtPartner.setText(offer.getPartnerName());
        // Placeholder and error share one drawable, so a slow or failed image load looks the same;
        // the repeated fitCenter calls all ask for the same scaling.
        Glide.with(this).load(offer.getImageUrl()).fitCenter().placeholder(R.drawable.classroom).fitCenter().error(R.drawable.classroom).fitCenter().dontAnimate().into(imgOffer);
        // A null logo hides the view; a logo that is present loads with no placeholder.
        if(offer.getPartnerLogo() != null) {
            Glide.with(this).load(offer.getPartnerLogo()).fitCenter().placeholder(null).fitCenter().fitCenter().dontAnimate().into(imgPartner);
        } else {
            imgPartner.setVisibility(View.GONE);
        }
        // Builds an age range such as "3-8 " followed by the localized years label when min age is
        // 3 and max age is 8.
        txtAge.setText(String.valueOf(offer.getMinAge()) + "-" + String.valueOf(offer.getMaxAge()) + " " + getString(R.string.str_label_years));
        // Formats the end date as day, abbreviated month and year in the device's locale;
        // getEndDate must not return null here.
        txtExpiration.setText(DateUtils.formatDateTime(this, offer.getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

        // With no video URL, both the video container and play button are hidden. With one, only
        // the play button gets a click handler and the container keeps its layout visibility.
        if(offer.getVideoUrl() == null){
            viewVideo.setVisibility(View.GONE);
            imgPlay.setVisibility(View.GONE);
        } else {
            imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The URL is read when the button is tapped, not when the listener is
                    // attached.
                    intent.setData(Uri.parse(offer.getVideoUrl()));
                    startActivity(intent);
                }
            });
        }
        // Only null hides a section; an empty string still shows its header with blank text.
        viewDescription.setVisibility(offer.getDescription() == null ? View.GONE : View.VISIBLE);
        viewHighlights.setVisibility(offer.getHighlight() == null ? View.GONE : View.VISIBLE);
        viewFineprint.setVisibility(offer.getFineprint() == null ? View.GONE : View.VISIBLE);
        // The flag-taking fromHtml overload exists from API 24 on, and older devices fall back to
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(offer.getDescription() != null) txtDescription.setText(Html.fromHtml(offer.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            if(offer.getHighlight() != null) txtHighlights.setText(Html.fromHtml(offer.getHighlight(), Html.FROM_HTML_MODE_COMPACT));
            if(offer.getFineprint() != null) txtFineprint.setText(Html.fromHtml(offer.getFineprint(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            if(offer.getDescription() != null) txtDescription.setText(Html.fromHtml(offer.getDescription()));
            if(offer.getHighlight() != null) txtHighlights.setText(Html.fromHtml(offer.getHighlight()));
            if(offer.getFineprint() != null) txtFineprint.setText(Html.fromHtml(offer.getFineprint()));
        }
        // Makes links inside the parsed HTML tappable; this is applied even to text views that
        // were left empty.
        txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
        txtHighlights.setMovementMethod(LinkMovementMethod.getInstance());
        txtFineprint.setMovementMethod(LinkMovementMethod.getInstance());
        // A JSONException is ignored so that a tracking failure never stops the screen from
        // loading; getUser must return a user here.
        try {
            JSONObject data = new JSONObject();
            data.put("offerID", offer.getId());
            data.put("is_prime", KRClient.getInstance().getUser().isPrime());
            KRTracking.add("view_offer", data);
        } catch (JSONException e) {

        }
        // Sets the button state and label before the click handler is attached.
        refreshBtn();
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeem();
            }
        });
    }

    private void refreshBtn() {
        // The two buttons are mutually exclusive: a stored coupon shows the coupon and hides
        // redeem.
        btnRedeem.setVisibility(offer.getUserCoupon() != null ? View.GONE : View.VISIBLE);
        btnCoupon.setVisibility(offer.getUserCoupon() != null ? View.VISIBLE : View.GONE);
        if(offer.getUserCoupon() != null) {
            btnCoupon.setText(getString(R.string.str_label_yourusercoupon) + "\n" + offer.getUserCoupon());
        } else {
            // With no coupon yet, the label tells the user whether tapping will fetch a code or
            // open the offer.
            if(offer.isCoupon()) {
                btnRedeem.setText(getString(R.string.str_label_getcouponcode));
            } else {
                btnRedeem.setText(getString(R.string.str_label_gotoofffer));
            }
        }
    }

    /**
     * The check below reduces to "the offer is not prime-only, or the user is prime".
     */
    private void redeem(){
        // Prime-only offers send non-prime users to the subscription plans instead
        if((offer.isOnlyPrime() && KRClient.getInstance().getUser().isPrime()) || !offer.isOnlyPrime()) {
            // The progress dialog is closed in both callbacks. Only success calls refreshBtn,
            // which rereads getUserCoupon, so a coupon stored by the redeem call replaces the
            // button. On error the redeem button stays so the user can try again.
            if(offer.isCoupon()) {
                ProgressDlg.showProcess(this, getString(R.string.str_guide_getting_coupon));
                offer.redeem(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRPrimeOfferDetailsActivity.this);
                        refreshBtn();
                    }

                    @Override
                    public void onError(KRException exception) {
                        ProgressDlg.closeprocess(KRPrimeOfferDetailsActivity.this);
                    }
                });
            } else {
                // Offers without a coupon open their URL in whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(offer.getUrl()));
                startActivity(intent);
            }
        } else {
            // Logs where the subscription screen was opened from; a JSON failure is ignored so the
            // navigation still happens.
            try {
                JSONObject data = new JSONObject();
                data.put("from", "offer");
                KRTracking.add("show_subscribe", data);
            } catch (JSONException e) {

            }
            // Starts the plan screen with request code 1223.
            startActivityForResult(new Intent(this, KRSubscriptionPlanActivity.class), 1223);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {
        super.onKREvent(event, data);
    }

    /**
     * The custom slide animation is set right after finish so that it applies to this closing
     * transition.
     */
    private void onBack(){
        finish();
        overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }
}
