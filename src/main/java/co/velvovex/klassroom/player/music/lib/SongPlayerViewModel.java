package co.velvovex.klassroom.player.music.lib;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import co.velvovex.klassroom.player.music.lib.model.ASong;

/**
 * State of the audio player that the player views observe. KRMusicManager, which owns the
 * MediaPlayer, is the only writer. The flags start false, so the views find a value at once;
 * songs, times and texts have none until a song is played.
 */
public class SongPlayerViewModel {
    private final MutableLiveData<ASong> playerData = new MutableLiveData<>();
    private final MutableLiveData<ASong> oldPlayerData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> playData = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> stopData = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> visibleData = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> songDurationData = new MutableLiveData<>();
    private final MutableLiveData<Integer> songPositionData = new MutableLiveData<>();
    private final MutableLiveData<String> songDurationTextData = new MutableLiveData<>();
    private final MutableLiveData<String> songPositionTextData = new MutableLiveData<>();
    private final MutableLiveData<String> songPositionReversTextData = new MutableLiveData<>();
    private final MutableLiveData<String> songSourcePlaceData = new MutableLiveData<>();

    /**
     * The song on the player.
     */
    public LiveData<ASong> getPlayerData() {
        return playerData;
    }

    /**
     * The song the player has just left for another one.
     */
    public LiveData<ASong> getOldPlayerData() {
        return oldPlayerData;
    }

    public LiveData<Boolean> isPlayData() {
        return playData;
    }

    public LiveData<Boolean> isStopData() {
        return stopData;
    }

    public LiveData<Boolean> isVisibleData() {
        return visibleData;
    }

    /**
     * Duration and position in milliseconds, the units of seekTo.
     */
    public LiveData<Integer> getSongDurationData() {
        return songDurationData;
    }

    public LiveData<Integer> getSongPositionData() {
        return songPositionData;
    }

    public LiveData<String> getSongDurationTextData() {
        return songDurationTextData;
    }

    public LiveData<String> getSongPositionTextData() {
        return songPositionTextData;
    }

    /**
     * The time left to play.
     */
    public LiveData<String> getSongPositionReversTextData() {
        return songPositionReversTextData;
    }

    /**
     * Name of the klass or chat the song comes from.
     */
    public LiveData<String> getSongSourcePlaceData() {
        return songSourcePlaceData;
    }

    public ASong getSong() {
        return playerData.getValue();
    }

    public void setVisibilityUpdate(boolean isVisible) {
        visibleData.setValue(isVisible);
    }

    public void setSong(ASong song, String sourcePlace) {
        ASong old = playerData.getValue();
        if (old != null && old != song) oldPlayerData.setValue(old);
        playerData.setValue(song);
        songSourcePlaceData.setValue(sourcePlace);
    }

    public void setPlaying(boolean isPlaying) {
        playData.setValue(isPlaying);
        if (isPlaying) stopData.setValue(false);
    }

    public void setStopped() {
        playData.setValue(false);
        stopData.setValue(true);
    }

    public void setDuration(int duration, String text) {
        songDurationData.setValue(duration);
        songDurationTextData.setValue(text);
    }

    public void setPosition(int position, String text, String reversText) {
        songPositionData.setValue(position);
        songPositionTextData.setValue(text);
        songPositionReversTextData.setValue(reversText);
    }
}
