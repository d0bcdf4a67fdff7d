/*
 * Fills the row shown when the user has no klasses: two tappable panels, one opening the
 * create-klass screen and one opening the join-klass screen, each with its own transition
 * animation. Each panel's description is two joined phrases with the first phrase in bold black.
 * On phones the content spans the full width; on tablets the container gets a fixed width and side
 * margins taken from the window size.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.createklass.KRCreateKlassInfoActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassInfoActivity;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;

import com.google.android.flexbox.FlexboxLayoutManager;

public class EmptyKlassesViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout viewJoin;
    RelativeLayout viewCreate;
    LinearLayout orSeparator;
    FrameLayout flSeparator;
    TextView txtCreate;
    TextView txtJoin;
    Guideline glRight;
    Guideline glLeft;
    ConstraintLayout clContainer;

    public EmptyKlassesViewHolder(View itemView) {
        super(itemView);
        viewJoin = (RelativeLayout) itemView.findViewById(R.id.viewJoin);
        viewCreate = (RelativeLayout) itemView.findViewById(R.id.viewCreate);
        orSeparator = (LinearLayout) itemView.findViewById(R.id.orSeparator);
        flSeparator = (FrameLayout) itemView.findViewById(R.id.flSeparator);
        txtCreate = (TextView) itemView.findViewById(R.id.txtCreate);
        txtJoin = (TextView) itemView.findViewById(R.id.txtJoin);
        glRight = itemView.findViewById(R.id.glRight);
        glLeft = itemView.findViewById(R.id.glLeft);
        clContainer = itemView.findViewById(R.id.clContainer);
    }

    /**
     * The separator is hidden only for position 0. On phones the guidelines go to 0 and 1 so the
     * content fills the row. On tablets the width is 452 dp and each side margin is 30% of what
     * remains. Example: window value 1200 and 904 px from dpToPx gives (int)(296 * .3) = 88 px per
     * side.
     */
    public void init(int position) {
        viewCreate.setOnClickListener(v -> createClass());
        viewJoin.setOnClickListener(v -> joinClass());

        flSeparator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        makeDescriptionStyling();

        if (!ScreenConfig.isTablet(itemView.getContext())) {
            glLeft.setGuidelinePercent(0.0f);
            glRight.setGuidelinePercent(1.0f);
        } else {
            // The cast requires the row to sit in a list using FlexboxLayoutManager, whose layout
            // params these are.
            FlexboxLayoutManager.LayoutParams lp = (FlexboxLayoutManager.LayoutParams) clContainer.getLayoutParams();
            int windowsSize = ScreenConfig.getWindowSize(itemView.getContext())[0];
            lp.width = MetricsHelper.dpToPx(452);
            lp.rightMargin = lp.leftMargin = (int) ((windowsSize - lp.width) * .3);
            clContainer.setLayoutParams(lp);
        }

    }

    /**
     * The item view's context must be an Activity for these casts. Create slides in from the
     * right; join slides up with no exit animation.
     */
    private void createClass() {
        Intent intent = new Intent(itemView.getContext(), KRCreateKlassInfoActivity.class);
        ((Activity) itemView.getContext()).startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    private void joinClass() {
        Intent intent = new Intent(itemView.getContext(), KRJoinKlassInfoActivity.class);
        ((Activity) itemView.getContext()).startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * For each panel, two string resources are joined with a single space. styleText then makes
     * the first phrase bold and black inside the joined text, which works because the highlight is
     * the same resource as the first token.
     */
    private void makeDescriptionStyling() {
        //First text
        java.lang.CharSequence[] tokensCreate = {
                itemView.getContext().getString(R.string.i_whish_to_create_a_klass),
                itemView.getContext().getString(R.string.and_invite_some_members)
        };

        String createHighlight = itemView.getContext().getString(R.string.i_whish_to_create_a_klass);

        String createText = TextUtils.join(" ", tokensCreate);
        SpannableString createSpannable = new SpannableString(createText);
        int color = ContextCompat.getColor(itemView.getContext(), R.color.black);
        createSpannable = TextUtil.styleText(createSpannable, createHighlight, Typeface.BOLD, color, 0);
        txtCreate.setText(createSpannable);
        //Second text
        java.lang.CharSequence[] tokensJoin = {
                itemView.getContext().getString(R.string.i_received_a_class_key),
                itemView.getContext().getString(R.string.and_i_wish_to_join_klass)
        };

        String joinHighlight = itemView.getContext().getString(R.string.i_received_a_class_key);

        String joinText = TextUtils.join(" ", tokensJoin);
        SpannableString joinSpannable = new SpannableString(joinText);
        color = ContextCompat.getColor(itemView.getContext(), R.color.black);
        joinSpannable = TextUtil.styleText(joinSpannable, joinHighlight, Typeface.BOLD, color, 0);
        txtJoin.setText(joinSpannable);
    }
}
