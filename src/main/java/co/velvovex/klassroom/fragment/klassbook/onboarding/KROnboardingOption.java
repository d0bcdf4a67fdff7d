/*
 * Describes the three onboarding pages (PRINT, LAYOUT, EDIT) as constants. Each carries a
 * position, two layout resource IDs and two parallel sets of title, subtitle, description and
 * image resources. A caller picks a constant with getOptionByIndex and passes it, with an inflated
 * page root, to setupTitleAndDescription. That method resolves the strings through the application
 * context and fills four views, and its boolean argument decides which resource set is shown. No
 * state is kept between calls.
 */
package co.velvovex.klassroom.fragment.klassbook.onboarding;

import android.view.View;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

/**
 * Enumeration class that keeps all info's about onboarding options
 */
public enum KROnboardingOption {
    /**
     * PRINT uses the same drawable in both resource sets, so only its texts differ between
     * teachers or team leads and other users.
     */
    PRINT(0, R.layout.onboarding_kb_text_print, R.layout.onboarding_background_kb_print,
            R.string.str_kb_onboarding_print_tittle_teacher,
            R.string.str_kb_onboarding_print_subtittle_teacher,
            R.string.str_kb_onboarding_print_desc_teacher, R.drawable.onboarding_kb_print,
            R.string.str_kb_onboarding_print_tittle,
            R.string.str_kb_onboarding_print_subtittle,
            R.string.str_kb_onboarding_print_desc, R.drawable.onboarding_kb_print),
    /**
     * Each position argument equals the constant's declaration index (0, 1, 2), which keeps it
     * consistent with getOptionByIndex; adding or reordering constants must keep the two in step.
     */
    LAYOUT(1, R.layout.onboarding_kb_text_layout, R.layout.onboarding_background_kb_layout,
            R.string.str_kb_onboarding_layout_tittle_teacher,
            R.string.str_kb_onboarding_layout_subtittle_teacher,
            R.string.str_kb_onboarding_layout_desc_teacher, R.drawable.ic_hart_in_circle,
            R.string.str_kb_onboarding_layout_tittle,
            R.string.str_kb_onboarding_layout_subtittle,
            R.string.str_kb_onboarding_layout_desc, R.drawable.onboarding_kb_layout),
    EDIT(2, R.layout.onboarding_kb_text_edit, R.layout.onboarding_background_kb_edit,
            R.string.str_kb_onboarding_editing_tittle_teacher,
            R.string.str_kb_onboarding_editing_subtittle_teacher,
            R.string.str_kb_onboarding_editing_desc_teacher,
            R.drawable.img_onboarding_teacher_s3,
            R.string.str_kb_onboarding_editing_tittle,
            R.string.str_kb_onboarding_editing_subtittle,
            R.string.str_kb_onboarding_editing_desc, R.drawable.onboarding_kb_edit);

    private static final String TAG = KROnboardingOption.class.getSimpleName();
    /**
     * position is the page index and the rest are Android resource IDs. The four fields without
     * the Parent suffix are filled from the resources named for teachers and are shown when
     * setupTitleAndDescription gets true; the four with the suffix are shown otherwise.
     */
    int position, textLayoutRes, backgroundColorLayout,
            firstTitleString, fullTitleString, descriptionString, imgRes,
            firstTitleStringParent, fullTitleStringParent, descriptionStringParent, imgResParent;

    public int getPosition() {
        return position;
    }

    public int getTextLayoutRes() {
        return textLayoutRes;
    }

    public int getBackgroundColorLayout() {
        return backgroundColorLayout;
    }

    public int getFirstTitleString() {
        return firstTitleString;
    }

    public int getFullTitleString() {
        return fullTitleString;
    }

    public int getDescriptionString() {
        return descriptionString;
    }

    public int getImgRes() {
        return imgRes;
    }

    public int getFirstTitleStringParent() {
        return firstTitleStringParent;
    }

    public int getFullTitleStringParent() {
        return fullTitleStringParent;
    }

    public int getDescriptionStringParent() {
        return descriptionStringParent;
    }

    public int getImgResParent() {
        return imgResParent;
    }

    KROnboardingOption(int position, int textLayoutRes, int backgroundColorLayout, int firstTitleString, int fullTitleString, int descriptionString, int imgRes, int firstTitleStringParent, int fullTitleStringParent, int descriptionStringParent, int imgResParent) {
        this.position = position;
        this.textLayoutRes = textLayoutRes;
        this.backgroundColorLayout = backgroundColorLayout;
        this.firstTitleString = firstTitleString;
        this.fullTitleString = fullTitleString;
        this.descriptionString = descriptionString;
        this.imgRes = imgRes;
        this.firstTitleStringParent = firstTitleStringParent;
        this.fullTitleStringParent = fullTitleStringParent;
        this.descriptionStringParent = descriptionStringParent;
        this.imgResParent = imgResParent;
    }

    /**
     * Indexes values() by ordinal, not by the position field; e.g. 2 returns EDIT, while a
     * negative value or one of 3 or more throws ArrayIndexOutOfBoundsException.
     */
    public static KROnboardingOption getOptionByIndex(int position) {
        return KROnboardingOption.values()[position];
    }

    /**
     * Function that sets title and description
     *
     * @param option              option
     * @param baseLayout          base layout root
     * @param isTeacherOrTeamlead is user teacher or team lead
     */
    public static void setupTitleAndDescription(KROnboardingOption option, View baseLayout, boolean isTeacherOrTeamlead) {
        String firstTitle = null, fullTitle = null, description = null;
        int imgRes = 0;
        // True selects the teacher/team lead set and false the other set; e.g. LAYOUT with false
        // shows str_kb_onboarding_layout_tittle and onboarding_kb_layout instead of the teacher
        // strings and ic_hart_in_circle. baseLayout must contain onboarding_title2, which gets
        // firstTitle, and onboarding_title, which gets fullTitle, plus onboarding_description and
        // an imgPrint that is a KRColorImageView.
        if (isTeacherOrTeamlead) {
            firstTitle = KRApplication.getContext().getString(option.firstTitleString);
            fullTitle = KRApplication.getContext().getString(option.fullTitleString);
            description = KRApplication.getContext().getString(option.descriptionString);
            imgRes = option.imgRes;
        } else {
            firstTitle = KRApplication.getContext().getString(option.firstTitleStringParent);
            fullTitle = KRApplication.getContext().getString(option.fullTitleStringParent);
            description = KRApplication.getContext().getString(option.descriptionStringParent);
            imgRes = option.imgResParent;
        }
        ((TextView) baseLayout.findViewById(R.id.onboarding_title2)).setText(firstTitle);
        ((TextView) baseLayout.findViewById(R.id.onboarding_title)).setText(fullTitle);
        ((TextView) baseLayout.findViewById(R.id.onboarding_description)).setText(description);
        ((KRColorImageView) baseLayout.findViewById(R.id.imgPrint)).setImageResource(imgRes);
    }
}
