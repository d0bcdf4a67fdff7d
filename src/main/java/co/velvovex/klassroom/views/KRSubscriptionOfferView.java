/*
 * A card that sums up a klass member's subscription or licence and, when tapped, opens the
 * matching subscription screen. Every constructor inflates the layout and binds the views through
 * init. The host then calls initMenuSubscription with a klass and an open source. That call sizes
 * the icon for the source and routes teachers and administrators to updateTeacherSubscriptionPlan
 * and everyone else to updateParentSubscriptionPlan, which hands most cases to
 * parentSubscriptionMenuLogic to pick labels and an upgrade price. The source is kept in a field:
 * it decides one teacher case and is sent as an intent extra. Each launcher casts the view's
 * context to Activity.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.subscriptions.KRMySubscriptionActivity;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionPlanActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubPlanActivity;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassPlan;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRLicenceStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRSubscriptionType;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;

import com.anjlab.android.iab.v3.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Random;

public class KRSubscriptionOfferView extends LinearLayout {
    /**
     * Null until initMenuSubscription runs; read later by the teacher branch to hide the card on
     * the cover, and passed as the "source" extra by both offer launchers.
     */
    private String source;

    /**
     * Compared with equals, so any string other than OPEN_SOURCE_COVER gets the menu styling in
     * initMenuSubscription.
     */
    public static String OPEN_SOURCE_MENU = "menu_offer";
    public static String OPEN_SOURCE_COVER = "cover_offer";


    /**
     * Go by the ids bound in init, not the names: lblMenuSubscriptionUpgrade holds the subtitle
     * view that carries the main message, and lblMenuSubscriptionSubTitle holds the "upgrade to"
     * view that the parent paths hide.
     */
    private TextView lblMenuSubscriptions, lblSubscriptionType, lblMenuSubscriptionSubTitle,lblMenuSubscriptionSubTitleUpgradeToPlan, lblMenuSubscriptionUpgrade;
    private ImageView imgMenuSubscription;
    private LinearLayout viewMenuSubscriptions;
    private CardView cvContainer;


    /**
     * All three constructors end in init, so every field below is bound before any update method
     * can run.
     */
    public KRSubscriptionOfferView(Context context) {
        super(context);
        init(context, null);
    }

    public KRSubscriptionOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRSubscriptionOfferView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Inflating with this as root attaches the layout's views as children, which is why the
     * findViewById calls below search this view. The attrs argument is not read.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.subscription_offer_view, this);

        lblMenuSubscriptions = findViewById(R.id.txt_menu_subscription_name);
        lblSubscriptionType = findViewById(R.id.txt_menu_subscription_free);
        lblMenuSubscriptionUpgrade = findViewById(R.id.txt_MenuSubscriptionSubTitle);
        lblMenuSubscriptionSubTitle = findViewById(R.id.txt_MenuSubscriptionSubTitle_upgade_to);
        lblMenuSubscriptionSubTitleUpgradeToPlan = findViewById(R.id.txt_MenuSubscriptionSubTitle_new_upgrade_type);
        imgMenuSubscription = findViewById(R.id.img_menu_subscription);
        this.viewMenuSubscriptions = findViewById(R.id.viewMenuSubscriptions);
        this.cvContainer = findViewById(R.id.cvContainer);
    }


    public void initMenuSubscription(KRKlass krKlass, String openSource) {
        this.source = openSource;

        // The cast holds only while the icon sits directly in a ConstraintLayout in
        // subscription_offer_view; any other parent throws ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.imgMenuSubscription.getLayoutParams();

        // openSource must not be null, or equals throws. Cover gets a 30dp icon, 8dp margin and
        // white card; every other source gets 20dp, 22dp and a transparent card.
        if (openSource.equals(OPEN_SOURCE_COVER)) {
            params.width = (int) MetricsHelper.dpToPx(30f);
            params.height = (int) MetricsHelper.dpToPx(30f);
            params.leftMargin = (int) MetricsHelper.dpToPx(8f);
            this.cvContainer.setCardBackgroundColor(getResources().getColor(R.color.white));
        } else {
            params.width = (int) MetricsHelper.dpToPx(20f);
            params.height = (int) MetricsHelper.dpToPx(20f);
            params.leftMargin = (int) MetricsHelper.dpToPx(22f);
            this.cvContainer.setCardBackgroundColor(getResources().getColor(R.color.transparent));
        }

        // Reassigning the params makes the view pick up the size and margin changes made above.
        this.imgMenuSubscription.setLayoutParams(params);
        // Rounded 12dp corners are applied only on non-phone screens; on phones the radius set in
        // the layout stays.
        if (!ScreenConfig.isPhone(getContext())){
            this.cvContainer.setRadius(MetricsHelper.dpToPx(12f));
        }


        // With no member nothing more is set, so the labels keep their layout defaults and no
        // click listener is attached.
        if (krKlass.getMember() != null) {

            if (krKlass.getMember().isTeacher() || krKlass.getMember().isAdministration()) {
                updateTeacherSubscriptionPlan(krKlass);
            } else {
                updateParentSubscriptionPlan(krKlass);
            }
        }
    }


    /**
     * Starts by hiding the card and the "new upgrade type" label, so every early return below
     * leaves the card hidden and only the branches that call setVisibility(VISIBLE) show it.
     */
    public void updateParentSubscriptionPlan(KRKlass krKlass) {
        this.viewMenuSubscriptions.setVisibility(GONE);
        this.lblMenuSubscriptionSubTitleUpgradeToPlan.setVisibility(GONE);
        // A comfort parent with an active licence returns here, before the labels are even reset.
        if ((krKlass.isComfortParent() && krKlass.getLicenceStatus() == KRLicenceStatus.active)) {
            return;
        }
        this.lblMenuSubscriptions.setText(getContext().getString(R.string.str_menupost_subscription));
        this.lblMenuSubscriptionUpgrade.setVisibility(VISIBLE);

        this.imgMenuSubscription.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_circle_subscription));
        this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.blue));

        // The prime store details serve only as a readiness check here: without them the method
        // stops after the generic labels are set.
        SkuDetails primeProduct = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, false);
        // Unlocked or closed klasses and non-parent members also stop here, with the card still
        // hidden.
        if (krKlass.isUnlocked() || krKlass.isClosed() || primeProduct == null || krKlass.getMember() == null || !krKlass.getMember().isParent()) {
            return;
        }


        // Prime members need an active new subscription; without one the card stays hidden. With
        // one, the card shows "manage my plan" and opens that subscription when tapped.
        if (krKlass.getMember().isPrime()) {
            KRSubscription subscription = KRClient.getInstance().getUser().getActiveNewSubscription();
            if (subscription == null) {
                return;
            }
            this.viewMenuSubscriptions.setVisibility(VISIBLE);
            this.lblMenuSubscriptionUpgrade.setText(co.velvovex.klassroom.R.string.subscription_manage_my_plan);
            this.lblMenuSubscriptions.setText(R.string.subscription_prime_type);
            // getName() is used as a string resource id, so it must return a valid resource.
            this.lblSubscriptionType.setText(getContext().getString(subscription.getName()));
            this.lblMenuSubscriptionSubTitle.setVisibility(GONE);

            this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.krOrangeSubscription));
            this.viewMenuSubscriptions.setOnClickListener(v -> {
                if (subscription != null) {
                    openSubscriptions(subscription, krKlass);
                }
            });

        } else {
            // A parent with no subscription falls into the none case with a null subscription and
            // child. That case uses neither value, so no null check is needed there.
            KRSubscription subscription = KRClient.getInstance().getUser().getActiveNewSubscription();
            if (subscription == null) {
                parentSubscriptionMenuLogic(KRSubscriptionType.none, subscription, null, krKlass);
            } else {
                // The subscription's product must be known to the client; an unknown product id
                // leaves the card hidden.
                KRProduct krProduct = KRClient.getInstance().getProductObjects().get(subscription.getProductID());
                if (krProduct == null) {
                    return;
                }

                this.lblMenuSubscriptions.setText(R.string.subscription_prime_type);
                this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.krOrangeSubscription));

                // Family needs no child, since the upgrade text for it names nobody.
                if (subscription.getType() == KRSubscriptionType.family) {
                    parentSubscriptionMenuLogic(subscription.getType(), subscription, null, krKlass);
                } else {

                        // Only plus and prime look for an uncovered child; any other subscription
                        // type shows nothing further.
                        if (subscription.getType() == KRSubscriptionType.plus
                                || subscription.getType() == KRSubscriptionType.prime)
                        {
                        // first child of the member not covered by the current subscription
                        KRStudent krStudent = null;
                        // Picks the first student id, in keySet order, that is neither the
                        // subscription's student nor its other student. Example: students {A, B,
                        // C} with the subscription covering A and B gives C. If all are covered,
                        // or the chosen id is missing from the klass's students map, krStudent
                        // stays null and nothing is shown.
                        for (String studentID : krKlass.getMember().getStudents().keySet()) {
                            if (!studentID.equals(subscription.getStudentID()) && !studentID.equals(subscription.getOtherStudentID())) {
                                krStudent = krKlass.getStudents().get(studentID);
                                break;
                            }
                        }
                        if (krStudent != null) {
                            parentSubscriptionMenuLogic(subscription.getType(), subscription, krStudent, krKlass);
                        }

                    }
                }
            }
        }
    }

        /**
         * Resets to the generic blue labels and hidden card first, so an earlier call's state does
         * not leak. Then either the free-plan offer or the licence status is shown.
         */
        private void updateTeacherSubscriptionPlan(KRKlass krKlass) {
            this.viewMenuSubscriptions.setVisibility(GONE);
            this.lblMenuSubscriptionSubTitleUpgradeToPlan.setVisibility(GONE);
            this.lblMenuSubscriptions.setText(getContext().getString(R.string.str_menupost_subscription));
            this.lblMenuSubscriptionUpgrade.setVisibility(VISIBLE);
            this.imgMenuSubscription.setImageResource(R.drawable.ic_circle_subscription);
            this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.blue));
            // A free plan shows the starter price only when the "klass.starter" product is loaded;
            // otherwise the card stays hidden.
            if (krKlass.getPlan() == KRKlassPlan.free) {
                KRProduct teacherStarterProduct = KRClient.getInstance().getProduct("klass.starter");
                if (teacherStarterProduct != null) {
                    this.viewMenuSubscriptions.setVisibility(VISIBLE);
                    this.lblMenuSubscriptions.setText(R.string.app_name);
                    this.lblSubscriptionType.setText(krKlass.getPlan().toString());
                    this.lblMenuSubscriptionUpgrade.setText(getContext().getString(R.string.discover_klassroom_from_year,teacherStarterProduct.formatPrice()));
                    this.imgMenuSubscription.setImageResource(R.drawable.ic_circle_subscription_blue);
                    this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.blue));
                    this.viewMenuSubscriptions.setOnClickListener(v -> {
                        openTeacherSubscriptionOffers(krKlass);
                    });

                }
            } else if (!OPEN_SOURCE_COVER.equals(this.source) || (krKlass.getLicenceID() != null && krKlass.getLicenceStatus() != KRLicenceStatus.active)) {

                this.viewMenuSubscriptions.setVisibility(VISIBLE);
                if (krKlass.isComfortParent()) {
                    this.lblMenuSubscriptions.setText(R.string.comfort);
                } else {
                    this.lblMenuSubscriptions.setText(R.string.app_name);
                }
                this.lblSubscriptionType.setText(krKlass.getPlan().toString());
                this.lblMenuSubscriptionUpgrade.setText(getContext().getString(R.string.status_licence, krKlass.getLicenceStatus().toString()));
                this.imgMenuSubscription.setImageResource(R.drawable.ic_circle_subscription);
                this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.krOrangeSubscription));
                // The tap does nothing unless the licence exists and is inactive, so menu cards
                // for active licences are display only.
                this.viewMenuSubscriptions.setOnClickListener(v -> {
                    if (krKlass.getLicenceID() != null && krKlass.getLicenceStatus() != KRLicenceStatus.active) {
                        openTeacherSubscriptionOffers(krKlass);
                    }
                });
            }
        }


        //*****************************************************************************************
        //                              PARENT SUB
        //*****************************************************************************************
        private void parentSubscriptionMenuLogic(KRSubscriptionType type, KRSubscription currentSubscription, KRStudent currentChild, KRKlass krKlass) {
            // An active comfort-parent licence shows the licence status instead of any offer, and
            // sets no click listener here.
            if (krKlass.getLicenceStatus() == KRLicenceStatus.active && krKlass.isComfortParent()) {
                this.viewMenuSubscriptions.setVisibility(VISIBLE);
                this.lblMenuSubscriptions.setText(R.string.comfort);
                this.lblSubscriptionType.setText(krKlass.getPlan().toString());
                this.lblMenuSubscriptionUpgrade.setText(getContext().getString(R.string.status_licence, krKlass.getLicenceStatus().toString()));
                this.imgMenuSubscription.setImageResource(R.drawable.ic_circle_subscription);
                this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.krOrangeSubscription));
                return;
            }

            // The monthly flag is true only when a current subscription exists and is monthly, so
            // the none case and the prime details always look up the yearly product.
            SkuDetails primeSubscriptionDetails = KlassroomManager.getInstance().getProductLocally(KRSubscriptionType.prime, false);
            SkuDetails currentSubscriptionDetails = KlassroomManager.getInstance().getProductLocally(type, currentSubscription != null && currentSubscription.isMonthly());
            // Plus upgrades to family; every other type, prime included, is compared against plus.
            KRSubscriptionType newSubscriptionType = type == KRSubscriptionType.plus ? KRSubscriptionType.family : KRSubscriptionType.plus;
            SkuDetails newSubscriptionDetails = KlassroomManager.getInstance().getProductLocally(newSubscriptionType, currentSubscription != null && currentSubscription.isMonthly());

            // Prime details are required even for the family case, because their currency drives
            // the price format.
            if (primeSubscriptionDetails == null) {
                return;
            }

            // The formatter uses the device's default locale for symbols and separators, with the
            // store's currency code; Currency.getInstance throws for an unknown code.
            NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
            Currency currency = Currency.getInstance(primeSubscriptionDetails.currency);
            priceFormat.setCurrency(currency);


            // The "0" default stays for family and none, neither of which reads valueString.
            String valueString = "0";
            if (type == KRSubscriptionType.plus || type == KRSubscriptionType.prime) {
                if (currentSubscriptionDetails == null || newSubscriptionDetails == null) {
                    return;
                }
                // For plus and prime the tap opens the current subscription; currentSubscription
                // is never null on these paths.
                this.viewMenuSubscriptions.setOnClickListener(v -> {
                    if (currentSubscription != null) {
                        openSubscriptions(currentSubscription, krKlass);
                    }
                });
                // monthly price difference of the upgrade
                double value = newSubscriptionDetails.priceValue - currentSubscriptionDetails.priceValue;
                // Yearly prices are spread over 12 months. Example: yearly plus 48.00 and family
                // 72.00 give 24.00 / 12 = 2.00 per month; monthly prices are divided by 1 and so
                // shown as is.
                if (currentSubscription != null && currentSubscription.isMonthly()) {
                    value = value / 1.f;
                } else {
                    value = value / 12.f;
                }
                valueString = priceFormat.format(value);
                this.lblMenuSubscriptions.setTextColor(getResources().getColor(R.color.krOrangeSubscription));
            }

            this.lblSubscriptionType.setVisibility(VISIBLE);
            // Family shows "manage my plan", plus and prime show the per-month upgrade price for
            // the uncovered child, and none shows the free plan with a prime offer.
            switch (type) {
                case family:
                    lblMenuSubscriptions.setText(R.string.subscription_prime_type);
                    this.lblSubscriptionType.setText(getContext().getString(R.string.kr_subtype_family));
                    this.lblMenuSubscriptionUpgrade.setText(getContext().getString(co.velvovex.klassroom.R.string.subscription_manage_my_plan));
                    this.viewMenuSubscriptions.setVisibility(VISIBLE);
                    this.lblMenuSubscriptionSubTitle.setVisibility(GONE);
                    break;

                case prime:
                    lblMenuSubscriptions.setText(R.string.subscription_prime_type);
                    this.lblSubscriptionType.setText(getContext().getString(R.string.kr_subtype_prime).toUpperCase());

                    // currentChild is non-null here because the only caller passing prime or plus
                    // checks krStudent first. styleText gets the full sentence and the
                    // "price/month" substring with bold and blue.
                    this.lblMenuSubscriptionUpgrade.setText(TextUtil.styleText(new SpannableString(getContext().getString(R.string.subscription_upgrade_2_children, currentChild.getFirstName(), valueString)),
                            valueString + "/" + getContext().getString(R.string.month).toLowerCase(), Typeface.BOLD, getResources().getColor(R.color.krBlue), 0));

                    this.viewMenuSubscriptions.setVisibility(VISIBLE);
                    this.lblMenuSubscriptionSubTitle.setVisibility(GONE);
                    break;
                case plus:
                    lblMenuSubscriptions.setText(R.string.subscription_prime_type);
                    this.lblSubscriptionType.setText(getContext().getString(R.string.kr_subtype_plus).toUpperCase());

                    this.lblMenuSubscriptionUpgrade.setText(TextUtil.styleText(new SpannableString(getContext().getString(R.string.subscription_upgrade_2_children, currentChild.getFirstName(), valueString)),
                            valueString + "/" + getContext().getString(R.string.month).toLowerCase(), Typeface.BOLD, getResources().getColor(R.color.krBlue), 0));

                    this.viewMenuSubscriptions.setVisibility(VISIBLE);
                    this.lblMenuSubscriptionSubTitle.setVisibility(GONE);
                    break;

                case none:
                    // Only the none case opens the plan offers; the other cases keep the listener
                    // set above or none.
                    this.viewMenuSubscriptions.setOnClickListener(v -> {
                        openParentSubscriptionOffers(krKlass);
                    });

                    // The list holds one label, so nextInt(1) always returns 0 and the same label
                    // is shown each time.
                    ArrayList<Integer> rLabels = new ArrayList<>(Arrays.asList(
                            R.string.subscription_discover_to_get
                    ));
                    int randomIndex = new Random().nextInt(rLabels.size());
                    Integer rLabel = rLabels.get(randomIndex);

                    // The yearly prime price spread per month: e.g. 59.99 / 12 is about 4.9992,
                    // which the formatter rounds to the currency's own decimals, such as 5.00.
                    String valueStringMonth = priceFormat.format(primeSubscriptionDetails.priceValue / 12.f);
                    this.lblMenuSubscriptions.setText(this.getContext().getString(R.string.subscription_klassroom_basic));
                    this.lblSubscriptionType.setText(R.string.subscription_free);
                    this.lblSubscriptionType.setVisibility(GONE);

                    this.lblMenuSubscriptionUpgrade.setText(TextUtil.styleText(new SpannableString(getContext().getString(rLabel, valueStringMonth)),
                            valueStringMonth + "/" + getContext().getString(R.string.month).toLowerCase(), Typeface.BOLD, getResources().getColor(R.color.krBlue), 0));

                    this.viewMenuSubscriptions.setVisibility(VISIBLE);
                    this.lblMenuSubscriptionUpgrade.setVisibility(VISIBLE);
                    this.imgMenuSubscription.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_circle_subscription_blue));
                    break;

                default:
                    break;
            }
        }

        /**
         * Passes the klass id, the stored source and a fixed navigation root. The cast makes an
         * Activity context a precondition for the slide-right transition.
         */
        private void openTeacherSubscriptionOffers(KRKlass krKlass) {
            Intent intent = new Intent(getContext(), KRTeacherSubPlanActivity.class);
            intent.putExtra("klassID", krKlass.getId());
            intent.putExtra("source", this.source);
            intent.putExtra("navigation_root", "teachersub");

            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        }

        /**
         * Opens the parent plan chooser with the klass id and stored source. The same
         * Activity-context precondition applies, with a slide-up transition.
         */
        private void openParentSubscriptionOffers(KRKlass krKlass) {
            Intent intent = new Intent(getContext(), KRSubscriptionPlanActivity.class);
            intent.putExtra("klassID", krKlass.getId());
            intent.putExtra("source", this.source);
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }

        /**
         * Opens the given subscription's detail screen by id, with the klass id, and uses the same
         * slide transition as the teacher offers.
         */
        private void openSubscriptions(KRSubscription subscription, KRKlass classe) {
            Intent intent = new Intent(getContext(), KRMySubscriptionActivity.class);
            intent.putExtra("klassID", classe.getId());
            intent.putExtra("subscriptionID", subscription.getId());
            getContext().startActivity(intent);
            ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        }

    }
