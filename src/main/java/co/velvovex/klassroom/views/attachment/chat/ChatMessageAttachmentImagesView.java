/*
 * Lays out up to four of a chat message's image thumbnails in a rounded grid, adds a "+n" overlay
 * for any extra images, and shows a download button and a time-and-status row. setMessage first
 * hides every block, then reveals blocks by image count, shrinking corner radii where neighbours
 * appear, and loads the thumbnails with Picasso. Tapping an image opens MediaGalleryActivity2 with
 * all images as JSON and the index of the tapped one. Long presses go to this view's long-click
 * handling. The download button is visible only while a listener is set.
 */
package co.velvovex.klassroom.views.attachment.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.MediaGalleryActivity2;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.shapeofview.RoundRectView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class ChatMessageAttachmentImagesView extends LinearLayout {
	private KRChatMessage post;
	FrameLayout overlay;
	TextView count;
	ImageView image1 ;
	ImageView image2;
	ImageView image3;
	ImageView image4;
	LinearLayout blockBottom;
	LinearLayout blockTop;
	RoundRectView blockImage3;
	RoundRectView blockImage4;
	RoundRectView blockImage1;
	RoundRectView blockImage2;
	Button btnDownload;
	KRColorImageView imgStatus;
	LinearLayout llDate;
	TextView txtTime;
	
	public interface OnDownloadListener
	{
		void onDownload();
	}
	/**
	 * Set directly or through setOnDownloadListener. Only the setter also updates the button's
	 * visibility.
	 */
	public OnDownloadListener onDownloadListener;

	public ChatMessageAttachmentImagesView(Context context) {
		super(context);
		init();
	}
	
	public ChatMessageAttachmentImagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatMessageAttachmentImagesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@TargetApi(21)
	public ChatMessageAttachmentImagesView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}
	
	/**
	 * Expects the host to call this on every bind. All block visibility is reset first, so a
	 * recycled view does not keep slots from a previous message.
	 */
	public void setMessage(final KRChatMessage post, final SpannableStringBuilder builder) {
		this.post = post;
		
		
		blockBottom.setVisibility(View.GONE);
		blockImage3.setVisibility(View.GONE);
		blockImage4.setVisibility(View.GONE);
		blockImage1.setVisibility(View.GONE);
		blockImage2.setVisibility(View.GONE);
		
		count.setVisibility(GONE);
		overlay.setVisibility(GONE);
		// A single image is a standalone tile with all four corners at 16dp.
		if (post.getImages().size() > 0) {
			blockTop.setVisibility(View.VISIBLE);
			blockImage1.setVisibility(View.VISIBLE);
			blockImage1.setBottomLeftRadiusDp(16);
			blockImage1.setBottomRightRadiusDp(16);
			blockImage1.setTopLeftRadiusDp(16);
			blockImage1.setTopRightRadiusDp(16);
			
			Picasso.with(getContext())
					.load(((KRAttachment) post.getImages().get(0)).getThumbUrl())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.classroom)
					.fit()
					.centerCrop()
					.error(R.drawable.classroom)
					.fit()
					.centerCrop()
					.into(image1);
		}

		// The second image goes into image3 in the bottom block. The corners where it meets image1
		// drop to 8dp.
		if (post.getImages().size() > 1)
		{
			blockBottom.setVisibility(View.VISIBLE);
			blockImage3.setVisibility(View.VISIBLE);
			blockImage1.setBottomLeftRadiusDp(8);
			blockImage1.setBottomRightRadiusDp(8);
			blockImage3.setTopLeftRadiusDp(8);
			blockImage3.setTopRightRadiusDp(8);
			blockImage3.setBottomRightRadiusDp(16);
			
			Picasso.with(getContext())
					.load(((KRAttachment) post.getImages().get(1)).getThumbUrl())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.classroom)
					.fit()
					.centerCrop()
					.error(R.drawable.classroom)
					.fit()
					.centerCrop()
					.into(image3);
		}
		
		// The third image fills image4, beside image3 in the bottom row, and image3's outer corner
		// becomes 8dp.
		if (post.getImages().size() > 2)
		{
			blockImage3.setBottomRightRadiusDp(8);
			blockImage4.setTopRightRadiusDp(8);
			blockImage4.setTopLeftRadiusDp(8);
			blockImage4.setBottomLeftRadiusDp(8);
			blockImage4.setVisibility(View.VISIBLE);
			
			Picasso.with(getContext())
					.load(((KRAttachment) post.getImages().get(2)).getThumbUrl())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.classroom)
					.fit()
					.centerCrop()
					.error(R.drawable.classroom)
					.fit()
					.centerCrop()
					.into(image4);
		}
		// The fourth image fills image2 in the top row, next to image1.
		if (post.getImages().size() > 3) {
			blockImage2.setVisibility(View.VISIBLE);
			blockImage1.setTopRightRadiusDp(8);
			blockImage2.setBottomLeftRadiusDp(8);
			blockImage2.setBottomRightRadiusDp(8);
			blockImage2.setTopLeftRadiusDp(8);
			
			Picasso.with(getContext())
					.load(((KRAttachment) post.getImages().get(3)).getThumbUrl())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.classroom)
					.fit()
					.centerCrop()
					.error(R.drawable.classroom)
					.fit()
					.centerCrop()
					.into(image2);
		}

		// Only four tiles exist, so the rest are counted: 7 images show "+3" over the grid.
		if (post.getImages().size() > 4) {
			
			overlay.setVisibility(View.VISIBLE);
			count.setVisibility(VISIBLE);
			count.setText("+" + (post.getImages().size() - 4));
		}
		if (builder.toString().isEmpty())
		{
			initDateAndReadStatus();
		}else
			{
			removeDateAndReadStatus();
		}
		// Slot order differs from load order, so each slot maps back to its list index: image1 to
		// 0, image3 to 1, image4 to 2, image2 to 3. The message id is also stored as a Crashlytics
		// custom key.
		OnClickListener o = new OnClickListener() {
			@Override
			public void onClick(View v) {
				com.google.gson.Gson gson = new Gson();

				Intent i = new Intent(getContext(), MediaGalleryActivity2.class);
				i.putExtra("images", gson.toJson(post.getImages()));
				i.putExtra("chatID", post.getChatID());
				FirebaseCrashlytics.getInstance().setCustomKey("postID", post.getId());



				if (v == image1)
					i.putExtra("item", 0);
				if (v == image2)
					i.putExtra("item", 3);
				if (v == image3)
					i.putExtra("item", 1);
				if (v == image4)
					i.putExtra("item", 2);



				getContext().startActivity(i);
				((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

			}
		};
		
		image1.setOnClickListener(o);
		image2.setOnClickListener(o);
		image3.setOnClickListener(o);
		image4.setOnClickListener(o);
		
		// The label shows the total image count, including images beyond the four tiles.
		btnDownload.setText(getContext().getString(R.string.download_images, post.getImages().size()));
		btnDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				if(onDownloadListener != null)
					onDownloadListener.onDownload();
			}
		});
		// Only hides the button. Showing it again is left to setOnDownloadListener, which also
		// works if called after this bind.
		if(onDownloadListener == null)
		{
			btnDownload.setVisibility(GONE);
		}
		
		// Long presses on any tile go to this view's own long-click listener.
		image1.setOnLongClickListener(view -> {
			performLongClick();
			return true;
		});
		image2.setOnLongClickListener(view -> {
			performLongClick();
			return true;
		});
		image3.setOnLongClickListener(view -> {
			performLongClick();
			return true;
		});
		image4.setOnLongClickListener(view -> {
			performLongClick();
			return true;
		});
	}
	private void init() {
		inflate(getContext(), R.layout.view_chat_attach_image, this);
		overlay = (FrameLayout) findViewById(R.id.frm_attachimage_overlay);
		count = (TextView) findViewById(R.id.txt_attachimage_count);
		image1 = (ImageView) findViewById(R.id.img_attachimage_1);
		image2 = (ImageView) findViewById(R.id.img_attachimage_2);
		image3 = (ImageView) findViewById(R.id.img_attachimage_3);
		image4 = (ImageView) findViewById(R.id.img_attachimage_4);
		blockBottom = findViewById(R.id.blockBottom);
		blockTop  = findViewById(R.id.blockTop);
		blockImage3 = findViewById(R.id.blockImage3);
		blockImage4 = findViewById(R.id.blockImage4);
		blockImage1 = findViewById(R.id.blockImage1);
		blockImage2 = findViewById(R.id.blockImage2);
		btnDownload = findViewById(R.id.btnDownload);
		llDate = (LinearLayout)findViewById(R.id.llDate);
		imgStatus = (KRColorImageView)findViewById(R.id.imgStatus);
		txtTime = findViewById(R.id.txtTime);
	}
	
	/**
	 * Visibility is updated right away, so the listener can be attached before or after
	 * setMessage.
	 */
	public void setOnDownloadListener(OnDownloadListener onDownloadListener)
	{
		this.onDownloadListener = onDownloadListener;
		btnDownload.setVisibility(onDownloadListener == null ? GONE : VISIBLE);
	}
	
	
	/**
	 * Same check and double-check rule as the audio view, except that the time text color is left
	 * as the layout sets it.
	 */
	public void initDateAndReadStatus()
	{
		llDate.setVisibility(View.VISIBLE);

		if(post.isOwner())
		{
			imgStatus.setVisibility(View.VISIBLE);
			
			imgStatus.setImageResource(R.drawable.ic_check_line);
			if (post.getViewsCount() >= 1)
			{
				imgStatus.setImageResource(R.drawable.ic_checkx_2);
			}
			
		}
		else
		{
			imgStatus.setVisibility(View.GONE);

		}
		txtTime.setText(DateUtil.convertTimeToString24H(getContext(), post.getDate()));
	}
	

	public void removeDateAndReadStatus()
	{
		llDate.setVisibility(View.GONE);
	}
}
