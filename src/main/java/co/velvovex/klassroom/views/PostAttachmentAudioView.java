/*
 * Plays one audio attachment of a post and shows a play/pause button, a seek bar and elapsed and
 * total time labels. Players live in KlassroomManager's audio-player map, keyed by attachment id,
 * so binding the same attachment again reuses the existing player and its position instead of
 * loading the audio again. A new player is prepared asynchronously, and the play button stays
 * disabled until preparation finishes. The seek bar and labels count whole seconds, while the
 * player counts milliseconds. While audio plays, a Runnable on the player's own Handler refreshes
 * the progress once a second.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRMediaPlayer;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.model.KRAttachment;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.util.DateUtil;

public class PostAttachmentAudioView extends LinearLayout {

    TextView title;
    /**
     * Max and progress are in seconds: player positions are divided by 1000 before use, and seeks
     * multiply by 1000 again.
     */
    SeekBar skBar;
    /**
     * Elapsed time, formatted from seconds by DateUtil.
     */
    TextView txtLeft;
    /**
     * Total duration, formatted from seconds by DateUtil.
     */
    TextView txtRight;
    ImageButton btnPlay;

    /**
     * Kept so the play-button listener can mark the post as viewed.
     */
    private KRPost post;

    public PostAttachmentAudioView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentAudioView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Binds the first audio attachment, so the post is expected to have at least one audio.
     */
    public void setPost(KRPost post) {
        this.post = post;
        setPost(post, post.getAudios().get(0));
    }

    public void setPost(final KRPost post, final KRAttachment attachment) {

        this.post = post;

        // The title is set before the URL check, so an attachment without a URL still shows its
        // name but gets no player and no listeners from this call.
        title.setText(attachment.getName());

        if (attachment.getUrl() == null || attachment.getUrl().isEmpty()) {
            return;
        }

        final KRMediaPlayer mPlayer;
        // Reuse path with an already prepared player: at 75,500 ms of 180,000 ms, position is 75
        // and max is 180, and the labels show those seconds.
        if (KlassroomManager.getInstance().getAudioPlayers().containsKey(attachment.getId())) {
            mPlayer = KlassroomManager.getInstance().getAudioPlayers().get(attachment.getId());
            int position = mPlayer.getCurrentPosition() / 1000;
            skBar.setMax(mPlayer.getDuration() / 1000);
            skBar.setProgress(position);
            txtLeft.setText(DateUtil.convertDurationToString(position));
            txtRight.setText(DateUtil.convertDurationToString(mPlayer.getDuration() / 1000));
        } else {
            // The Handler is bound to the calling thread's Looper, and the progress loop posts to
            // it.
            mPlayer = new KRMediaPlayer(new Handler());
            try {
                // Registered before preparation, so a second binding of the same attachment finds
                // this player rather than creating another.
                KlassroomManager.getInstance().getAudioPlayers().put(attachment.getId(), mPlayer);

                // Duration is only valid once preparation finishes, so the total label, the
                // seek-bar max and the button are set here.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        txtLeft.setText("0:00");
                        txtRight.setText(DateUtil.convertDurationToString(mp.getDuration() / 1000));
                        skBar.setMax(mPlayer.getDuration() / 1000);
                        btnPlay.setEnabled(true);
                    }
                });

                // Stops the progress loop, rewinds to 0 and restores the play icon, so the next
                // tap plays from the start.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        KRMediaPlayer rmPlayer = (KRMediaPlayer) mp;
                        rmPlayer.getHandler().removeCallbacksAndMessages(null);
                        mPlayer.pause();
                        txtLeft.setText(DateUtil.convertDurationToString(0));
                        mPlayer.seekTo(0);
                        skBar.setProgress(0);
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
                    }
                });

                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        btnPlay.setEnabled(false);
                        skBar.setEnabled(false);
                        return true;
                    }
                });
                mPlayer.setDataSource(this.getContext(), Uri.parse(attachment.getUrl()));

                // Disabled until onPrepared enables it, because start() is invalid before
                // preparation.
                btnPlay.setEnabled(false);
                mPlayer.prepareAsync(); // prepare async to not block main thread
            } catch (Exception e) {
                // Drops the map entry when setup throws, so a later binding builds a fresh player.
                KlassroomManager.getInstance().getAudioPlayers().remove(attachment.getId());
                System.out.print("error");
            }
        }
        // Effectively final copy that the anonymous listeners below can capture.
        final KRMediaPlayer finalPlayer = mPlayer;

        // Create a Runnable() to update textview threadwise

        final Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Reschedules itself every 1000 ms only while playing, so a pause or the end of
                // playback stops the loop. At 61,900 ms it shows 61 seconds.
                if (finalPlayer != null && finalPlayer.isPlaying()) {
                    int position = mPlayer.getCurrentPosition() / 1000;
                    skBar.setProgress(position);
                    txtLeft.setText(DateUtil.convertDurationToString(position));
                    mPlayer.getHandler().postDelayed(this, 1000);
                }
            }
        };

        // Matches the icon to the shared player's state. If the player is already playing, earlier
        // callbacks are cleared first so that only one update loop, tied to this view's widgets,
        // keeps running.
        if (!finalPlayer.isPlaying()) {
            btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
        } else {
            btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_pause));
            finalPlayer.getHandler().removeCallbacksAndMessages(null);
            finalPlayer.getHandler().postDelayed(progressUpdater, 1000);
        }

        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The last flag marks user drags. Only these refresh the label live, because the
                // updater already sets the label when it moves the bar.
                if (b) {
                    txtLeft.setText(DateUtil.convertDurationToString(i));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens only on release. Progress 42 seeks to 42,000 ms.
                int position = seekBar.getProgress();
                txtLeft.setText(DateUtil.convertDurationToString(position));
                finalPlayer.seekTo(position * 1000);
            }
        });

        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finalPlayer.isPlaying()) {
                    finalPlayer.pause();
                    btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
                    // Clearing the Handler ends the once-a-second progress loop.
                    finalPlayer.getHandler().removeCallbacksAndMessages(null);
                } else {
                    finalPlayer.start();
                    btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_pause));
                    // The first progress refresh comes one second after start.
                    finalPlayer.getHandler().postDelayed(progressUpdater, 1000);
                    // Reports the view at most once per post, with no callback.
                    if (!post.isViewed()) {
                        post.view(null);
                    }
                }
            }
        });
    }

    /**
     * Every constructor runs this, so child views exist before setPost is called.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_audio, this);
        title = (TextView) findViewById(R.id.txt_attachaudio_title);
        skBar = (SeekBar) findViewById(R.id.sb_attachaudio_bar);
        txtLeft = (TextView) findViewById(R.id.txt_attachaudio_timeplayed);
        txtRight = (TextView) findViewById(R.id.txt_attachaudio_timeleft);
        btnPlay = (ImageButton) findViewById(R.id.btn_attachaudio_play);
    }
}
