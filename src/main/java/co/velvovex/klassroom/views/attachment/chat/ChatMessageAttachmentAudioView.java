/*
 * Renders a chat message's audio attachment: a title, a seek bar, elapsed and total time labels, a
 * play/pause button and an optional time-and-read-status row. setMessage binds the message's first
 * audio and looks up its KRMediaPlayer by attachment id in a map held by KlassroomManager. If none
 * exists, it creates one and prepares it asynchronously, so playback continues when the view is
 * rebound or recycled. A Handler owned by each player drives a one-second tick that moves the bar.
 * Pausing, completion and rebinding to a playing player clear that Handler's callbacks. Colors
 * depend on whether the message belongs to the user.
 */
package co.velvovex.klassroom.views.attachment.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRMediaPlayer;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

public class ChatMessageAttachmentAudioView extends LinearLayout
{

	/**
	 * The message currently bound. The completion listener and the tick compare it with the
	 * message they captured to detect that this view now shows another message.
	 */
	private KRChatMessage post;
	TextView title;
	SeekBar skBar;
	TextView txtLeft;
	TextView txtRight;
	KRColorImageView btnPlay;
	KRColorImageView imgStatus;
	LinearLayout llDate;
	TextView txtTime;
	public ChatMessageAttachmentAudioView(Context context)
	{
		super(context);
		init();
	}
	
