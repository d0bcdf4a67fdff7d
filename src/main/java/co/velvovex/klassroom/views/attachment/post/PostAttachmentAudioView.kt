/*
 * A LinearLayout that shows one audio attachment as a small player row with a title, seek bar,
 * elapsed and total time, and a play/pause button. setAttachment binds an attachment. It reads the
 * duration on a background coroutine and shows it on the main thread, then links the row to the
 * shared music manager and wires the seek bar, play button and long-press menu. Player state
 * arrives as LiveData from the manager's songPlayerViewModel, and most observers check
 * isCurrentSong so only the row of the loaded song reacts. Observers are recorded as removal
 * lambdas, so each rebind first detaches the previous ones.
 */
package co.velvovex.klassroom.views.attachment.post

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import co.velvovex.klassroom.activity.BaseActivity
import co.velvovex.klassroom.adapter.DialogOptionsAdaper
import co.velvovex.klassroom.model.DialogOptionsItem
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.player.music.lib.model.ASong
import co.velvovex.klassroom.player.music.lib.model.SourcePlace
import co.velvovex.klassroom.player.music.lib.util.formatTimeInMillisToString
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment
import co.velvovex.klassroom.sdk.klassroom.model.KRPost
import co.velvovex.klassroom.util.Constants
import co.velvovex.klassroom.util.KRManageMediaUtil

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PostAttachmentAudioViewKt : LinearLayout {
    var title: TextView? = null
    var skBar: SeekBar? = null
    var txtLeft: TextView? = null
    var txtRight: TextView? = null
    var btnPlay: ImageButton? = null
    /**
     * Each entry undoes one observe call made by observeForAttachment; clearObservers runs them
     * all and empties the list.
     */
    private val observerRemovals: MutableList<() -> Unit> = ArrayList()
    /**
     * The main-thread job that writes the duration text; cancelling it on rebind stops a slow
     * lookup for an earlier attachment from overwriting the new one.
     */
    private var durationJob: Job? = null

    /**
     * Every constructor runs init, so the child views are set before setAttachment dereferences
     * them with !!.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init()
    }

    /**
     * Binds the post's first audio; this throws if the post has no audios.
     */
    fun setPost(post: KRPost) {
        setPost(post, post.audios[0])
    }

    fun setPost(post: KRPost, attachment: KRAttachment) {
        // The extra click action marks the post viewed on the first press of play, and klassworkID
        // is passed as null.
        setAttachment(attachment, SourcePlace.KLASS, null, post.id, View.OnClickListener {
            if (!post.isViewed) {
                post.view(null)
            }
        })
    }

    fun setAttachment(attachment: KRAttachment, sourcePlace: SourcePlace, klassworkID: String?, postID:String?, clickListener: OnClickListener) {
        // Old observers and the pending duration write are dropped first so callbacks from a
        // previous binding stop touching this row.
        clearObservers()
        durationJob?.cancel()
        title!!.text = attachment.name
        // With a null or empty url only the title changes, and the listeners set by an earlier
        // binding stay in place.
        if (attachment.url != null && attachment.url.isNotEmpty()) {
            // Duration is read off the main thread, then shown on the main thread
            val getDuration = CoroutineScope(Dispatchers.Default).async {
                getDuration(attachment)
            }

            // A null duration, from missing metadata, is shown as 0 milliseconds.
            durationJob = CoroutineScope(Dispatchers.Main).launch {
                txtRight?.text = formatTimeInMillisToString(getDuration.await()?.toLong() ?: 0)
            }
            val song = KlassroomManager.getInstance().musicManager.songPlayerViewModel.song
            // If this attachment is already the loaded song, the row subscribes at once to reflect
            // ongoing playback. Otherwise it is only passed to addSongs, and subscription waits
            // until play is pressed.
            if (song?.songId.equals(attachment.id)) {
                subscribeForEvents(attachment)
            } else {
                KlassroomManager.getInstance().musicManager.addSongs(attachment, sourcePlace, klassworkID, null, postID)
            }

            skBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Seeks only when this attachment is the loaded song. A drag seeks on every
                    // user change, and onStopTrackingTouch seeks once more with the final
                    // position.
                    if (fromUser && isCurrentSong(attachment)) {
                        KlassroomManager.getInstance().musicManager.seekTo(seekBar.progress.toLong())
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (isCurrentSong(attachment)) {
                        KlassroomManager.getInstance().musicManager.seekTo(seekBar.progress.toLong())
                    }
                }
            })

            btnPlay!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The caller's listener runs before any playback decision, even when no song
                    // is found.
                    clickListener.onClick(this@PostAttachmentAudioViewKt)
                    val selectedSong =
                        KlassroomManager.getInstance().musicManager.getSongById(attachment.id)
                    val currentPlayerDada =
                        KlassroomManager.getInstance().musicManager.songPlayerViewModel.playerData
                    // Pressing play on the loaded song toggles it. Any other song found by id is
                    // started and subscribed, and a null lookup does nothing.
                    if (currentPlayerDada.value != null && selectedSong?.songId.equals(
                            currentPlayerDada.value!!.songId
                        )
                    ) {
                        KlassroomManager.getInstance().musicManager.toggle()
                    } else {
                        if (selectedSong != null) {
                            KlassroomManager.getInstance().musicManager.play(selectedSong)
                            subscribeForEvents(attachment)
                        }
                    }
                }
            })

            // Consuming the long press keeps a plain click from firing after it.
            setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    showOptions(attachment)
                    return true
                }
            })
        }
    }

    /**
     * True only when the manager knows the attachment and the player's current song has the same
     * id; a null on either side gives false.
     */
    fun isCurrentSong(attachment: KRAttachment): Boolean {
        val selectedSong = KlassroomManager.getInstance().musicManager.getSongById(attachment.id)
        val currentPlayerData =
            KlassroomManager.getInstance().musicManager.songPlayerViewModel.playerData
        return selectedSong != null && currentPlayerData.value != null && selectedSong.songId.equals(
            currentPlayerData.value!!.songId
        )
    }

    private fun subscribeForEvents(attachment: KRAttachment) {
        // Clearing first keeps repeated calls, such as one from setAttachment and another after
        // play, from stacking duplicate observers.
        clearObservers()
        val songPlayerViewModel = KlassroomManager.getInstance().musicManager.songPlayerViewModel
        observeForAttachment(songPlayerViewModel.songDurationData, Observer { duration: Int ->
            if (isCurrentSong(attachment)) {
                skBar?.max = duration
            }
        })
        observeForAttachment(songPlayerViewModel.songPositionData, Observer { progress: Int ->
            if (isCurrentSong(attachment)) {
                skBar?.progress = progress
            }
        })
        observeForAttachment(songPlayerViewModel.songDurationTextData, Observer { durationText: String? ->
            if (isCurrentSong(attachment)) {
                txtRight?.setText(durationText)
            }
        })
        observeForAttachment(songPlayerViewModel.songPositionTextData, Observer { txtPosition: String? ->
            if (isCurrentSong(attachment)) {
                txtLeft?.setText(txtPosition)
            }
        })
        // Compares the emitted song's id directly instead of using isCurrentSong, so the row
        // resets to 0:00 when the emitted song is its own, even if another song is now current.
        observeForAttachment(songPlayerViewModel.oldPlayerData, Observer { song: ASong ->
            if (song.songId == attachment.id) {
                txtLeft?.text = "0:00"
                txtRight?.text = songPlayerViewModel.songDurationTextData.value
                skBar?.progress = 0
                setPlayButton()
            }
        })
        observeForAttachment(songPlayerViewModel.isPlayData(), Observer { isPlaying: Boolean ->
            if (isCurrentSong(attachment)) {
                if (isPlaying) {
                    setPauseButton()
                } else {
                    setPlayButton()
                }
            }
        })
        observeForAttachment(songPlayerViewModel.isStopData(), Observer { isStop: Boolean ->
            if (isCurrentSong(attachment)) {
                if (isStop) {
                    txtLeft?.text = "0:00"
                    txtRight?.text = songPlayerViewModel.songDurationTextData.value
                    skBar?.progress = 0
                    setPlayButton()
                }
            }
        })
        // When the player hides, the progress and button reset but the elapsed text is left as it
        // was.
        observeForAttachment(songPlayerViewModel.isVisibleData(), Observer { isVisible: Boolean ->
            if (!isVisible) {
                if (isCurrentSong(attachment)) {
                    txtRight?.text = songPlayerViewModel.songDurationTextData.value
                    skBar?.progress = 0
                    setPlayButton()
                }
            }
        })

        // Sets the button from the current play value at once rather than waiting for an emission.
        if (isCurrentSong(attachment)) {
            if (songPlayerViewModel.isPlayData().value == true) {
                setPauseButton()
            } else {
                setPlayButton()
            }
        }
    }

    /**
     * The observer is tied to the hosting activity's lifecycle, and the cast fails if the context
     * is not a BaseActivity. The stored lambda captures both arguments so clearObservers can
     * remove this exact pair.
     */
    private fun <T> observeForAttachment(data: LiveData<T>, observer: Observer<in T>) {
        data.observe(context as BaseActivity, observer)
        observerRemovals.add { data.removeObserver(observer) }
    }

    private fun clearObservers() {
        observerRemovals.forEach { it() }
        observerRemovals.clear()
    }

    fun setPlayButton() {
        btnPlay!!.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                co.velvovex.klassroom.R.drawable.icon_music_play
            )
        )
    }

    private fun setPauseButton() {
        btnPlay!!.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                co.velvovex.klassroom.R.drawable.icon_music_pause
            )
        )
    }

    /**
     * The only option is saving the audio, offered only when the url is non-empty; with no options
     * no dialog is shown.
     */
    private fun showOptions(attachment: KRAttachment) {
        val options: ArrayList<DialogOptionsItem> = ArrayList()
        if (attachment.url != null && attachment.url.isNotEmpty()) {
            options.add(
                DialogOptionsItem(
                    context.getString(co.velvovex.klassroom.R.string.str_dialog_item_post_save_audios),
                    object : DialogOptionsItem.OnClickListener {
                        override fun onClick() {
                            downloadAudio(attachment)
                        }
                    })
            )
        }
        if (options.size > 0) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(co.velvovex.klassroom.R.string.str_dialog_options_title)
            builder.setAdapter(DialogOptionsAdaper(context, options),
                DialogInterface.OnClickListener { _, which ->
                    val item: DialogOptionsItem = options[which]
                    if (item.clickListener != null) {
                        item.clickListener.onClick()
                    }
                })
            builder.show()
        }
    }

    private fun downloadAudio(attachment: KRAttachment) {
        val audios: MutableList<KRAttachment> = ArrayList()
        audios.add(attachment)
        // The context must be an Activity. Audio is filed under the class name when the attachment
        // has a klass, otherwise under the app name.
        KRManageMediaUtil.saveAudios(
            context as Activity,
            audios,
            Constants.DOWNLOAD_DIR,
            if (attachment.klass != null) attachment.klass.name else context.getString(
                co.velvovex.klassroom.R.string.app_name
            ),
            null
        )
    }

    /**
     * Inflates the layout into this view and caches its children; each cast fails if an id is
     * missing or names a different view type.
     */
    private fun init() {
        inflate(context, co.velvovex.klassroom.R.layout.view_post_attach_audio, this)
        title = findViewById<View>(co.velvovex.klassroom.R.id.txt_attachaudio_title) as TextView
        skBar = findViewById<View>(co.velvovex.klassroom.R.id.sb_attachaudio_bar) as SeekBar
        txtLeft = findViewById<View>(co.velvovex.klassroom.R.id.txt_attachaudio_timeplayed) as TextView
        txtRight = findViewById<View>(co.velvovex.klassroom.R.id.txt_attachaudio_timeleft) as TextView
        btnPlay = findViewById<View>(co.velvovex.klassroom.R.id.btn_attachaudio_play) as ImageButton
    }

    /**
     * Does a blocking metadata read with no suspension points, so it relies on the caller's
     * Default dispatcher to stay off the main thread. It returns null when the key is absent and 0
     * on any failure.
     */
    suspend fun getDuration(attachment: KRAttachment): Int? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(attachment.url, HashMap())
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The value is a millisecond string, so "185000" becomes 185000. A malformed number
            // throws and is caught below, returning 0.
            return time?.toInt()
        } catch (e: Exception) {
            // The url is attached to the Crashlytics report before the exception is recorded.
            FirebaseCrashlytics.getInstance().setCustomKey("song_url", attachment.url)
            FirebaseCrashlytics.getInstance().log("song_url"+ attachment.url)
            FirebaseCrashlytics.getInstance().recordException(e)
            return 0
        } finally {
            // Release errors are swallowed so they cannot replace the value already returned.
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }
}
