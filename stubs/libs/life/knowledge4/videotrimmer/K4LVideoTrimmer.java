// Stand-in for K4LVideoTrimmer (life.knowledge4:k4lvideotrimmer, not served here): plays a video and lets the user
// choose the part to keep with a start and an end bar (at most the maximum duration long). Save copies the
// samples of that part, without re-encoding, into a new MP4 file in the destination folder and hands its Uri to
// the trim listener; Cancel tells the listener to cancel.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The controls are a start SeekBar and an end SeekBar. The library instead shows a strip of frame
 * thumbnails under a single range bar with two handles.
 */
public class K4LVideoTrimmer extends FrameLayout {
    private final VideoView videoView;
    private final TextView info;
    private final SeekBar startBar;
    private final SeekBar endBar;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri source;
    private String destinationPath;
    /** In seconds. */
    private int maxDuration = Integer.MAX_VALUE;
    private int duration;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        videoView = new VideoView(context);
        column.addView(videoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        info = new TextView(context);
        info.setVisibility(GONE);
        column.addView(info);
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        column.addView(startBar);
        column.addView(endBar);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        Button save = new Button(context);
        save.setText(android.R.string.ok);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        column.addView(buttons);
        addView(column);

        SeekBar.OnSeekBarChangeListener bars = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // the other bar follows so that the part stays between 1 second and the maximum duration long
                if (seekBar == startBar) {
                    endBar.setProgress(Math.max(endBar.getProgress(), Math.min(duration, progress + 1)));
                    endBar.setProgress(Math.min(endBar.getProgress(), progress + maxDuration));
                    videoView.seekTo(progress * 1000);
                } else {
                    startBar.setProgress(Math.min(startBar.getProgress(), Math.max(0, progress - 1)));
                    startBar.setProgress(Math.max(startBar.getProgress(), progress - maxDuration));
                }
                showInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(bars);
        endBar.setOnSeekBarChangeListener(bars);
        cancel.setOnClickListener(v -> {
            videoView.stopPlayback();
            if (trimListener != null) {
                trimListener.cancelAction();
            }
        });
        save.setOnClickListener(v -> trim());
        videoView.setOnPreparedListener(player -> {
            setDuration(player.getDuration() / 1000);
            if (videoListener != null) {
                videoListener.onVideoPrepared();
            }
            videoView.start();
        });
    }

    /** In seconds. */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        setDuration(duration);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener trimListener) {
        this.trimListener = trimListener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** The folder the trimmed video is written to. */
    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public void setVideoURI(Uri uri) {
        source = uri;
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroy() {
        videoView.stopPlayback();
    }

    private void setDuration(int seconds) {
        duration = seconds;
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        endBar.setProgress(Math.min(duration, maxDuration));
        showInfo();
    }

    private void showInfo() {
        info.setText(String.format(Locale.getDefault(), "%s - %s / %s", time(startBar.getProgress()), time(endBar.getProgress()), time(duration)));
    }

    private static String time(int seconds) {
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    private void trim() {
        if (trimListener == null || source == null) {
            return;
        }
        videoView.pause();
        trimListener.onTrimStarted();
        final long startUs = startBar.getProgress() * 1_000_000L;
        // a video whose length is unknown is kept up to the maximum duration
        final long endUs = (duration > 0 ? endBar.getProgress() : Math.min(maxDuration, 24 * 3600)) * 1_000_000L;
        final File out = new File(destinationPath, "trimmed_" + System.currentTimeMillis() + ".mp4");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The chosen part is cut by copying samples with MediaExtractor and MediaMuxer.
                // The library cuts the file with mp4parser instead.
                copySamples(startUs, endUs, out);
                main.post(() -> trimListener.getResult(Uri.fromFile(out)));
            } catch (Exception e) {
                out.delete();
                main.post(() -> trimListener.onError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private void copySamples(long startUs, long endUs, File out) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            if (source.getScheme() == null || "file".equals(source.getScheme())) {
                extractor.setDataSource(source.getPath());
            } else {
                extractor.setDataSource(getContext(), source, null);
            }
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long first = -1;
            while ((sample.size = extractor.readSampleData(buffer, 0)) >= 0) {
                long time = extractor.getSampleTime();
                if (time > endUs) {
                    break;
                }
                if (first < 0) {
                    first = time;
                }
                int track = tracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    sample.offset = 0;
                    sample.presentationTimeUs = time - first;
                    sample.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(track, buffer, sample);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
