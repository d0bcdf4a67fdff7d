/*
 * Lists the four onboarding pages, each with a 1-based position and the resource ids for its title
 * string, description string, highlight color, title and description TextViews, text layout and
 * background layout. setupTitleAndDescription reads the title through the application context,
 * styles it with TextUtil.strongify in the page color, and sets both texts in the given view. That
 * view must contain the page's two TextView ids, since the lookups use them directly.
 */
package co.velvovex.klassroom.fragment.onboarding;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.util.TextUtil;

public enum KROnboardingOption {

    //region Onboarding Elements
    BIENVENUE(
            1,
            R.string.bienvenue_sur_klassroom,
            R.string.decouvrez_application,
            R.color.krPurpleDark,
            R.id.onboarding_title,
            R.id.onboarding_description,
            R.layout.onboarding_text_layout,
            R.layout.onboarding_background_first),

    ENSEIGNANTS(
            2,
            R.string.ensegnants,
            R.string.partagez_des_moments,
            R.color.krTurquoise,
            R.id.onboarding_second_title,
            R.id.onboarding_description_second,
            R.layout.onboarding_second_text_layout,
            R.layout.onboarding_background_second),

    PARENTS(
            3,
            R.string.parents,
            R.string.absence_retard_ou_rendez,
            R.color.krOrange,
            R.id.onboarding_third_title,
            R.id.onboarding_description_third,
            R.layout.onboarding_third_text_layout,
            R.layout.onboarding_background_third),

    PRETS(
            4,
            R.string.prets,
            R.string.pour_commencer_creez,
            R.color.krLipstick,
            R.id.onboarding_fourth_title,
            R.id.onboarding_description_fourth,
            R.layout.onboarding_fourth_text_layout,
            R.layout.onboarding_background_fourth);
    //endregion

    private final static String TAG = KROnboardingOption.class.getSimpleName();

    //region Variables

    int fullTitleString;
    /**
     * Color resource id, not a color value; it is resolved with ContextCompat.getColor before
     * styling the title.
     */
    int coloredTextColor;
    /**
     * String resource id, passed straight to TextView.setText(int).
     */
    int descriptionString;
    /**
     * 1-based page number, one more than the constant's ordinal: BIENVENUE 1 through PRETS 4.
     */
    int position;
    /**
     * Looked up with findViewById in the view given to setupTitleAndDescription; each page uses
     * its own id.
     */
    int titleViewId;
    int descriptionViewId;
    int textLayoutRes;
    /**
     * Despite the name, holds a layout resource id, taken from the constructor's colorLayoutRes.
     */
    int backgroundColorLayout;
    //endregion

    //region Initialisation KROnboardingOption
    KROnboardingOption(int position, int fullTitle, int description, int textColor,
                       int titleViewId, int descriptionViewId, int textLayoutRes,
                       int colorLayoutRes) {

        // Parameters come in a different order than the fields; fullTitle goes to fullTitleString
        // and textColor to coloredTextColor.
        this.fullTitleString = fullTitle;
        this.coloredTextColor = textColor;
        this.descriptionString = description;
        this.position = position;
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.textLayoutRes = textLayoutRes;
        // colorLayoutRes is stored here, and getBackgroundColorLayout returns it.
        this.backgroundColorLayout = colorLayoutRes;
    }
    //endregion

    //region getters to onboarding option --> title, description etc ...
    public int getPosition() {
        return this.position;
    }

    public int getFullTitleString() {
        return this.fullTitleString;
    }

    public int getDescriptionString() {
        return this.descriptionString;
    }

    public int getColoredTextColor() {
        return this.coloredTextColor;
    }

    public int getTitleViewId() {
        return this.titleViewId;
    }

    public int getDescriptionViewId() {
        return this.descriptionViewId;
    }

    public int getTextLayoutRes() {
        return this.textLayoutRes;
    }

    public int getBackgroundColorLayout() {
        return this.backgroundColorLayout;
    }
    //endregion

    //region Affect the corresponding title and description to the corresponding onboarding option
    public static void setupTitleAndDescription(KROnboardingOption onboardingOption, View view) {

        // get string value
        String titleStr = KRApplication.getContext().getString(onboardingOption.getFullTitleString());

        //colored title
        SpannableString content = TextUtil.strongify(titleStr,
                ContextCompat.getColor(KRApplication.getContext(), onboardingOption.getColoredTextColor()),
                false);

        // Fill titles and description view
        ((TextView) view.findViewById(onboardingOption.getTitleViewId())).setText(content);
        ((TextView) view.findViewById(onboardingOption.getDescriptionViewId())).setText(onboardingOption.getDescriptionString());

    }
    //endregion
}
