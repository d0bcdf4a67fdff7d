/*
 * A chat-row view that shows one audio attachment and keeps its seek bar, play button and time
 * label in step with the shared music player reached through KlassroomManager. setMessage is the
 * entry point: it first tears down the previous binding (pending duration job and LiveData
 * observers), then styles the widgets by message ownership. Next it reads the file's duration off
 * the main thread, registers the attachment with the music manager, wires the listeners and
 * subscribes to player LiveData. Most player callbacks check isCurrentSong before touching
 * widgets, so only the row whose attachment is loaded in the player reacts. setMessage must run
 * before any styling or date helper, because they dereference post with !!.
 */
package co.velvovex.klassroom.views.attachment.chat

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.MediaMetadataRetriever
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import co.velvovex.klassroom.R
import co.velvovex.klassroom.activity.BaseActivity
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.player.music.lib.model.SourcePlace
import co.velvovex.klassroom.player.music.lib.util.formatTimeInMillisToString
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage
import co.velvovex.klassroom.util.DateUtil
import co.velvovex.klassroom.views.image_view.KRColorImageView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ChatMessageAttachmentAudioViewKt : LinearLayout {
    var title: TextView? = null
    var skBar: SeekBar? = null
    var txtLeft: TextView? = null
    var txtRight: TextView? = null
    var btnPlay: KRColorImageView? = null
    var llDate: LinearLayout? = null
    var imgStatus: KRColorImageView? = null
    var txtTime: TextView? = null

    /**
     * Set by setMessage and read with !! by the styling and date helpers, so calling any of them
     * earlier throws.
     */
    private var post: KRChatMessage? = null
    /**
     * Main-thread job that writes the fetched duration into txtLeft; cancelled on rebind so a slow
     * lookup for an old attachment cannot overwrite the label of the new one.
     */
    private var durationJob: Job? = null
    /**
     * Each entry removes one LiveData observer added by observeForView; they are run and cleared
     * at the start of setMessage so a reused view does not keep reacting to a previous attachment.
     */
    private val observerRemovals = ArrayList<() -> Unit>()

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    /**
     * Every constructor calls this, so after construction the child-view fields are filled from
     * the inflated layout.
     */
    private fun init() {
        inflate(context, R.layout.view_message_attach_audio, this)
        title = findViewById<View>(R.id.txt_attachaudio_title) as TextView
        skBar = findViewById<View>(R.id.sb_attachaudio_bar) as SeekBar
        txtLeft = findViewById<View>(R.id.txt_attachaudio_timeplayed) as TextView
        txtRight = findViewById<View>(R.id.txt_attachaudio_timeleft) as TextView
        btnPlay = findViewById(R.id.btn_attachaudio_play)

        llDate = findViewById(R.id.llDate)
        imgStatus = findViewById(R.id.imgStatus)
        txtTime = findViewById(R.id.txtTime)
    }

    fun setMessage(
        post: KRChatMessage,
        attachment: KRAttachment,
        text: SpannableStringBuilder?,
        position: Int,
        max: Int
    ) {
        this.post = post
        // Teardown must come before any new subscription, otherwise old and new observers would
        // both update the same widgets.
        durationJob?.cancel()
        observerRemovals.forEach { it() }
        observerRemovals.clear()

        title!!.setText(attachment.name)
        // These helpers read this.post, which is why post is assigned first.
        setSeekBarColor()
        setTextColor()
        setPlayButton()

        if (!attachment.url.isNullOrEmpty()) {
            // MediaMetadataRetriever reads the file from its URL, so the lookup runs on
            // Dispatchers.Default and only the label update runs on Main.
            val waitTime =  CoroutineScope(Dispatchers.Default).async {
                getDuration(attachment)
            }

            durationJob = CoroutineScope(Dispatchers.Main).launch {
                val time = waitTime.await()
                // A null duration (key missing) is shown as 0; on an exception getDuration already
                // returns 0.
                txtLeft?.setText(
                    formatTimeInMillisToString(
                        time?.toLong() ?: 0
                    )
                )
            }


            val currentSong =
                KlassroomManager.getInstance().musicManager.songPlayerViewModel.song
            // The attachment is added to the music manager only when it is not the player's
            // current song.
            if (currentSong?.songId != attachment.id) {
                KlassroomManager.getInstance().musicManager.addSongs(
                    attachment = attachment,
                    sourcePlace = SourcePlace.CHAT,
                    feedID = null,
                    chatID = post.chatID,
                    messageID = post.id
                )
            }
            skBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // Observers below set progress from code, which also fires this callback; the
                    // fromUser check keeps those updates from seeking the player back to itself.
                    if (fromUser && isCurrentSong(attachment)) {
                        val pos = seekBar.progress
                        KlassroomManager.getInstance().musicManager.seekTo(
                            pos.toLong()
                        )
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                // On release the final thumb position is sent once more, even if no progress
                // change was flagged as from the user.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (isCurrentSong(attachment)) {
                        val pos = seekBar.progress
                        KlassroomManager.getInstance().musicManager.seekTo(
                            pos.toLong()
                        )
                    }
                }
            })
            btnPlay!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val currentSong =
                        KlassroomManager.getInstance().musicManager.getSongById(attachment.id)
                    val songOnPlayer =
                        KlassroomManager.getInstance().musicManager.songPlayerViewModel.playerData.value
                    // If the player already holds this attachment, the click toggles play/pause;
                    // otherwise it starts the manager's entry for this id, and does nothing when
                    // getSongById returns null.
                    if (songOnPlayer != null && songOnPlayer?.songId == attachment.id) {
                        KlassroomManager.getInstance().musicManager.toggle()
                    } else {
                        if (currentSong != null) {
                            KlassroomManager.getInstance().musicManager.play(
                                currentSong
                            )
                        }
                    }
                }
            })
            subscribeForEvents(attachment)
        } else {
            // Without a URL nothing can play, so handlers left from a previous binding are
            // cleared.
            skBar!!.setOnSeekBarChangeListener(null)
            btnPlay!!.setOnClickListener(null)
        }

        // Date and read status are shown only under the last audio of a message without text
        if (((text.isNullOrEmpty() && position == post.audios.size - 1) || (text
                .isNullOrEmpty() && position == max - 1 && max != 0))
        ) {
            // Example: empty text, three audios and position 2 shows the footer; with max 4,
            // position 3 also shows it.
            initDateAndReadStatus()
        } else {
            removeDateAndReadStatus()
        }
    }

    /**
     * Compares songIds of the manager's entry for this attachment and of the player's data; if
     * both are null, null equals null and the result is true.
     */
    fun isCurrentSong(attachment: KRAttachment): Boolean {
        val currentSong =
            KlassroomManager.getInstance().musicManager.getSongById(attachment.id)
        val songOnPlayer =
            KlassroomManager.getInstance().musicManager.songPlayerViewModel.playerData.value
        return currentSong?.songId == songOnPlayer?.songId
    }

    private fun subscribeForEvents(attachment: KRAttachment) {
        val songPlayerViewModel =
            KlassroomManager.getInstance().musicManager.songPlayerViewModel

        // The bar's max is the player's duration, so progress values use the same units later
        // passed to seekTo.
        observeForView(songPlayerViewModel.songDurationData) { duration ->
            if (isCurrentSong(attachment)) {
                skBar?.max = duration
            }
        }
        observeForView(songPlayerViewModel.songPositionData) { position ->
            if (isCurrentSong(attachment)) {
                skBar?.progress = position
            }
        }
        // This and the reverse-position observer both write txtLeft; whichever emits last wins.
        observeForView(songPlayerViewModel.songDurationTextData) { duration ->
            if (isCurrentSong(attachment)) {
                txtLeft?.setText(duration)
            }
        }


        observeForView(songPlayerViewModel.songPositionReversTextData) { duration ->
            if (isCurrentSong(attachment)) {
                txtLeft?.setText(duration)
            }
        }

        // Matched by id instead of isCurrentSong because the song being swapped out is no longer
        // the player's current one; its row is reset to the start.
        observeForView(songPlayerViewModel.oldPlayerData) { song ->
            if (song.songId == attachment.id) {
                txtLeft?.setText(songPlayerViewModel.songDurationTextData.value)
                skBar?.progress = 0
                setPlayButton()
            }
        }

        observeForView(songPlayerViewModel.isStopData()) { data ->
            if (isCurrentSong(attachment)) {
                // data!! throws if the LiveData holds null.
                if (data!!) {
                    txtLeft?.setText(songPlayerViewModel.songDurationTextData.value)
                    skBar?.progress = 0
                    setPlayButton()
                }
            }
        }
        observeForView(songPlayerViewModel.isVisibleData()) { data ->
            if (!data) {
                if (isCurrentSong(attachment)) {
                    txtLeft?.setText(songPlayerViewModel.songDurationTextData.value)
                    skBar?.progress = 0
                    setPlayButton()
                }
            }
        }

        observeForView(songPlayerViewModel.isPlayData()) { data ->
            if (isCurrentSong(attachment)) {
                if (data!!) {
                    setPauseButton()
                } else {
                    setPlayButton()
                }
            }
        }
        // Sets the button from the current play state straight away instead of waiting for the
        // next emission.
        if (isCurrentSong(attachment)) {
            if (songPlayerViewModel.isPlayData().value == true) {
                setPauseButton()
            } else {
                setPlayButton()
            }
        }
    }

    /**
     * Observers are bound to the hosting activity's lifecycle; the cast throws ClassCastException
     * if the view's context is not a BaseActivity.
     */
    private fun <T> observeForView(data: LiveData<T>, observer: Observer<T>) {
        data.observe(context as BaseActivity, observer)
        // The removal lambda captures the exact observer instance, which removeObserver needs to
        // find it.
        observerRemovals.add { data.removeObserver(observer) }
    }

    /**
     * Owner messages get a white tint; others clear the filter and use the drawable's own colors.
     */
    private fun setPlayButton() {
        btnPlay!!.setImageResource(R.drawable.ic_play_circle)

        if (this.post!!.isOwner) {
            btnPlay!!.setImgColor(ContextCompat.getColor(this.context, R.color.white))
        } else {
            btnPlay!!.clearColorFilter()
        }
    }

    private fun setPauseButton() {
        btnPlay!!.setImageResource(R.drawable.ic_pause_circle)

        if (this.post!!.isOwner) {
            btnPlay!!.setImgColor(ContextCompat.getColor(this.context, R.color.white))
        } else {
            btnPlay!!.clearColorFilter()
        }
    }

    /**
     * SRC_IN recolors both the progress drawable and the thumb to a single color, blue for
     * received messages and white for the owner's.
     */
    private fun setSeekBarColor() {
        if (!this.post!!.isOwner) {
            skBar!!.progressDrawable.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.blue_color_picker
                    ), PorterDuff.Mode.SRC_IN
                )
            )
            skBar!!.thumb.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.blue_color_picker
                    ), PorterDuff.Mode.SRC_IN
                )
            )
        } else {
            skBar!!.progressDrawable.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    ), PorterDuff.Mode.SRC_IN
                )
            )
            skBar!!.thumb.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN
                )
            )
        }
    }

    /**
     * Only the title and played-time label are recolored; txtRight keeps its layout color.
     */
    private fun setTextColor() {
        if (this.post!!.isOwner) {
            txtLeft!!.setTextColor(ContextCompat.getColor(context, R.color.white))
            title!!.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            txtLeft!!.setTextColor(ContextCompat.getColor(context, R.color.krGrey))
            title!!.setTextColor(ContextCompat.getColor(context, R.color.krGrey))
        }
    }

    /**
     * For the owner a single check is shown, replaced by the double check once viewsCount is at
     * least 1 (e.g. 0 gives ic_check_line, 2 gives ic_checkx_2); others see no status icon.
     */
    fun initDateAndReadStatus() {
        llDate!!.visibility = View.VISIBLE

        if (post!!.isOwner) {
            txtTime!!.setTextColor(ContextCompat.getColor(context, R.color.white_50))
            imgStatus!!.visibility = View.VISIBLE
            imgStatus!!.setImageResource(R.drawable.ic_check_line)

            if (post!!.viewsCount >= 1) {
                imgStatus!!.setImageResource(R.drawable.ic_checkx_2)
            }
        } else {
            imgStatus!!.visibility = View.GONE
            txtTime!!.setTextColor(ContextCompat.getColor(context, R.color.krGrey))
        }

        // The time is always set, whether or not the status icon is visible.
        txtTime!!.setText(DateUtil.convertTimeToString24H(context, post!!.date))
    }

    fun removeDateAndReadStatus() {
        llDate!!.visibility = View.GONE
    }

    /**
     * Returns the duration in milliseconds parsed from METADATA_KEY_DURATION, null if the key is
     * absent, or 0 after logging the URL and exception to Crashlytics on any failure.
     */
    suspend fun getDuration(attachment: KRAttachment) : Int? {
        val mmr = MediaMetadataRetriever()
        return try {
            // An empty header map is passed with the URL form of setDataSource.
            mmr.setDataSource(attachment.url, HashMap<String, String>());
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().setCustomKey("song_url", attachment.url)
            FirebaseCrashlytics.getInstance().log("song_url"+attachment.url)
            FirebaseCrashlytics.getInstance().recordException(e)
            0
        } finally {
            // Release runs in finally so the retriever's native resources are freed on success and
            // failure alike.
            mmr.release()
        }
    }
}
