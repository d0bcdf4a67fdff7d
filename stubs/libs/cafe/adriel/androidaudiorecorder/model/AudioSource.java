// Stand-in for AndroidAudioRecorder (cafe.adriel:androidaudiorecorder, not served here): where the sound comes from.
package cafe.adriel.androidaudiorecorder.model;

import android.media.MediaRecorder;

public enum AudioSource {
    MIC(MediaRecorder.AudioSource.MIC);

    public final int source;

    AudioSource(int source) {
        this.source = source;
    }
}
