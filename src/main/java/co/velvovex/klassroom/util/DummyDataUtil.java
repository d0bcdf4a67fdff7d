/*
 * Builds and caches the display models for teacher subscription plans, photo-book ("klassbook")
 * products and a klassbook question list. It combines localized strings, drawables and colors from
 * an Android Context with prices, currency symbols and metadata from the product map of the
 * KRClient singleton. Each getter of a cached model fills its static field on a first call and
 * then returns the stored objects. getKlassbookProductById and getBookProducts build new
 * KRKlassbookProduct objects on every call, and getKlassbookProducts embeds those objects in its
 * models. getKlassbookProductByType only reads what getKlassbookProducts stored, so it returns
 * null for every type until that method has run.
 */
package co.velvovex.klassroom.util;

import android.content.Context;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductModel;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.model.klassbook.KRQuestionsModel;
import co.velvovex.klassroom.model.subscription_plans.Feature;
import co.velvovex.klassroom.model.subscription_plans.Features;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Static-only helper with no instance members. All of its state lives in static fields shared by
 * every caller in the process, and each getter hands out the cached objects themselves rather than
 * copies.
 */
public class DummyDataUtil {

    /**
     * One list per plan. Each list ends up holding three Features groups, in this order:
     * professors (purple), klassboard (orange) and parents (blue). Lines are appended during the
     * build in getTeacherSubscriptionOffers and are never cleared there.
     */
    private static ArrayList<Features> featuresWithTypeFree = new ArrayList<>();
    private static ArrayList<Features> featuresWithTypeInitial = new ArrayList<>();
    private static ArrayList<Features> featuresWithTypeStandard = new ArrayList<>();
    private static ArrayList<Features> featuresWithTypeFull = new ArrayList<>();
    private static ArrayList<Features> featuresWithTypePlus = new ArrayList<>();
    /**
     * Working list for the group under construction. The first group appends to this initial list.
     * Before each later group the field is pointed at a new ArrayList, because every Features
     * object keeps the list it was given.
     */
    private static ArrayList<Feature> features = new ArrayList<>();

    /**
     * Each offer stays null until the build block in getTeacherSubscriptionOffers assigns it.
     * After that, the switch at the end of the method returns these objects.
     */
    private static Offer offersFree = null;
    private static Offer offersInitial = null;
    private static Offer offersStandard = null;
    private static Offer offersFull = null;
    private static Offer offersPlus = null;

    /**
     * List returned to callers of getKlassbookProducts. It is cleared and refilled whenever that
     * method's rebuild condition holds.
     */
    private static ArrayList<KRKlassbookProductModel> klassbookProducts = new ArrayList<>();
    /**
     * Assigned only in getKlassbookProducts, and only when the matching product key exists.
     * getKlassbookProductByType returns these fields as they stand.
     */
    private static KRKlassbookProductModel digitalKlassbook = null;
    private static KRKlassbookProductModel miniKlassbook = null;
    private static KRKlassbookProductModel softKlassbook = null;
    private static KRKlassbookProductModel hardKlassbook = null;

    /**
     * Filled once by getKlassbookQuestions. Emptiness of this list is the only signal that it has
     * not been built yet.
     */
    private static ArrayList<KRQuestionsModel> questionsModels = new ArrayList<>();

