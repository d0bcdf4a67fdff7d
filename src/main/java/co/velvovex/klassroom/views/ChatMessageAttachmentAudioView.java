/*
 * Binds the first audio attachment of a chat message to a play/pause button, a seek bar, a title
 * and two time labels. Players are kept per attachment id in the map from
 * KlassroomManager.getAudioPlayers(), so a view rebound to a message whose player is already
 * running reuses that player and its position. Otherwise a new KRMediaPlayer is created,
 * registered and prepared asynchronously. The static preparedPlayers set blocks play and seek
 * until onPrepared has fired. A Runnable posted on the player's own Handler refreshes progress
 * once a second while playing, and stops once this view shows another message.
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
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.util.DateUtil;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ChatMessageAttachmentAudioView extends LinearLayout {

    SeekBar skBar;
    TextView title;
    TextView txtLeft;
    TextView txtRight;
    ImageButton btnPlay;

    /**
     * Message currently bound; player callbacks compare it with the message they were created for,
     * so a recycled view is not updated by another message's player.
     */
    private KRChatMessage post;

    /**
     * Players whose onPrepared has fired; only these may start or seek. The set is static so the
     * state survives rebinding, and its weak keys mean the set alone never keeps a player alive.
     */
    private static final Set<MediaPlayer> preparedPlayers = Collections.newSetFromMap(new WeakHashMap<MediaPlayer, Boolean>());

    public ChatMessageAttachmentAudioView(Context context) {
        super(context);
        init();
    }

    public ChatMessageAttachmentAudioView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageAttachmentAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ChatMessageAttachmentAudioView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMessage (final KRChatMessage post) {
        this.post = post;

        // Requires at least one audio attachment; an empty list makes get(0) throw. Only the first
        // audio is shown.
        final KRAttachment attachment = post.getAudios().get(0);

        title.setText(attachment.getName());

        // With a null or empty URL only the title is set; no player is looked up or created and no
        // listeners are attached here.
        if (attachment.getUrl() != null && !attachment.getUrl().isEmpty()) {
            final KRMediaPlayer player;

            // Reuse path: positions are in milliseconds and the seek bar works in whole seconds,
            // e.g. 83,500 ms becomes progress 83, with a max of duration / 1000.
            if (KlassroomManager.getInstance().getAudioPlayers().containsKey(attachment.getId())) {
                player = KlassroomManager.getInstance().getAudioPlayers().get(attachment.getId());
                int value = player.getCurrentPosition() / 1000;
                skBar.setProgress(value);
                txtLeft.setText(DateUtil.convertDurationToString(value));
                txtRight.setText(DateUtil.convertDurationToString(player.getDuration() / 1000));
                skBar.setMax(player.getDuration() / 1000);
            } else {
                final KRMediaPlayer mPlayer = new KRMediaPlayer(new Handler());

                try {

                    // Registered before preparing so that another binding of the same attachment
                    // finds and reuses this player instead of creating a second one.
                    KlassroomManager.getInstance().getAudioPlayers().put(attachment.getId(), mPlayer);
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Marks the player as ready, which enables the play button and
                            // seeking, and sizes the bar to the duration in seconds.
                            preparedPlayers.add(mp);
                            txtLeft.setText("0:00");
                            txtRight.setText(DateUtil.convertDurationToString(mp.getDuration() / 1000));
                            skBar.setMax(mPlayer.getDuration() / 1000);
                        }
                    });

                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ((KRMediaPlayer) mp).getHandler().removeCallbacksAndMessages(null);
                            // On completion the progress callbacks are cleared, then the player is
                            // paused and rewound so the next start plays from the beginning. The
                            // UI is reset only if this view still shows the same message.
                            mPlayer.pause();
                            mPlayer.seekTo(0);
                            if (ChatMessageAttachmentAudioView.this.post == post) {
                                txtLeft.setText(DateUtil.convertDurationToString(0));
                                skBar.setProgress(0);
                                btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
                            }
                        }
                    });

                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Disables the controls for this binding; returning true marks the
                            // error as handled, so MediaPlayer does not go on to call the
                            // completion listener.
                            btnPlay.setEnabled(false);
                            skBar.setEnabled(false);
                            return true;
                        }
                    });

                    mPlayer.setDataSource(getContext(), Uri.parse(attachment.getUrl()));
                    // Returns at once; onPrepared runs later, and until then taps and seeks are
                    // ignored.
                    mPlayer.prepareAsync();
                } catch (Exception ex) {
                    // Drops the failed player from the shared map so a later binding tries again
                    // with a new player.
                    KlassroomManager.getInstance().getAudioPlayers().remove(attachment.getId());
                    System.out.print("error");
                }
                // Still used below even if setup failed; it simply never enters preparedPlayers.
                player = mPlayer;
            }

            final KRMediaPlayer mPlayer = player;

            // Reschedules itself every 1000 ms only while the player is playing and this view
            // still shows the message; when any check fails it stops posting, which ends the loop.
            final Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                    if (mPlayer != null && mPlayer.isPlaying() && ChatMessageAttachmentAudioView.this.post == post) {
                        int value = mPlayer.getCurrentPosition() / 1000;
                        skBar.setProgress(value);
                        txtLeft.setText(DateUtil.convertDurationToString(value));
                        mPlayer.getHandler().postDelayed(this, 1000);
                    }
                }
            };

            if (!player.isPlaying()) {
                btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
            } else {
                btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_pause));
                // The Handler belongs to the player, so pending updaters from an earlier binding
                // are cleared first, leaving a single loop running for this view.
                player.getHandler().removeCallbacksAndMessages(null);
                player.getHandler().postDelayed(progressUpdater, 1000);
            }

            skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user update the label here; the progress updater sets the
                    // label itself.
                    if (fromUser) {
                        txtLeft.setText(DateUtil.convertDurationToString(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seek bar seconds are scaled to milliseconds, e.g. 42 becomes 42000. Before
                    // preparation the bar moves but playback is not sought.
                    int progress = seekBar.getProgress();
                    txtLeft.setText(DateUtil.convertDurationToString(progress));
                    if (preparedPlayers.contains(mPlayer)) {
                        mPlayer.seekTo(progress * 1000);
                    }
                }
            });

            btnPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before onPrepared has fired are ignored.
                    if (!preparedPlayers.contains(mPlayer)) {
                        return;
                    }
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
                        // Pausing also cancels the pending updater so the bar stops.
                        mPlayer.getHandler().removeCallbacksAndMessages(null);
                    } else {
                        mPlayer.start();
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_pause));
                        // The first update comes one second after start; the updater then keeps
                        // rescheduling itself.
                        mPlayer.getHandler().postDelayed(progressUpdater, 1000);

                        // The message is marked as viewed on the first play only.
                        if (!post.isViewed()) {
                            post.view(null);
                        }
                    }

                }
            });
        }
    }

    private void init () {
        // Inflates the layout and caches its children; every constructor calls this before
        // setMessage can be used.
        inflate(getContext(), R.layout.view_message_attach_audio, this);

        title = (TextView) findViewById(R.id.txt_attachaudio_title);
        skBar = (SeekBar) findViewById(R.id.sb_attachaudio_bar);
        txtLeft = (TextView) findViewById(R.id.txt_attachaudio_timeplayed);
        txtRight = (TextView) findViewById(R.id.txt_attachaudio_timeleft);
        btnPlay = (ImageButton) findViewById(R.id.btn_attachaudio_play);
    }
}
