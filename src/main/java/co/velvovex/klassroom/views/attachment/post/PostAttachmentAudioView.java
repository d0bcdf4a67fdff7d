/*
 * Plays one audio attachment inline with a play/pause button, a seek bar counted in whole seconds,
 * and elapsed and total time labels. Each player is kept in KlassroomManager's audio player map
 * keyed by attachment id, so rebinding a view to the same attachment picks up the running player
 * and its position instead of starting over. A ticker posted on the player's own Handler moves the
 * bar once a second while playing, and a long press offers to save the file. init only finds the
 * widgets, so setPost or setAttachment must be called before the view is usable.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRMediaPlayer;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;

import java.util.ArrayList;

public class PostAttachmentAudioView extends LinearLayout{
    TextView title;
    SeekBar skBar;
    TextView txtLeft;
    TextView txtRight;
    ImageButton btnPlay;
    public PostAttachmentAudioView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PostAttachmentAudioView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_post_attach_audio, this);
        title = (TextView) findViewById(R.id.txt_attachaudio_title);
        skBar = (SeekBar) findViewById(R.id.sb_attachaudio_bar);
        txtLeft = (TextView) findViewById(R.id.txt_attachaudio_timeplayed);
        txtRight = (TextView) findViewById(R.id.txt_attachaudio_timeleft);
        btnPlay = (ImageButton) findViewById(R.id.btn_attachaudio_play);
    }

    /**
     * Uses the first audio of the post, so the post must hold at least one.
     */
    public void setPost(KRPost post)
    {
        setPost(post, post.getAudios().get(0));
    }

    /**
     * The listener passed to setAttachment runs each time playback starts, and here it marks the
     * post viewed if it is not already.
     */
    public void setPost(KRPost post, KRAttachment attachment)
    {
        setAttachment(attachment, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!post.isViewed())post.view(null);
            }
        });
    }

    /**
     * listener may be null; it is only called when play is pressed while the player is paused.
     */
    public void setAttachment(KRAttachment attachment, OnClickListener listener)
    {
        title.setText(attachment.getName());
        // Without a URL only the title is set, and this call creates no player and attaches no
        // listeners.
        if(attachment.getUrl() == null || attachment.getUrl().isEmpty())
        {
            return;
        }
        String url = attachment.getUrl();
        KRMediaPlayer mPlayer;
        // A cached player keeps its state from an earlier binding, so the bar and labels are
        // restored from its current position; milliseconds are divided down to seconds, so 75400
        // ms shows as 75.
        if (KlassroomManager.getInstance().getAudioPlayers().containsKey(attachment.getId())) {
            mPlayer = (KRMediaPlayer) KlassroomManager.getInstance().getAudioPlayers().get(attachment.getId());
            int crtTime = mPlayer.getCurrentPosition() / 1000;
            skBar.setMax(mPlayer.getDuration() / 1000);
            skBar.setProgress(crtTime);
            txtLeft.setText(DateUtil.convertDurationToString(crtTime));
            txtRight.setText(DateUtil.convertDurationToString(mPlayer.getDuration() / 1000));
        } else {
            // The Handler is created on the calling thread, and the ticker runs on it.
            mPlayer = new KRMediaPlayer(new Handler());
            try {
                // The player is stored before preparing, so a rebind during preparation reuses it
                // instead of opening a second one; the catch below removes it again if setup
                // throws, which lets a later bind retry.
                KlassroomManager.getInstance().getAudioPlayers().put(attachment.getId(), (KRMediaPlayer)mPlayer);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The controls stay disabled until preparation finishes, because start and
                        // seek need a prepared player.
                        txtLeft.setText("0:00");
                        txtRight.setText(DateUtil.convertDurationToString(mp.getDuration() / 1000));
                        skBar.setMax(mPlayer.getDuration() / 1000);
                        btnPlay.setEnabled(true);
                        skBar.setEnabled(true);
                    }
                });
                // On completion the ticker is stopped, the player is rewound to zero and the play
                // icon is restored, so the next press plays from the start.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ((KRMediaPlayer)mp).getHandler().removeCallbacksAndMessages(null);
                        mPlayer.pause();
                        txtLeft.setText(DateUtil.convertDurationToString(0));
                        mPlayer.seekTo(0);
                        skBar.setProgress(0);
                        setPlayButton();
                    }
                });
                // Returning true marks the error as handled, which under MediaPlayer's contract
                // keeps the completion listener from firing; the controls are only disabled.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        btnPlay.setEnabled(false);
                        skBar.setEnabled(false);
                        return true;
                    }
                });

                mPlayer.setDataSource(url);
                btnPlay.setEnabled(false);
                skBar.setEnabled(false);
                // prepareAsync returns at once, and preparation finishes later through the
                // listeners above.
                mPlayer.prepareAsync();

            } catch (Exception e) {
                System.out.print("error");
                KlassroomManager.getInstance().getAudioPlayers().remove(attachment.getId());
                btnPlay.setEnabled(false);
                skBar.setEnabled(false);
            }
        }

        // The ticker rereads the position each second and reposts itself only while the player is
        // playing, so it stops by itself after a pause.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null || !mPlayer.isPlaying()) return;
                int crtTime = mPlayer.getCurrentPosition() / 1000;
                skBar.setProgress(crtTime);
                txtLeft.setText(DateUtil.convertDurationToString(crtTime));
                mPlayer.getHandler().postDelayed(this, 1000);
            }
        };
        // If the player is already running, any ticker left from an earlier binding is removed
        // first, so only one ticker, the one updating this view's widgets, stays posted.
        if (!mPlayer.isPlaying())
        {
            setPlayButton();
        }
        else
        {
            setPauseButton();
            mPlayer.getHandler().removeCallbacksAndMessages(null);
            mPlayer.getHandler().postDelayed(r, 1000);
        }
        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user drags, only the label follows the thumb; the player is moved
                // once, when the touch ends.
                if (fromUser)
                    txtLeft.setText(DateUtil.convertDurationToString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int crtTime = seekBar.getProgress();
                txtLeft.setText(DateUtil.convertDurationToString(crtTime));
                // Bar progress is in seconds, so it is scaled back to milliseconds: progress 42
                // seeks to 42000 ms.
                mPlayer.seekTo(crtTime * 1000);

            }
        });

        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing clears every pending message on the player's handler, which also stops
                // the ticker.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mPlayer.getHandler().removeCallbacksAndMessages(null);
                    setPlayButton();

                } else {
                    mPlayer.start();
                    // The ticker's first update comes one second after start.
                    mPlayer.getHandler().postDelayed(r, 1000);
                    setPauseButton();

                    if(listener != null) listener.onClick(v);
                }

            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptions(attachment);
                return true;
            }
        });
    }

    private void setPlayButton() {
        btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_play));
    }
    private void setPauseButton() {
        btnPlay.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_music_pause));
    }

    /**
     * The only option offered is saving, which needs a non-empty URL; with no options no dialog is
     * shown.
     */
    private void showOptions(final KRAttachment attachment)
    {
        final ArrayList<DialogOptionsItem> options = new ArrayList<>();
        if (attachment.getUrl() != null && !attachment.getUrl().isEmpty()) {
            DialogOptionsItem saveAudios = new DialogOptionsItem(getContext().getString(R.string.str_dialog_item_post_save_audios), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    downloadAudio(attachment);

                }
            });
            options.add(saveAudios);
        }
        if(options.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.str_dialog_options_title);
            builder.setAdapter(new DialogOptionsAdaper(getContext(), options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's position, which matches the order of options.
                    DialogOptionsItem item = options.get(which);
                    if(item.clickListener != null) item.clickListener.onClick();
                }
            });
            builder.show();
        }
    }


    private void downloadAudio(KRAttachment attachment)
    {
        ArrayList<KRAttachment> audios = new ArrayList<>();
        audios.add(attachment);
        // The context is cast to Activity, so this view must be hosted by an Activity. The folder
        // name is the attachment's klass name, or the app name when the attachment has no klass.
        KRManageMediaUtil.saveAudios((Activity) getContext(),audios,
                Constants.DOWNLOAD_DIR, (attachment.getKlass() != null)? attachment.getKlass().getName() : getContext().getString(R.string.app_name), null);

    }
}