	public ChatMessageAttachmentAudioView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ChatMessageAttachmentAudioView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(); 
	}
	@TargetApi(21)
	public ChatMessageAttachmentAudioView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init();
		
	}

	
	/**
	 * Expects at least one audio, because get(0) throws on an empty list. Every call reinstalls
	 * the seek bar and button listeners, so they always act on the current message's player.
	 */
	public void setMessage(KRChatMessage post, final SpannableStringBuilder builder)
	{
		this.post = post;
		
		KRAttachment attach = (KRAttachment)post.getAudios().get(0);
		title.setText(attach.getName());
		
		setSeekBarColor();
		setTextColor();
		
		
		// With a null or empty URL, no player is looked up or created and no listeners are set in
		// this call.
		if(attach.getUrl() != null && !attach.getUrl().isEmpty())
		{
			KRMediaPlayer player = null;
			// Reusing the shared player keeps the position and playing state across rebinding.
			// Milliseconds are turned into whole seconds by integer division, e.g. 125400 ms
			// becomes 125.
			if (KlassroomManager.getInstance().getAudioPlayers().containsKey(attach.getId()))
			{
				player = KlassroomManager.getInstance().getAudioPlayers().get(attach.getId());
				
				int position = player.getCurrentPosition()/1000;
				skBar.setProgress(position);
				// Both labels start at the full duration. Only the tick and the seek listener
				// later turn the left one into a countdown.
				txtLeft.setText(DateUtil.convertDurationToString(player.getDuration()/1000));
				txtRight.setText(DateUtil.convertDurationToString(player.getDuration()/1000));
				skBar.setMax(player.getDuration()/1000);
			}
			else
			{
				final KRMediaPlayer mPlayer = new KRMediaPlayer(new Handler());
				player = mPlayer;
				try
				{
					// The player is registered before prepare starts, so a later binding for the
					// same attachment finds it even while it is still preparing.
					KlassroomManager.getInstance().getAudioPlayers().put(attach.getId(), player);
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer player)
						{

							// Duration is known only once preparation finishes. The labels and bar
							// maximum are filled here, then the controls disabled before
							// prepareAsync are enabled.
							txtLeft.setText(DateUtil.convertDurationToString(player.getDuration()/1000));
							txtRight.setText(DateUtil.convertDurationToString(player.getDuration()/1000));
							skBar.setMax(mPlayer.getDuration()/1000);
							
							btnPlay.setEnabled(true);
							skBar.setEnabled(true);
						}
					});
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mediaPlayer)
						{
							KRMediaPlayer player = (KRMediaPlayer) mediaPlayer;
							// Dropping the Handler's pending callbacks stops the tick. Pause
							// followed by seekTo(0) rewinds, so the next press plays from the
							// start.
							player.getHandler().removeCallbacksAndMessages(null);
							mPlayer.pause();
							mPlayer.seekTo(0);
							// A view rebound to another message keeps that message's bar and icon.
							if (ChatMessageAttachmentAudioView.this.post == post)
							{
								txtLeft.setText(DateUtil.convertDurationToString(player.getDuration()/1000));
								skBar.setProgress(0);
								setPlayButton();
							}
						}
					});
					player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						
						@Override
						public boolean onError(MediaPlayer player, int i, int i1)
						{
							
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener. The controls stay disabled.
							btnPlay.setEnabled(false);
							skBar.setEnabled(false);
							return true;
						}
					});
					btnPlay.setEnabled(false);
					skBar.setEnabled(false);
					player.setDataSource(attach.getUrl());
					player.prepareAsync();

				}catch (Exception e)
				{
					// setDataSource or prepareAsync threw, so the entry is removed from the shared
					// map and a later binding builds a fresh player.
					KlassroomManager.getInstance().getAudioPlayers().remove(attach.getId());
					System.out.print("error");
				}

			}
			// Effectively final copy for the listeners below. It is either the reused player or
			// the one just created.
			final KRMediaPlayer mPlayer = player;
			
			
			// Ticks once per second while playing and reposts itself. The left label counts down,
			// e.g. 125 s total at 40 s shows 85 s. The tick stops when playback is no longer
			// running, or when this view has been rebound to another message.
			final Runnable r = new Runnable()
			{
				public void run()
				{
					if(mPlayer != null && mPlayer.isPlaying() && ChatMessageAttachmentAudioView.this.post == post)
					{
						int position = mPlayer.getCurrentPosition()/1000;
						skBar.setProgress(position);
						txtLeft.setText(DateUtil.convertDurationToString(mPlayer.getDuration()/1000 - position));

						mPlayer.getHandler().postDelayed(this, 1000);
					}
				}
			};

			
			// The button reflects the shared player's real state. When it is already playing,
			// ticks posted by an earlier binding are removed before a new one starts, so they do
			// not run alongside.
			if(!player.isPlaying())
			{
				setPlayButton();
			}
			else
			{
				setPauseButton();
				player.getHandler().removeCallbacksAndMessages(null);
				player.getHandler().postDelayed(r, 1000);
			}
				
			// Dragging updates only the countdown label. The player seeks once, on release, in
			// milliseconds: progress 40 seeks to 40000.
			skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						txtLeft.setText(DateUtil.convertDurationToString(mPlayer.getDuration()/1000 - progress));
					}
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					
					int progress = seekBar.getProgress();
					txtLeft.setText(DateUtil.convertDurationToString(mPlayer.getDuration()/1000 - progress));
					mPlayer.seekTo(progress*1000);
				}
			});
			
			btnPlay.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Pausing removes the pending tick. Starting posts the first tick one second
					// later, and the first play of an unviewed message calls post.view.
					if(mPlayer.isPlaying())
					{
						mPlayer.pause();
						setPlayButton();
                        mPlayer.getHandler().removeCallbacksAndMessages(null);
					}
					else
					{
						mPlayer.start();
						setPauseButton();
						mPlayer.getHandler().postDelayed(r, 1000);
						if (!post.isViewed())
						{
							post.view(null);
						}
					}
				}
			});
		}
		// An empty builder shows the time and status row inside this view; any other text hides
		// it.
		if (builder.toString().isEmpty())
		{
			initDateAndReadStatus();
		}else
			{
			removeDateAndReadStatus();
		}
	}
	
	/**
	 * Every constructor calls this before setMessage can use the cached child views.
	 */
	private void init()
	{
		inflate(getContext(), R.layout.view_message_attach_audio, this);
		title = (TextView) findViewById(R.id.txt_attachaudio_title);
		skBar = (SeekBar) findViewById(R.id.sb_attachaudio_bar);
		txtLeft = (TextView) findViewById(R.id.txt_attachaudio_timeplayed);
		txtRight = (TextView) findViewById(R.id.txt_attachaudio_timeleft);
		btnPlay = (KRColorImageView) findViewById(R.id.btn_attachaudio_play);
		llDate = (LinearLayout)findViewById(R.id.llDate);
		imgStatus = (KRColorImageView)findViewById(R.id.imgStatus);
		txtTime = findViewById(R.id.txtTime);
	}
	
	/**
	 * Own messages get a white icon tint, others have the tint cleared. It reads post, so it must
	 * run after setMessage stores the message.
	 */
	private void setPlayButton()
	{
		btnPlay.setImageResource(R.drawable.ic_play_circle);
		if(post.isOwner())
		{
			btnPlay.setImgColor(ContextCompat.getColor(getContext(), R.color.white));
		}
		else
		{
			btnPlay.clearColorFilter();
		}
	}
	
	private void setPauseButton()
	{
		btnPlay.setImageResource(R.drawable.ic_pause_circle);
		if(post.isOwner())
		{
			btnPlay.setImgColor(ContextCompat.getColor(getContext(), R.color.white));
		}
		else
		{
			btnPlay.clearColorFilter();
		}
	}
	
	/**
	 * SRC_IN keeps the drawable's shape and replaces its color: blue for other people's messages,
	 * white for the user's own.
	 */
	private void setSeekBarColor()
	{
		if(!post.isOwner())
		{
			skBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.blue_color_picker), PorterDuff.Mode.SRC_IN));
			skBar.getThumb().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.blue_color_picker), PorterDuff.Mode.SRC_IN));
		}
		else
		{
			skBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN));
			skBar.getThumb().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN));
		}
	}
	
	/**
	 * Only the left label and the title are recolored; the right label keeps its layout color.
	 */
	private void setTextColor()
	{
		if(post.isOwner())
		{
			txtLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		}
		else
		{
			txtLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.krGrey));
			title.setTextColor(ContextCompat.getColor(getContext(), R.color.krGrey));
		}
	}
	
	
	/**
	 * Own messages show one check, replaced by a double check once the view count reaches 1. Other
	 * people's messages hide the icon. The time is formatted in 24-hour form.
	 */
	public void initDateAndReadStatus()
	{
		llDate.setVisibility(View.VISIBLE);
		if(post.isOwner())
		{
			txtTime.setTextColor(ContextCompat.getColor(getContext(),R.color.white_50));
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
			txtTime.setTextColor(ContextCompat.getColor(getContext(),R.color.krGrey));
		}
		txtTime.setText(DateUtil.convertTimeToString24H(getContext(), post.getDate()));
	}
	

	public void removeDateAndReadStatus()
	{
		llDate.setVisibility(View.GONE);
	}
	

}
