/*
 * Shows a chat's avatar as one picture, two overlapping pictures, or two pictures plus a "+N"
 * count, sized from optional dimension attributes that init reads once. initWithChat resets the
 * optional parts, picks a layout by group flag and member count, writes the changed layout params
 * back, and ends by applying the unread border. Border widths from the attributes feed both
 * setBorders and setReadStatus. The gradient and grayscale setters act on their own and can be
 * called at any time.
 */
package co.velvovex.klassroom.views.avatar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.views.shapeofview.ClippingView;

/**
* This class is used to display the avatar of a chat.
* The structure and appearance depends on the number of members in the chat.
* <p>
* For a non-group chat, there will be only 1 avatar displayed
* <p>
* For 2 members group chat, there will be 2 avatars displayed, 1 partially overlapped
* <p>
* For 3+ members group chat there will be also 2 avatars displayed, 1 partially overlapped, plus an overlay with the number of further members
*/
public class KRChatMembersView extends ConstraintLayout {

	private KRAvatarView imgAvatar;
	private KRAvatarView imgAvatar2;
	private ConstraintLayout clMember;
	private ConstraintLayout clMember2;
	private ClippingView clAvatar;
	private ClippingView clAvatar2;
	private ClippingView clAvatarInner;
	private ClippingView clAvatarInner2;
	private FrameLayout flOverlay;
	private TextView txtCount;
	private FrameLayout whiteBack;
	private int[] gradientColors = {};
	private int borderWidhtInner;
	private int borderWidhtOuter;
	private int sizeBigMultiple;
	private int sizeBigSingle;
	private int sizeSmallMultiple;
	private int sizeSmallSingle;

	public KRChatMembersView(Context context) {
		super(context);
		init(null);
	}

	public KRChatMembersView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public KRChatMembersView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
		inflate(getContext(), R.layout.view_chat_members, this);
		imgAvatar = findViewById(R.id.imgAvatar);
		imgAvatar2 = findViewById(R.id.imgAvatar2);
		clMember = findViewById(R.id.clMember);
		clMember2 = findViewById(R.id.clMember2);
		clAvatar = findViewById(R.id.clAvatar);
		clAvatar2 = findViewById(R.id.clAvatar2);
		clAvatarInner = findViewById(R.id.clAvatarInner);
		clAvatarInner2 = findViewById(R.id.clAvatarInner2);
		flOverlay = findViewById(R.id.flOverlay);
		txtCount = findViewById(R.id.txtCount);
		whiteBack = findViewById(R.id.whiteBack);