    /**
     * Builds all five offers on the first call and returns the one for the requested type. Strings
     * and colors are resolved through the context passed on that first call, so later calls reuse
     * the stored text even if they pass another context or the locale has changed. Every offer
     * reads prices from KRClient's product map, so the needed keys must already be present when
     * this runs: klass.starter, klass.standard, klass.plus, their .comfort variants,
     * klass.full.comfort and klass.free.
     */
    public static Offer getTeacherSubscriptionOffers(KRTeacherSubscriptions teacherSubscriptionType, Context context) {

        // DecimalFormat with no pattern uses the default locale's number pattern, which keeps at
        // most three fraction digits and the local separator. For example, 0.065 is shown as
        // "0.065" in an English locale and as "0,065" where a comma is the decimal separator.
        DecimalFormat decimalFormat = new DecimalFormat();

        // The block runs while any of offersFree, offersInitial, offersStandard or offersPlus is
        // null. offersFull is assigned inside the same block, so one complete pass sets all five
        // offers before the switch runs.
        if (offersFree == null || offersInitial == null || offersStandard == null  || offersPlus == null) {

            // The professors group for the free plan has fifteen entries. Each Feature pairs a
            // label with a plain string, a resource string formatted with the literal numbers
            // given, or a boolean flag. The Feature constructor overload is chosen by the type of
            // the second argument.
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_photo), "10"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_video), context.getString(R.string.lbl_teacher_subscription_max_video_free, 1, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_multi_attach), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_surveys), context.getString(R.string.lbl_teacher_subscription_surveys_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_support), context.getString(R.string.lbl_teacher_subscription_support_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_data_restoration), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_storage), context.getString(R.string.lbl_teacher_subscription_storage_free, 1)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_members_klass), "60"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_third_party), context.getString(R.string.lbl_teacher_subscription_third_party_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_klasswork), context.getString(R.string.lbl_teacher_subscription_klasswork_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_videoconference), context.getString(R.string.lbl_teacher_subscription_videoconference_free, 20, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_rich_text), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_export), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_call_managment), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_private_conversation), true));

            // The group stores the resolved color int and this exact list object. That is why the
            // next line replaces features instead of clearing it: clearing would empty the group
            // that was just added.
            featuresWithTypeFree.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_proffessors), context.getResources().getColor(R.color.krPurple), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_consulting), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages), true));
            // The SMS rate goes through decimalFormat before it fills the same format resource in
            // every plan. The rates are 0.08 for free, 0.07 for initial, 0.065 for standard and
            // full, and 0.06 for plus.
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages_sms), context.getString(R.string.lbl_teacher_subscription_sending_messages_sms_free, decimalFormat.format(0.08))));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_attandace_report), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_conversation_klassboard), false));

            featuresWithTypeFree.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_klassboard), context.getResources().getColor(R.color.krOrange), features));

            // Third group of the plan: the parents entries. It comes last, so each plan's list
            // always holds exactly three groups in the order professors, klassboard, parents.
            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_web_access), context.getString(R.string.lbl_teacher_subscription_web_access_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_mob_access), context.getString(R.string.lbl_teacher_subscription_mob_access_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_parent_support), context.getString(R.string.lbl_teacher_subscription_parent_support_free)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_photo_video), context.getString(R.string.lbl_teacher_subscription_photo_video_free)));

            featuresWithTypeFree.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_parents), context.getResources().getColor(R.color.krBlue), features));

            // Price difference between each plan's comfort variant and its base product
            double initialDiff = KRClient.getInstance().getProductObjects().get("klass.starter.comfort").getPrice() - KRClient.getInstance().getProductObjects().get("klass.starter").getPrice();
            // initialDiff, standardDiff and plusDiff each subtract a plan's base price from its
            // comfort price. They are used only as ratios for the int argument of the standard,
            // full and plus offers. For example, starter 5 and starter.comfort 15 give initialDiff
            // 10. A key missing from the product map makes get return null, and the chained
            // getPrice then throws NullPointerException.
            double standardDiff = KRClient.getInstance().getProductObjects().get("klass.standard.comfort").getPrice() - KRClient.getInstance().getProductObjects().get("klass.standard").getPrice();
            double plusDiff = KRClient.getInstance().getProductObjects().get("klass.plus.comfort").getPrice() - KRClient.getInstance().getProductObjects().get("klass.plus").getPrice();

            // The free offer uses a literal price of 0.0 but takes its currency symbol from
            // klass.starter. Its short price description is empty, its int argument is fixed at 0,
            // it lists five option string ids, and it carries the klass.free product object.
            offersFree = new Offer(context.getString(R.string.lbl_teacher_subscription_plan_free), KRTeacherSubscriptions.FREE, 0.0, KRClient.getInstance().getProductObjects().get("klass.starter").getSymbol(), context.getString(R.string.lbl_teacher_subscription_description_free), context.getString(R.string.lbl_teacher_subscription_price_description_free), "", 0, new int[] {R.string.teacher_subscription_option_1_free, R.string.teacher_subscription_option_2_free, R.string.teacher_subscription_option_4_free, R.string.teacher_subscription_option_5_free, R.string.teacher_subscription_option_6_free}, R.string.lbl_teacher_subscription_additional_free, featuresWithTypeFree, KRClient.getInstance().getProductObjects().get("klass.free"));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_photo), "20"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_video), context.getString(R.string.lbl_teacher_subscription_max_video_initial, 1, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_multi_attach), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_surveys), context.getString(R.string.lbl_teacher_subscription_surveys_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_support), context.getString(R.string.lbl_teacher_subscription_support_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_data_restoration), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_storage), context.getString(R.string.lbl_teacher_subscription_storage_initial, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_members_klass), "100"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_third_party), context.getString(R.string.lbl_teacher_subscription_third_party_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_klasswork), context.getString(R.string.lbl_teacher_subscription_klasswork_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_videoconference), context.getString(R.string.lbl_teacher_subscription_videoconference_initial, 20, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_rich_text), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_export), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_call_managment), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_private_conversation), true));

            // The initial plan's groups mirror the free plan's labels with higher limits and more
            // enabled flags. They go into featuresWithTypeInitial, so no Feature list is shared
            // with the free offer.
            featuresWithTypeInitial.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_proffessors), context.getResources().getColor(R.color.krPurple), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_consulting), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages_sms), context.getString(R.string.lbl_teacher_subscription_sending_messages_sms_free, decimalFormat.format(0.07))));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_attandace_report), false));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_conversation_klassboard), false));

            featuresWithTypeInitial.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_klassboard), context.getResources().getColor(R.color.krOrange), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_web_access), context.getString(R.string.lbl_teacher_subscription_web_access_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_mob_access), context.getString(R.string.lbl_teacher_subscription_mob_access_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_parent_support), context.getString(R.string.lbl_teacher_subscription_parent_support_initial)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_photo_video), context.getString(R.string.lbl_teacher_subscription_photo_video_initial)));

            featuresWithTypeInitial.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_parents), context.getResources().getColor(R.color.krBlue), features));

            // The initial offer's price, symbol and product all come from klass.starter. Its int
            // argument is fixed at 0, so the base plan of the ratio calculation carries no derived
            // value. It lists seven option string ids.
            offersInitial  = new Offer(context.getString(R.string.lbl_teacher_subscription_plan_initial), KRTeacherSubscriptions.INITIAL, KRClient.getInstance().getProductObjects().get("klass.starter").getPrice(), KRClient.getInstance().getProductObjects().get("klass.starter").getSymbol(), context.getString(R.string.lbl_teacher_subscription_description_initial), context.getString(R.string.lbl_teacher_subscription_price_description_initial), context.getString(R.string.lbl_teacher_subscription_price_description_short_initial), 0, new int[] {R.string.teacher_subscription_option_1_initial,
                    R.string.teacher_subscription_option_3_initial, R.string.teacher_subscription_option_4_initial,
                    R.string.teacher_subscription_option_5_initial, R.string.teacher_subscription_option_6_initial,
                    R.string.teacher_subscription_option_7_initial, R.string.teacher_subscription_option_8_initial}, R.string.lbl_teacher_subscription_additional_initial, featuresWithTypeInitial, KRClient.getInstance().getProductObjects().get("klass.starter"));

            // Professors group for the standard plan. Its limit values and format arguments (2 and
            // 5 for video, 10 for storage, 30 and 8 for videoconference) are passed straight into
            // the resource strings.
            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_photo), "36"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_video), context.getString(R.string.lbl_teacher_subscription_max_video_standard, 2, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_multi_attach), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_surveys), context.getString(R.string.lbl_teacher_subscription_surveys_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_support), context.getString(R.string.lbl_teacher_subscription_support_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_data_restoration), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_storage), context.getString(R.string.lbl_teacher_subscription_storage_standard, 10)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_members_klass), "200"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_third_party), context.getString(R.string.lbl_teacher_subscription_third_party_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_klasswork), context.getString(R.string.lbl_teacher_subscription_klasswork_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_videoconference), context.getString(R.string.lbl_teacher_subscription_videoconference_standard, 30, 8)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_rich_text), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_export), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_call_managment), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_private_conversation), true));

            featuresWithTypeStandard.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_proffessors), context.getResources().getColor(R.color.krPurple), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_consulting), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages), true));
            // The standard plan is the first to set the attendance report and klassboard
            // conversation flags to true. The full and plus plans keep them true.
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages_sms), context.getString(R.string.lbl_teacher_subscription_sending_messages_sms_free, decimalFormat.format(0.065))));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_attandace_report), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_conversation_klassboard), true));

            featuresWithTypeStandard.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_klassboard), context.getResources().getColor(R.color.krOrange), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_web_access), context.getString(R.string.lbl_teacher_subscription_web_access_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_mob_access), context.getString(R.string.lbl_teacher_subscription_mob_access_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_parent_support), context.getString(R.string.lbl_teacher_subscription_parent_support_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_photo_video), context.getString(R.string.lbl_teacher_subscription_photo_video_standard)));

            featuresWithTypeStandard.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_parents), context.getResources().getColor(R.color.krBlue), features));

            // The int argument is (int)(100 - standardDiff / initialDiff * 100). For example,
            // initialDiff 10 and standardDiff 8 give 100 - 80 = 20. standardDiff 8.55 gives 14.5,
            // and the cast truncates that to 14. If initialDiff is 0, the double division yields
            // infinity or NaN, and the cast turns them into Integer.MIN_VALUE, Integer.MAX_VALUE
            // or 0.
            offersStandard = new Offer(context.getString(R.string.lbl_teacher_subscription_plan_stundard), KRTeacherSubscriptions.STANDARD, KRClient.getInstance().getProductObjects().get("klass.standard").getPrice(), KRClient.getInstance().getProductObjects().get("klass.standard").getSymbol(), context.getString(R.string.lbl_teacher_subscription_description_standard), context.getString(R.string.lbl_teacher_subscription_price_description_standard), context.getString(R.string.lbl_teacher_subscription_price_description_short_standard), (int)(100 - ((standardDiff/initialDiff) * 100)), new int[] {R.string.teacher_subscription_option_10_standard, R.string.teacher_subscription_option_9_standard, R.string.teacher_subscription_option_2_standard,
                    R.string.teacher_subscription_option_3_standard, R.string.teacher_subscription_option_4_standard,
                    R.string.teacher_subscription_option_5_standard, R.string.teacher_subscription_option_6_standard,
                    R.string.teacher_subscription_option_7_standard, R.string.teacher_subscription_option_8_standard}, R.string.lbl_teacher_subscription_additional_standard, featuresWithTypeStandard, KRClient.getInstance().getProductObjects().get("klass.standard"));

            // The full plan's three groups repeat the standard plan's entries one for one. They
            // are built as new lists, so editing one offer's features never changes the other's.
            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_photo), "36"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_video), context.getString(R.string.lbl_teacher_subscription_max_video_standard, 2, 5)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_multi_attach), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_surveys), context.getString(R.string.lbl_teacher_subscription_surveys_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_support), context.getString(R.string.lbl_teacher_subscription_support_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_data_restoration), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_storage), context.getString(R.string.lbl_teacher_subscription_storage_standard, 10)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_members_klass), "200"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_third_party), context.getString(R.string.lbl_teacher_subscription_third_party_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_klasswork), context.getString(R.string.lbl_teacher_subscription_klasswork_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_videoconference), context.getString(R.string.lbl_teacher_subscription_videoconference_standard, 30, 8)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_rich_text), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_export), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_call_managment), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_private_conversation), true));

            featuresWithTypeFull.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_proffessors), context.getResources().getColor(R.color.krPurple), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_consulting), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages_sms), context.getString(R.string.lbl_teacher_subscription_sending_messages_sms_free, decimalFormat.format(0.065))));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_attandace_report), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_conversation_klassboard), true));

            featuresWithTypeFull.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_klassboard), context.getResources().getColor(R.color.krOrange), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_web_access), context.getString(R.string.lbl_teacher_subscription_web_access_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_mob_access), context.getString(R.string.lbl_teacher_subscription_mob_access_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_parent_support), context.getString(R.string.lbl_teacher_subscription_parent_support_standard)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_photo_video), context.getString(R.string.lbl_teacher_subscription_photo_video_standard)));

            featuresWithTypeFull.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_parents), context.getResources().getColor(R.color.krBlue), features));

            // Price, symbol and product come from klass.full.comfort. The description texts,
            // option ids, additional text and the int argument are the standard plan's, and the
            // int is still computed from standardDiff. Only the title and the features list differ
            // from the standard offer.
            offersFull = new Offer(context.getString(R.string.lbl_teacher_subscription_plan_full), KRTeacherSubscriptions.FULL, KRClient.getInstance().getProductObjects().get("klass.full.comfort").getPrice(), KRClient.getInstance().getProductObjects().get("klass.full.comfort").getSymbol(), context.getString(R.string.lbl_teacher_subscription_description_standard), context.getString(R.string.lbl_teacher_subscription_price_description_standard), context.getString(R.string.lbl_teacher_subscription_price_description_short_standard), (int)(100 - ((standardDiff/initialDiff) * 100)), new int[] {R.string.teacher_subscription_option_10_standard, R.string.teacher_subscription_option_9_standard, R.string.teacher_subscription_option_2_standard,
                    R.string.teacher_subscription_option_3_standard, R.string.teacher_subscription_option_4_standard,
                    R.string.teacher_subscription_option_5_standard, R.string.teacher_subscription_option_6_standard,
                    R.string.teacher_subscription_option_7_standard, R.string.teacher_subscription_option_8_standard}, R.string.lbl_teacher_subscription_additional_standard, featuresWithTypeFull, KRClient.getInstance().getProductObjects().get("klass.full.comfort"));

            // Professors group for the plus plan, with the highest limits of the five plans: 400
            // members, storage argument 20, and video arguments 3 and 10.
            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_photo), "36"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_max_video), context.getString(R.string.lbl_teacher_subscription_max_video_plus, 3, 10)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_multi_attach), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_surveys), context.getString(R.string.lbl_teacher_subscription_surveys_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_support), context.getString(R.string.lbl_teacher_subscription_support_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_data_restoration), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_storage), context.getString(R.string.lbl_teacher_subscription_storage_plus, 20)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_members_klass), "400"));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_third_party), context.getString(R.string.lbl_teacher_subscription_third_party_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_klasswork), context.getString(R.string.lbl_teacher_subscription_klasswork_plus)));
            // Unlike the other plans, the plus videoconference text is read without format
            // arguments.
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_videoconference), context.getString(R.string.lbl_teacher_subscription_videoconference_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_rich_text), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_export), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_call_managment), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_private_conversation), true));

            featuresWithTypePlus.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_proffessors), context.getResources().getColor(R.color.krPurple), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_consulting), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages), true));
            // 0.06 is the lowest SMS rate passed in any plan. decimalFormat renders it as "0.06"
            // in an English locale.
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_sending_messages_sms), context.getString(R.string.lbl_teacher_subscription_sending_messages_sms_free, decimalFormat.format(0.06))));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_attandace_report), true));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_conversation_klassboard), true));

            featuresWithTypePlus.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_klassboard), context.getResources().getColor(R.color.krOrange), features));

            features = new ArrayList<>();
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_web_access), context.getString(R.string.lbl_teacher_subscription_web_access_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_mob_access), context.getString(R.string.lbl_teacher_subscription_mob_access_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_parent_support), context.getString(R.string.lbl_teacher_subscription_parent_support_plus)));
            features.add(new Feature(context.getString(R.string.lbl_teacher_subscription_photo_video), context.getString(R.string.lbl_teacher_subscription_photo_video_plus)));

            featuresWithTypePlus.add(new Features(context.getString(R.string.lbl_teacher_subscription_plan_for_parents), context.getResources().getColor(R.color.krBlue), features));

            // The int argument uses plusDiff over the same initialDiff. For example, initialDiff
            // 10 and plusDiff 6 give 100 - 60 = 40. Price, symbol and product come from
            // klass.plus, and the offer lists four option string ids.
            offersPlus = new Offer(context.getString(R.string.lbl_teacher_subscription_plan_plus), KRTeacherSubscriptions.PLUS, KRClient.getInstance().getProductObjects().get("klass.plus").getPrice(), KRClient.getInstance().getProductObjects().get("klass.plus").getSymbol(), context.getString(R.string.lbl_teacher_subscription_description_plus), context.getString(R.string.lbl_teacher_subscription_price_description_plus), context.getString(R.string.lbl_teacher_subscription_price_description_short_plus), (int)(100 - ((plusDiff/initialDiff) * 100)), new int[] {R.string.teacher_subscription_option_2_more, R.string.teacher_subscription_option_3_more, R.string.teacher_subscription_option_4_more,
                    R.string.teacher_subscription_option_5_more}, R.string.lbl_teacher_subscription_additional_more, featuresWithTypePlus, KRClient.getInstance().getProductObjects().get("klass.plus"));
        }

        // Switching on a null enum throws NullPointerException. That happens only after the build
        // block has already run.
        switch (teacherSubscriptionType) {
            case FREE:
                return offersFree;
            case INITIAL:
                return offersInitial;
            case STANDARD:
                return offersStandard;
            case FULL:
                return offersFull;
            case PLUS:
                return offersPlus;
            // Reached only by an enum constant not listed above. Such a caller gets null, not an
            // offer.
            default:
                return null;
        }
    }

    /**
     * Reads the cached models and builds nothing. The result is null until getKlassbookProducts
     * has assigned the matching field, and stays null if that product key was absent when it ran.
     * A null productType throws NullPointerException in the switch.
     */
    public static KRKlassbookProductModel getKlassbookProductByType(KRKlassbookProductType productType) {
        switch (productType) {
            case DIGITAL:
                return digitalKlassbook;
            case MINI:
                return miniKlassbook;
            case SOFT:
                return softKlassbook;
            case HARD:
                return hardKlassbook;
            default:
                return null;
        }
    }

    /**
     * Returns a new list on every call, holding one KRKlassbookProduct per map entry whose id
     * starts with "kb.". Entries flagged as deleted are included, since only the prefix is
     * checked. The list order follows the iteration order of the product map's values.
     */
    public static ArrayList<KRKlassbookProduct> getBookProducts(){
        ArrayList<KRKlassbookProduct> products = new ArrayList<>();
        for (KRProduct product : KRClient.getInstance().getProductObjects().values()) {
            // Matching is on the literal "kb." prefix and is case-sensitive. Ids such as
            // "kb.digital", "kb.a5.soft" and "kb.a4.hard" all pass.
            if (product.getId().startsWith("kb.")) {

                // Looks the product up again by its own id, so every field is filled through the
                // same defaults as a direct call to getKlassbookProductById.
                products.add(getKlassbookProductById(product.getId()));
            }
        }
        return products;
    }

    /**
     * Turns a raw KRProduct into a new KRKlassbookProduct. Id, price, symbol, title and the
     * deleted and digital flags are copied as they are. Meta values fall back to fixed defaults
     * when the key is absent. For example, meta holding only page 0.4 yields pricePerPage 0.4,
     * shippingPrice 5, format "", minPages 24 and teacherDiscount 0.2.
     */
    public static KRKlassbookProduct getKlassbookProductById(String id) {
        KRProduct productById = KRClient.getInstance().getProductObjects().get(id);
        // An unknown id returns null instead of throwing. Callers that add the result to a list
        // therefore add a null element.
        if (productById == null) return null;
        KRKlassbookProduct product = new KRKlassbookProduct();
        product.setId(productById.getId());
        product.setPrice(productById.getPrice());
        product.setSymbol(productById.getSymbol());
        product.setTitle(productById.getTitle());
        product.setShippingPrice(productById.getMeta().optDouble("shipping", 5));
        product.setPricePerPage(productById.getMeta().optDouble("page", 0.5));
        product.setFormat(productById.getMeta().optString("format", ""));
        // The page maximum is always 100, whatever the product's meta holds. Only the minimum is
        // read from meta.
        product.setMaxPages(100);
        product.setMinPages(productById.getMeta().optInt("minPages", 24));
        // The default of 0.2 applies to every product here, including the digital one.
        // getKlassbookProducts instead uses 0 as the digital product's default.
        product.setTeacherDiscount(productById.getMeta().optDouble("teacher_discount", 0.2));
        product.setDeleted(productById.isDeleted());
        product.setDigital(productById.isDigital());
        return product;
    }


    /**
     * Builds the klassbook display models and returns the shared list. Digital, mini and hard
     * models are appended in that order, each only when its product key exists in KRClient's map.
     * A missing key leaves that field null and its model out of the list.
     */
    public static ArrayList<KRKlassbookProductModel> getKlassbookProducts(final Context context) {
        // The rebuild runs whenever any of the four model fields is null, and it reassigns each
        // field whose product exists.
        if (digitalKlassbook == null || miniKlassbook == null || softKlassbook == null || hardKlassbook == null) {
            // Clearing first keeps a rebuild from appending a second copy of each model.
            klassbookProducts.clear();
            if (KRClient.getInstance().getProductObjects().get("kb.digital") != null) {
                // Digital defaults differ from the printed books. The teacher_discount, page and
                // shipping defaults are all 0, the minimum page count is a literal 24 rather than
                // read from meta, and the shipping cost text is a fixed resource with no amount.
                // The format falls back to the localized format label when meta has none.
                digitalKlassbook = new KRKlassbookProductModel(KRKlassbookProductType.DIGITAL,
                        context.getResources().getDrawable(R.drawable.img_klassbook_digital),
                        context.getString(R.string.lbl_klassbook_digital_title),
                        KRClient.getInstance().getProductObjects().get("kb.digital").getPrice(),
                        KRClient.getInstance().getProductObjects().get("kb.digital").getMeta().optDouble("teacher_discount", 0),
                        context.getString(R.string.lbl_klassbook_digital_description), null,
                        context.getString(R.string.lbl_klassbook_digital_delivery),
                        context.getString(R.string.lbl_klassbook_digital_shipping_cost), 24, 100,
                        context.getString(R.string.lbl_klassbook_digital_format),
                        KRClient.getInstance().getProductObjects().get("kb.digital").getMeta().optString("format", context.getString(R.string.lbl_klassbook_digital_format)),
                        KRClient.getInstance().getProductObjects().get("kb.digital").getMeta().optDouble("page", 0),
                        KRClient.getInstance().getProductObjects().get("kb.digital").getMeta().optDouble("shipping", 0),
                        KRClient.getInstance().getProductObjects().get("kb.digital").getSymbol(),
                        context.getString(R.string.lbl_klassbook_digital_format), getKlassbookProductById("kb.digital"), R.color.krCoral );
                klassbookProducts.add(digitalKlassbook);
            }

            // kb.a5.soft backs the MINI model. It uses the soft-cover drawable and the mini
            // strings.
            if (KRClient.getInstance().getProductObjects().get("kb.a5.soft") != null) {
                // The shipping cost text formats the meta shipping value through the product's
                // formatAmount, and that lookup passes no default. Separately, the numeric
                // shipping defaults to 5, page price to 0.5, teacher discount to 0.2 and minimum
                // pages to 24.
                miniKlassbook = new KRKlassbookProductModel(KRKlassbookProductType.MINI,
                        context.getResources().getDrawable(R.drawable.img_klassbook_soft),
                        context.getString(R.string.lbl_klassbook_mini_title),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getPrice(),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getMeta().optDouble("teacher_discount", 0.2),
                        context.getString(R.string.lbl_klassbook_mini_description),
                        null, context.getString(R.string.lbl_klassbook_mini_delivery),
                        context.getString(R.string.lbl_klassbook_mini_shipping_cost,
                                KRClient.getInstance().getProductObjects().get("kb.a5.soft").formatAmount(KRClient.getInstance().getProductObjects().get("kb.a5.soft").getMeta().optDouble("shipping"))),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getMeta().optInt("minPages", 24), 100,
                        context.getString(R.string.lbl_klassbook_mini_format),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getMeta().optString("format", context.getString(R.string.lbl_klassbook_mini_format)),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getMeta().optDouble("page", 0.5),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getMeta().optDouble("shipping", 5),
                        KRClient.getInstance().getProductObjects().get("kb.a5.soft").getSymbol(),
                        context.getString(R.string.lbl_klassbook_mini_paper), getKlassbookProductById("kb.a5.soft"), R.color.krLightOrange);
                klassbookProducts.add(miniKlassbook);
            }

            // kb.a4.hard backs the HARD model, with its own drawable, title, description, format
            // and paper labels.
            if (KRClient.getInstance().getProductObjects().get("kb.a4.hard") != null) {
                // It reuses the mini shipping cost resource but fills it with kb.a4.hard's own
                // formatted shipping amount. Its numeric defaults match the mini model: 0.2
                // discount, 24 minimum pages, 0.5 per page and 5 shipping.
                hardKlassbook = new KRKlassbookProductModel(KRKlassbookProductType.HARD,
                        context.getResources().getDrawable(R.drawable.img_book_hard),
                        context.getString(R.string.lbl_klassbook_hard_title),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getPrice(),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getMeta().optDouble("teacher_discount", 0.2),
                        context.getString(R.string.lbl_klassbook_hard_description),
                        null, context.getString(R.string.lbl_klassbook_hard_delivery),
                        context.getString(R.string.lbl_klassbook_mini_shipping_cost,
                                KRClient.getInstance().getProductObjects().get("kb.a4.hard").formatAmount(KRClient.getInstance().getProductObjects().get("kb.a4.hard").getMeta().optDouble("shipping"))),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getMeta().optInt("minPages", 24), 100,
                        context.getString(R.string.lbl_klassbook_hard_format),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getMeta().optString("format", context.getString(R.string.lbl_klassbook_hard_format)),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getMeta().optDouble("page", 0.5),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getMeta().optDouble("shipping", 5),
                        KRClient.getInstance().getProductObjects().get("kb.a4.hard").getSymbol(),
                        context.getString(R.string.lbl_klassbook_hard_paper), getKlassbookProductById("kb.a4.hard"), R.color.krBlue);
                klassbookProducts.add(hardKlassbook);
            }
        }

        // Returns the static list itself, so any change a caller makes to it persists for later
        // callers until the next rebuild clears it.
        return klassbookProducts;
    }

    /**
     * Fills six question and answer pairs on the first call, using that call's context. Every
     * later call returns the same list object without reading the context. Strings therefore keep
     * the first call's locale, and a caller who empties the list causes it to be refilled.
     */
    public static ArrayList<KRQuestionsModel> getKlassbookQuestions(Context context) {
        if (questionsModels.isEmpty()) {
            questionsModels.add(new KRQuestionsModel(context.getString(R.string.lbl_klassbook_question_1), context.getString(R.string.lbl_klassbook_answer_1)));
            questionsModels.add(new KRQuestionsModel(context.getString(R.string.lbl_klassbook_question_2), context.getString(R.string.lbl_klassbook_answer_2)));
            questionsModels.add(new KRQuestionsModel(context.getString(R.string.lbl_klassbook_question_3), context.getString(R.string.lbl_klassbook_answer_3)));
            questionsModels.add(new KRQuestionsModel(context.getString(R.string.lbl_klassbook_question_4), context.getString(R.string.lbl_klassbook_answer_4)));
            questionsModels.add(new KRQuestionsModel(context.getString(R.string.lbl_klassbook_question_5), context.getString(R.string.lbl_klassbook_answer_5)));
            questionsModels.add(new KRQuestionsModel(context.getString(R.string.lbl_klassbook_question_6), context.getString(R.string.lbl_klassbook_answer_6)));
        }
        return questionsModels;
    }
}
