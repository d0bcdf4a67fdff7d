/*
 * Shows a user's or a klass's avatar with an optional color circle, type icon, first and last
 * name, a note icon and a notification badge. initWithImage and initWithKlass each reset alpha and
 * hide the optional parts, then show only what the given data provides. showNoteIcon,
 * setCircleVisible and setOnNoteItemClick change single parts afterwards. Both init methods hide
 * the note icon, so showNoteIcon must be called after them.
 */
package co.velvovex.klassroom.views.avatar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

/**
 * A view containing a user's or klass's avatar, with optional type, note and badge icons
 */
public class KRKlassworkUserView extends ConstraintLayout {

	private KRAvatarView imgAvatar;
	private KRColorImageView imgColor;
	private KRColorImageView imgType;
	private KRColorImageView imgTypeColor;
	/**
	 * These are only assigned in init through findViewById, so the layout must contain both text
	 * views for the annotation to hold.
	 */
	private @NonNull TextView txtName;
	private @NonNull TextView txtLastName;

	private KRColorImageView imgEdit;
	private KRColorImageView imgEditColor;
	private MaterialBadgeTextView badgeKlass;
	private KRColorImageView imgEditBorder;
	private KRColorImageView imgTypeBorder;

	public KRKlassworkUserView(Context context) {
		super(context);
		init();
	}

	public KRKlassworkUserView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KRKlassworkUserView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.view_klasswork_user, this);
		imgAvatar = findViewById(R.id.imgAvatar);
		imgColor = findViewById(R.id.imgColor);
		imgType = findViewById(R.id.imgType);
		imgTypeColor = findViewById(R.id.imgTypeColor);
		txtName = findViewById(R.id.txtName);
		txtLastName = findViewById(R.id.txtLastName);
		imgEdit = findViewById(R.id.imgEdit);
		imgEditColor = findViewById(R.id.imgEditColor);
		badgeKlass = findViewById(R.id.badgeKlass);
		imgEditBorder = findViewById(R.id.imgEditBorder);
		imgTypeBorder = findViewById(R.id.imgTypeBorder);
	}

	public void initWithImage(String url, String text, String lastName, @ColorRes int uColor, @DrawableRes int icon) {
		// Alpha is reset first because a call with no color dims the view further down, and that
		// dimming would otherwise stay.
		setAlpha(1);
		imgAvatar.initWithImage(url, text, uColor);

		// An icon of 0 means no type icon, and both the icon and its colored background are
		// hidden.
		if (icon == 0) {
			imgType.setVisibility(View.GONE);
			imgTypeColor.setVisibility(GONE);

		} else {
			imgType.setVisibility(View.VISIBLE);
			imgTypeColor.setVisibility(VISIBLE);
			// The type background is tinted only when a color is given; otherwise it keeps its
			// earlier tint.
			if (uColor != 0) {
				imgTypeColor.setImgColor(getContext().getResources().getColor(uColor));
			}
			imgType.setImgColor(getContext().getResources().getColor(R.color.white));
			imgType.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
		}

		// A color of 0 hides the circle and shows the whole view at half opacity.
		if (uColor == 0) {
			imgColor.setVisibility(View.GONE);
			setAlpha(0.5f);
		} else {
			imgColor.setVisibility(View.VISIBLE);
			imgColor.setImgColor(getContext().getResources().getColor(uColor));
		}

		// Each name line is hidden first and shown only for non-null, non-empty text.
		txtName.setVisibility(View.GONE);
		if (text != null && !text.isEmpty()) {
			txtName.setVisibility(View.VISIBLE);
			txtName.setText(text);
		}

		txtLastName.setVisibility(View.GONE);
		if (lastName != null && !lastName.isEmpty()) {
			txtLastName.setVisibility(View.VISIBLE);
			txtLastName.setText(lastName);
		}

		// The note icon and its background are hidden here but given their drawable and colors, so
		// showNoteIcon only has to toggle their visibility. The note border is hidden and nothing
		// here shows it again.
		imgEdit.setVisibility(View.GONE);
		imgEditColor.setVisibility(View.GONE);
		imgEditBorder.setVisibility(GONE);
		imgEdit.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_homework_tocorrect));
		imgEdit.setImgColor(getContext().getResources().getColor(R.color.white));
		imgEditColor.setImgColor(getContext().getResources().getColor(R.color.krBlue));
	}

	public void initWithKlass(KRKlass krKlass) {
		setAlpha(1);

		// The klass cover thumbnail is loaded with the klass name as text and R.drawable.classroom
		// as the third argument.
		imgAvatar.initWithImageAndErrorImage(krKlass.getCoverThumbUrl(), krKlass.getName(),
				R.drawable.classroom);

		// Ten klass counters are summed with equal weight: for example 2 unread posts plus 1
		// pending appointment with all others at 0 gives a badge of 3.
		int countTotalNotification =
				krKlass.getPendingAppointments() +
						krKlass.getUnprocessedRequests() +
						krKlass.getUnreadRequests() +
						krKlass.getUnreadPosts() +
						krKlass.getUnreadComments() +
						krKlass.getUnprocessedComments() +
						krKlass.getUnreadKlassworkComments() +
						krKlass.getDoKlasswork() +
						krKlass.getCorrectKlasswork() +
						krKlass.getReadKlasswork();

		// The badge shows the total, and is hidden when the total is zero.
		if (countTotalNotification > 0) {
			badgeKlass.setVisibility(View.VISIBLE);
			badgeKlass.setBadgeCount(countTotalNotification);
		} else {
			badgeKlass.setVisibility(View.GONE);
		}

		imgType.setVisibility(View.GONE);
		imgTypeColor.setVisibility(GONE);
		imgTypeBorder.setVisibility(GONE);

		// A klass shows only its name; the last-name line is always hidden.
		txtName.setVisibility(View.GONE);
		if (krKlass.getName() != null && !krKlass.getName().isEmpty()) {
			txtName.setVisibility(View.VISIBLE);
			txtName.setText(krKlass.getName());
		}

		txtLastName.setVisibility(View.GONE);

		imgEdit.setVisibility(View.GONE);
		imgEditColor.setVisibility(View.GONE);
		imgEditBorder.setVisibility(GONE);
		// The circle is recolored but its visibility is left as it was; setCircleVisible controls
		// that.
		imgColor.setImgColor(getContext().getResources().getColor(R.color.krBlue));
	}

	public void showNoteIcon(boolean isShow) {
		if (isShow) {
			imgEdit.setVisibility(View.VISIBLE);
			imgEditColor.setVisibility(View.VISIBLE);
		} else {
			imgEdit.setVisibility(View.GONE);
			imgEditColor.setVisibility(View.GONE);
		}
	}

	public void setCircleVisible(boolean isVisible) {
		imgColor.setVisibility(isVisible ? VISIBLE : GONE);
	}

	/**
	 * A null listener is ignored, so listeners set earlier stay in place. The same listener goes
	 * to both the note icon and its background so a tap on either counts.
	 */
	public void setOnNoteItemClick(OnClickListener listener) {
		if (listener != null) {
			imgEditColor.setOnClickListener(listener);
			imgEdit.setOnClickListener(listener);
		}
	}

	/**
	 * Gives callers the note background view, the same view that setOnNoteItemClick and
	 * showNoteIcon act on.
	 */
	public KRColorImageView getImgEditColorView() {
		return imgEditColor;
	}

}