		// With the one-argument constructor attrs is null, so every size and border stays 0 and
		// initWithChat keeps the sizes from the layout.
		if (attrs != null) {
			// 0 means "not set", and the matching resize branches below are then skipped.
			TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.KRChatMembersView);
			this.borderWidhtInner = ta.getDimensionPixelSize(R.styleable.KRChatMembersView_membersBorderWidthInner, 0);
			this.borderWidhtOuter = ta.getDimensionPixelSize(R.styleable.KRChatMembersView_membersBorderWidthOuter, 0);
			this.sizeBigMultiple = ta.getDimensionPixelSize(R.styleable.KRChatMembersView_membersSizeBigMultiple, 0);
			this.sizeBigSingle = ta.getDimensionPixelSize(R.styleable.KRChatMembersView_membersSizeBigSingle, 0);
			this.sizeSmallMultiple = ta.getDimensionPixelSize(R.styleable.KRChatMembersView_membersSizeSmallMultiple, 0);
			this.sizeSmallSingle = ta.getDimensionPixelSize(R.styleable.KRChatMembersView_membersSizeSmallSingle, 0);
			ta.recycle();
		}
	}

	public void initWithChat(@NonNull KRChat chat) {
		// Visibility, text size and letter sizes are reset at the start of each call, so state set
		// VISIBLE or resized by an earlier chat does not carry over.
		clMember2.setVisibility(GONE);
		flOverlay.setVisibility(GONE);
		txtCount.setVisibility(GONE);
		imgAvatar.initWithColor(ContextCompat.getColor(getContext(), R.color.krPrimary));
		imgAvatar2.initWithColor(ContextCompat.getColor(getContext(), R.color.krPrimary));
		txtCount.setTextSize(14);
		imgAvatar.setLetterSize(16);
		imgAvatar2.setLetterSize(16);
		setBorders();

		// These casts need each view's parent to use FrameLayout params (ConstraintLayout params
		// for clMember2), or a ClassCastException is thrown.
		FrameLayout.LayoutParams  imgAvatarLP = (FrameLayout.LayoutParams)imgAvatar.getLayoutParams();
		FrameLayout.LayoutParams  imgAvatar2LP = (FrameLayout.LayoutParams)imgAvatar2.getLayoutParams();
		FrameLayout.LayoutParams  flOverlayLP = (FrameLayout.LayoutParams)flOverlay.getLayoutParams();
		LayoutParams  clMember2LP = (ConstraintLayout.LayoutParams) clMember2.getLayoutParams();

		if(chat.isGroupChat()) {

			if (chat.getMembers().size() > 0) {
				// Members are a map, so "first" and "second" follow the order of its values() as
				// that map type gives it.
				KRUser user = ((KRChatMember)chat.getMembers().values().toArray()[0]).getUser();
				if(user !=null) {
					imgAvatar.initWithImage(user.getThumbImageUrl(), user.getFirstName());
				} else {
					// A member without a user still gets an avatar, with an empty URL and "N/A" as
					// its text.
					imgAvatar.initWithImage("", "N/A");
				}
				if(sizeBigSingle!=0) {
					imgAvatarLP.width = sizeBigSingle;
					imgAvatarLP.height = sizeBigSingle;
				}
				// Small is checked after big, so when both are set the small size wins: big 96px
				// and small 48px give a 48px avatar.
				if(sizeSmallSingle!=0) {
					imgAvatarLP.width = sizeSmallSingle;
					imgAvatarLP.height = sizeSmallSingle;
					imgAvatar.setLetterSize(14);
					imgAvatar2.setLetterSize(14);
				}
			}

			if (chat.getMembers().size() > 1) {
				clMember2.setVisibility(VISIBLE);
				KRUser user = ((KRChatMember)chat.getMembers().values().toArray()[1]).getUser();
				if(user !=null) {
					imgAvatar2.initWithImage(user.getThumbImageUrl(), user.getFirstName());
				} else {
					imgAvatar2.initWithImage("", "N/A");
				}

				if(sizeBigMultiple!=0) {
					imgAvatarLP.width = sizeBigMultiple;
					imgAvatarLP.height = sizeBigMultiple;
					imgAvatar2LP.width = sizeBigMultiple;
					imgAvatar2LP.height = sizeBigMultiple;
					// The second avatar is pushed down and right by a third of its size, so with
					// 90px avatars the margins are 30px and the two circles overlap.
					clMember2LP.topMargin = sizeBigMultiple/3;
					clMember2LP.leftMargin = sizeBigMultiple/3;
					imgAvatar.setLetterSize(14);
					imgAvatar2.setLetterSize(14);
				}

				if(sizeSmallMultiple!=0) {
					imgAvatarLP.width = sizeSmallMultiple;
					imgAvatarLP.height = sizeSmallMultiple;
					imgAvatar2LP.width = sizeSmallMultiple;
					imgAvatar2LP.height = sizeSmallMultiple;
					clMember2LP.topMargin = sizeSmallMultiple/3;
					clMember2LP.leftMargin = sizeSmallMultiple/3;
					txtCount.setTextSize(8);
					imgAvatar.setLetterSize(8);
					imgAvatar2.setLetterSize(8);
				}

			}

			if (chat.getMembers().size() > 2) {
				flOverlay.setVisibility(VISIBLE);
				txtCount.setVisibility(VISIBLE);
				// Two members are shown as pictures, so the count is the rest: a five-member chat
				// shows "+3".
				txtCount.setText("+" + (chat.getMembers().size() - 2));

				if(sizeBigMultiple!=0) {
					// The overlay is made the same size as the avatars so it covers the second one
					// exactly.
					flOverlayLP.width = sizeBigMultiple;
					flOverlayLP.height = sizeBigMultiple;
				}

				if(sizeSmallMultiple!=0) {
					flOverlayLP.width = sizeSmallMultiple;
					flOverlayLP.height = sizeSmallMultiple;
				}
			}

			// An empty group never calls initWithImage, so the first avatar keeps the plain
			// primary color set above.
			if (chat.getMembers().size() == 0) {
				if(sizeBigSingle!=0) {
					imgAvatarLP.width = sizeBigSingle;
					imgAvatarLP.height = sizeBigSingle;
					imgAvatar.setLetterSize(16);
					imgAvatar2.setLetterSize(16);
				}
				if(sizeSmallSingle!=0) {
					imgAvatarLP.width = sizeSmallSingle;
					imgAvatarLP.height = sizeSmallSingle;
					imgAvatar.setLetterSize(14);
					imgAvatar2.setLetterSize(14);
				}
			}

		} else {
			// A non-group chat shows the chat's own user, not an entry from the member map.
			KRUser user = chat.getUser();
			if(user !=null) {
				imgAvatar.initWithImage(user.getThumbImageUrl(), user.getFirstName());
			} else {
				imgAvatar.initWithImage("", "N/A");
			}
			if(sizeBigSingle!=0) {
				imgAvatarLP.width = sizeBigSingle;
				imgAvatarLP.height = sizeBigSingle;
				imgAvatar.setLetterSize(16);
				imgAvatar2.setLetterSize(16);
			}
			if(sizeSmallSingle!=0) {
				imgAvatarLP.width = sizeSmallSingle;
				imgAvatarLP.height = sizeSmallSingle;
				imgAvatar.setLetterSize(14);
				imgAvatar2.setLetterSize(14);
			}
		}



		// Only the params objects were changed above; setting them here makes the new sizes and
		// margins take effect.
		imgAvatar.setLayoutParams(imgAvatarLP);
		imgAvatar2.setLayoutParams(imgAvatar2LP);
		flOverlay.setLayoutParams(flOverlayLP);
		// whiteBack receives the second avatar's params object, so it gets the same size as that
		// avatar.
		whiteBack.setLayoutParams(imgAvatar2LP);
		clMember2.setLayoutParams(clMember2LP);

		// Every freshly bound chat starts in the unread state.
		setReadStatus(false);
	}

	/**
	 * The outer ClippingViews get half the inner width: a 4px inner border gives them 2px.
	 */
	private void setBorders() {
		clAvatarInner.setBorderWidth(borderWidhtInner);
		clAvatarInner2.setBorderWidth(borderWidhtInner);
		clAvatarInner.setBorderOuterWidth(borderWidhtOuter);
		clAvatarInner2.setBorderOuterWidth(borderWidhtOuter);
		clAvatar.setBorderWidth(borderWidhtInner / 2);
		clAvatar2.setBorderWidth(borderWidhtInner / 2);
	}

	/**
	 * Unread shows the outer ring at half the inner border width, the same value setBorders uses.
	 * Read removes it by setting zero through the dp setter.
	 */
	public void setReadStatus(boolean isRead) {
		if (!isRead) {
			clAvatar.setBorderWidth(borderWidhtInner / 2);
			clAvatar2.setBorderWidth(borderWidhtInner / 2);
		} else {
			clAvatar.setBorderWidthDp(0);
			clAvatar2.setBorderWidthDp(0);
		}
	}

	/**
	 * The array is stored and applied only to the two outer ClippingViews; the inner ones keep
	 * their borders.
	 */
	public void setGradientBorderColor(int[] gradientColor) {
		this.gradientColors = gradientColor;
		clAvatar.setGradientBorderOuterColor(gradientColors);
		clAvatar2.setGradientBorderOuterColor(this.gradientColors);
	}

	public void setDefaultGradientColor() {
		// Three fixed colors make a three-stop gradient for the outer ring.
		setGradientBorderColor(new int[]{Color.parseColor("#4e0bf0"), Color.parseColor("#003fff"), Color.parseColor("#0094ff")});
	}

	/**
	 * Saturation 0 turns the whole view grayscale by drawing it through a hardware layer with a
	 * color filter. Passing false drops the filter but keeps the hardware layer type.
	 */
	public void setViewBlackWhite(boolean isBlackWhite) {
		if (isBlackWhite) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);

			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));

			this.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
		} else {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

}
