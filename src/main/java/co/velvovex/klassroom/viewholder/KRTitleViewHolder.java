package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

public class KRTitleViewHolder extends RecyclerView.ViewHolder {

    private final TextView txtTitle;
    private final TextView txtSubTitle;
    private final Button btnGetStarted;
    private final MaterialBadgeTextView mtvCount;

    public KRTitleViewHolder(final View view) {
        super(view);

        txtTitle = view.findViewById(R.id.txtTitle);
        txtSubTitle = view.findViewById(R.id.txtSubTitle);
        mtvCount = view.findViewById(R.id.mtvCount);
        btnGetStarted = view.findViewById(R.id.btnGetStarted);
    }

    /**
     * Initalize the UI
     *
     * @param title         String
     * @param subTitle      String
     * @param withCountView boolean
     */
    public void initTitleSubTitle(final String title, final String subTitle, final boolean withCountView) {
        initFullTitle(title, subTitle, 0, withCountView);
    }

    /**
     * Initalize the UI
     *
     * @param title         String
     * @param withCountView boolean
     */
    public void initTitle(final String title, final boolean withCountView) {
        initFullTitle(title, null, 0, withCountView);
    }

    /**
     * Initalize the UI
     *
     * @param title         String
     * @param count         int
     * @param withCountView boolean
     */
    public void initTitleCount(final String title, final int count, final boolean withCountView) {
        initFullTitle(title, null, count, withCountView);
    }

    /**
     * Initalize the UI
     *
     * @param title         String
     * @param subTitle      String
     * @param count         int
     * @param withCountView boolean
     */
    public void initFullTitle(final String title, final String subTitle, final int count, final boolean withCountView) {
        // The subtitle is hidden first because setTxtSubTitle only ever shows it. Without this, a
        // null subtitle would leave a reused holder's old subtitle visible.
        txtSubTitle.setVisibility(View.GONE);

        setBadgeCount(count, withCountView);
        setTitle(title);
        setTxtSubTitle(subTitle);
    } //end method: initFullTitle

    /**
     * No args method to show the "Get Started" button in the UI
     **/
    public void initStartButton() {
        btnGetStarted.setVisibility(View.VISIBLE);

        btnGetStarted.setOnClickListener(v -> {
            // A result of 0 opens nothing. 1 opens the create screen sliding up, and any other
            // non-zero value slides it in from the right. The context must be an Activity for the
            // transition cast.
            final int nResult = KRBookManager.checkCreateBookPossibility(itemView.getContext());

            if (nResult != 0) {
                final Intent intent = new Intent(itemView.getContext(), KRCreateNewBookActivity.class);
                itemView.getContext().startActivity(intent);

                if (nResult == 1) {
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                } else {
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                }
            }
        });

    } //end method: initStartButton

    /**
     * Method used to update the badge count on the UI with the appropriate number passed
     *
     * @param nCount    int
     * @param withBadge boolean
     */
    public void setBadgeCount(final int nCount, final boolean withBadge) {
        mtvCount.setBadgeCount(nCount, withBadge);
    } //end method: setBadgeCount

    /**
     * Method used to update the title on the view with the title passed
     *
     * @param title String
     */
    public void setTitle(final String title) {
        txtTitle.setText(title);
    } //end method: setTitle

    /**
     * Method used to show and update the subtitle on the view when a subtitle is passed
     *
     * @param subTitle String
     */
    public void setTxtSubTitle(final String subTitle) {
        // A null subtitle leaves the visibility as it is; an empty string still shows the view
        // with no text. To hide the subtitle, go through initFullTitle.
        if (subTitle != null) {
            txtSubTitle.setVisibility(View.VISIBLE);
            txtSubTitle.setText(subTitle);
        }
    } //end method: setTxtSubTitle

    public interface OnSelectListener {
        void onPostSelected();
    }
}
