/*
 * Avatar tile with a colour dot and a status marker, inflated from view_user. initWithImage passes
 * the image URL and name to the avatar and takes a colour resource id, where 0 hides the dot and
 * dims the whole view to half opacity. setStatus then recolours the dot, marker and status border
 * green or red, replacing the colour from initWithImage, so it has to run after initWithImage.
 */
package co.velvovex.klassroom.views.avatar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.shapeofview.RoundRectView;

public class KRUserView extends ConstraintLayout {

    private KRAvatarView imgAvatar;
    private KRColorImageView imgColor;
    private KRColorImageView imgStatus;
    private RoundRectView rrvStatus;

    public KRUserView(@NonNull Context context) {
        super(context);
        init();
    }

    public KRUserView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRUserView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_user, this);
        imgAvatar = findViewById(R.id.imgAvatar);
        imgColor = findViewById(R.id.imgColor);
        imgStatus = findViewById(R.id.imgStatus);
        rrvStatus = findViewById(R.id.rrvStatus);
    }

    public void initWithImage(String imageUrl, String name, int color) {
        // Opacity is reset first, so a reused view that was dimmed by a 0 colour is opaque again.
        // A non-zero color is resolved as a colour resource; with 0, the status marker keeps its
        // previous colour.
        setAlpha(1f);
        imgAvatar.initWithImage(imageUrl, name, color);
        if (color == 0) {
            imgColor.setVisibility(GONE);
            setAlpha(0.5f);
        } else {
            imgColor.setVisibility(VISIBLE);
            imgColor.setImgColor(getContext().getResources().getColor(color));
            imgStatus.setImgColor(getContext().getResources().getColor(color));
        }
    }

    public void setStatus(boolean isOnline) {
        if (isOnline) {
            imgColor.setImgColor(getContext().getResources().getColor(R.color.krGreenLight));
            imgStatus.setImgColor(getContext().getResources().getColor(R.color.krGreenLight));
            rrvStatus.setBorderColor(getContext().getResources().getColor(R.color.krGreenLight));
        } else {
            imgColor.setImgColor(getContext().getResources().getColor(R.color.krRed));
            imgStatus.setImgColor(getContext().getResources().getColor(R.color.krRed));
            rrvStatus.setBorderColor(getContext().getResources().getColor(R.color.krRed));
        }
    }
}
