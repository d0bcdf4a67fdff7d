// Stand-in for AndroidAudioRecorder (cafe.adriel:androidaudiorecorder, not served here): the recorder screen. The
// record button starts and stops recording 16-bit PCM sound into the WAV file at the given path (the time shows
// how long it has run); done returns RESULT_OK, back returns RESULT_CANCELED.
package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Reads the extras in onCreate, builds a column of timer, record and OK buttons, and records on a
 * background thread that writes 44 blank bytes, appends samples while the volatile recording flag
 * holds, then fills the header. stopRecording clears the flag and joins that thread, so OK, back
 * and onDestroy each wait for the finished file.
 */
public class AudioRecorderActivity extends Activity {
    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_COLOR = "color";
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_SAMPLE_RATE = "sampleRate";
    static final String EXTRA_AUTO_START = "autoStart";
    static final String EXTRA_KEEP_DISPLAY_ON = "keepDisplayOn";

    private String filePath;
    private int source;
    private AudioChannel channel;
    private int sampleRate;
    private TextView timer;
    private Button record;
    private volatile boolean recording;
    private Thread recorder;
    private long startedAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            timer.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            if (recording) {
                timer.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        source = getIntent().getIntExtra(EXTRA_SOURCE, 0);
        channel = AudioChannel.valueOf(getIntent().getStringExtra(EXTRA_CHANNEL));
        sampleRate = getIntent().getIntExtra(EXTRA_SAMPLE_RATE, 44100);
        if (getIntent().getBooleanExtra(EXTRA_KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setBackgroundColor(getIntent().getIntExtra(EXTRA_COLOR, 0xFF000000));
        timer = new TextView(this);
        timer.setTextColor(0xFFFFFFFF);
        timer.setTextSize(40);
        timer.setText("00:00");
        record = new Button(this);
        record.setText("\u25CF");
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        column.addView(timer);
        column.addView(record);
        column.addView(done);
        setContentView(column);

        // A second press stops and a third starts over, truncating the file; the library's screen
        // pauses and resumes one recording instead.
        record.setOnClickListener(v -> {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        done.setOnClickListener(v -> {
            stopRecording();
            setResult(RESULT_OK);
            finish();
        });
        if (getIntent().getBooleanExtra(EXTRA_AUTO_START, false)) {
            startRecording();
        }
    }

    @Override
    public void onBackPressed() {
        stopRecording();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private void startRecording() {
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel.config, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(source, sampleRate, channel.config, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
        } catch (SecurityException | IllegalArgumentException e) {
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return;
        }
        recording = true;
        record.setText("\u25A0");
        startedAt = SystemClock.elapsedRealtime();
        timer.post(tick);
        recorder = new Thread(() -> {
            byte[] buffer = new byte[Math.max(bufferSize, 4096)];
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                out.write(new byte[44]);
                audioRecord.startRecording();
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                recording = false;
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
            writeWavHeader();
        });
        recorder.start();
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        recording = false;
        try {
            recorder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder = null;
        record.setText("\u25CF");
    }

    /** Fills the 44-byte RIFF/WAVE header in front of the recorded samples. */
    private void writeWavHeader() {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            int dataSize = (int) file.length() - 44;
            int channels = channel.count;
            int byteRate = sampleRate * channels * 2;
            file.seek(0);
            file.writeBytes("RIFF");
            file.writeInt(Integer.reverseBytes(36 + dataSize));
            file.writeBytes("WAVEfmt ");
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeShort(Short.reverseBytes((short) channels));
            file.writeInt(Integer.reverseBytes(sampleRate));
            file.writeInt(Integer.reverseBytes(byteRate));
            file.writeShort(Short.reverseBytes((short) (channels * 2)));
            file.writeShort(Short.reverseBytes((short) 16));
            file.writeBytes("data");
            file.writeInt(Integer.reverseBytes(dataSize));
        } catch (IOException e) {
            // the samples stay without a header
        }
    }
}
