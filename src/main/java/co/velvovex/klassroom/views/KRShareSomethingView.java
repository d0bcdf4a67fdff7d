/*
 * Builds a card prompting the user to share something, made of an avatar, an action text and a row
 * of icons added at run time. Constructors inflate the layout and, on non-phone screens, round the
 * card's corners. Callers then set the text and avatar and add icons. clearView empties the icon
 * row so it can be refilled.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class KRShareSomethingView extends FrameLayout{

    private LinearLayout llImgContainer;
    private KRAvatarView imgCoverPost;
    private TextView txtActionText;
    private CardView cvContainerShare;

    public KRShareSomethingView(Context context) {
        super(context);
        init(context);
    }

    public KRShareSomethingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KRShareSomethingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public KRShareSomethingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context){
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_something, this);
        imgCoverPost = findViewById(R.id.imgCoverPost);
        txtActionText = findViewById(R.id.txtActionText);
        llImgContainer = findViewById(R.id.llImgContainer);
        cvContainerShare = findViewById(R.id.cvContainerShare);

        // Non-phone screens get a 12 dp corner radius, converted to pixels first; phones keep the
        // layout's radius.
        if (!ScreenConfig.isPhone(context)) {
            cvContainerShare.setRadius(MetricsHelper.dpToPx(12.0f));
        }
    }

    /**
     * Takes a string resource id and resolves it before delegating to the String version.
     */
    public void setText(int action){
        setText(getContext().getString(action));
    }

    public void setText(String action){
        txtActionText.setText(action);
    }

    /**
     * Shows a drawable in the avatar with krGrey passed as its color.
     */
    public void setAvatarImage(int resId){
        imgCoverPost.initWithDrawable(resId, R.color.krGrey);
    }

    public void setAvatarUrl(String urlPrimary, String urlSecondary){
        imgCoverPost.initWithImage(urlPrimary, urlSecondary);
    }

    /**
     * colorId 0 leaves the icon untinted; any other value is read as a color resource. Each icon
     * gets weight 1 and centered gravity, so the icons split the container's free space evenly
     * along its orientation.
     */
    public void addIcon(int resId, int colorId){
        KRColorImageView iconShare = new KRColorImageView(getContext());
        iconShare.setImageResource(resId);
        if (colorId != 0) {
            iconShare.setImgColor(getResources().getColor(colorId));
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        llImgContainer.addView(iconShare, layoutParams);
    }

    public void addIcon(int resId){
        addIcon(resId, 0);
    }

    /**
     * Removes only the added icons; the text and avatar stay as set.
     */
    public void clearView(){
        llImgContainer.removeAllViews();
    }
}
