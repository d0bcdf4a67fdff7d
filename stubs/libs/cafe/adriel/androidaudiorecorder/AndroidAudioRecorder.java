// Stand-in for AndroidAudioRecorder (cafe.adriel:androidaudiorecorder, not served here): opens AudioRecorderActivity
// for a result, which records 16-bit PCM sound into a WAV file at the given path.
package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

/**
 * Collects settings through chained setters (defaults: microphone, stereo, 48000 Hz, opaque black)
 * and record() passes them as Intent extras: the source as its platform int, the channel by enum
 * name, the rate in hertz; requestCode stays 0 if never set.
 */
public class AndroidAudioRecorder {
    private final Activity activity;
    private String filePath;
    private int color = 0xFF000000;
    private int requestCode;
    private AudioSource source = AudioSource.MIC;
    private AudioChannel channel = AudioChannel.STEREO;
    private AudioSampleRate sampleRate = AudioSampleRate.HZ_48000;
    private boolean autoStart;
    private boolean keepDisplayOn;

    private AndroidAudioRecorder(Activity activity) {
        this.activity = activity;
    }

    public static AndroidAudioRecorder with(Activity activity) {
        return new AndroidAudioRecorder(activity);
    }

    public AndroidAudioRecorder setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /** The background colour of the recorder screen. */
    public AndroidAudioRecorder setColor(int color) {
        this.color = color;
        return this;
    }

    public AndroidAudioRecorder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AndroidAudioRecorder setSource(AudioSource source) {
        this.source = source;
        return this;
    }

    public AndroidAudioRecorder setChannel(AudioChannel channel) {
        this.channel = channel;
        return this;
    }

    public AndroidAudioRecorder setSampleRate(AudioSampleRate sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    /** Whether recording starts as the screen opens, rather than on the record button. */
    public AndroidAudioRecorder setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public AndroidAudioRecorder setKeepDisplayOn(boolean keepDisplayOn) {
        this.keepDisplayOn = keepDisplayOn;
        return this;
    }

    public void record() {
        Intent intent = new Intent(activity, AudioRecorderActivity.class)
                .putExtra(AudioRecorderActivity.EXTRA_FILE_PATH, filePath)
                .putExtra(AudioRecorderActivity.EXTRA_COLOR, color)
                .putExtra(AudioRecorderActivity.EXTRA_SOURCE, source.source)
                .putExtra(AudioRecorderActivity.EXTRA_CHANNEL, channel.name())
                .putExtra(AudioRecorderActivity.EXTRA_SAMPLE_RATE, sampleRate.rate)
                .putExtra(AudioRecorderActivity.EXTRA_AUTO_START, autoStart)
                .putExtra(AudioRecorderActivity.EXTRA_KEEP_DISPLAY_ON, keepDisplayOn);
        activity.startActivityForResult(intent, requestCode);
    }
}
