// Stand-in for AndroidAudioRecorder (cafe.adriel:androidaudiorecorder, not served here): the recording's sample rate.
package cafe.adriel.androidaudiorecorder.model;

public enum AudioSampleRate {
    HZ_48000(48000);

    public final int rate;

    AudioSampleRate(int rate) {
        this.rate = rate;
    }
}
