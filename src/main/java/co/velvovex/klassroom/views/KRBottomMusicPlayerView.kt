/*
 * A music player control strip, inflated from one layout that holds a small card and a big card,
 * shown either in its own window over the current activity or inside a bottom fragment.
 * addViewToWindow adds it through WindowManager, then subscribeForEvents binds the player view
 * model's LiveData to the seek bars, texts and play/pause icons and sends button taps to the
 * shared music manager. Dragging moves the floating window and saves its Y offset, and a tap opens
 * the big card, whose menu offers save, show-in-app and a floating/sticky switch. Show-in-app
 * closes or backs out of the current screen and launches the activity for the song's klass,
 * klasswork or chat. baseActivity exists only after subscribeForEvents, so the options and
 * navigation paths need that call first.
 */
package co.velvovex.klassroom.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import co.velvovex.klassroom.R
import co.velvovex.klassroom.activity.BaseActivity
import co.velvovex.klassroom.activity.HomeActivity
import co.velvovex.klassroom.activity.KRKlassCommentActivity
import co.velvovex.klassroom.activity.KRKlassTimelineActivity
import co.velvovex.klassroom.activity.SplashActivity
import co.velvovex.klassroom.activity.chat.KRChatBridgeActivity
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity
import co.velvovex.klassroom.activity.klasswork.KRKlassworkBridgeActivity
import co.velvovex.klassroom.activity.klasswork.KRKlassworkDetailsActivity
import co.velvovex.klassroom.activity.klasswork.KRKlassworkDetailsTabletActivity
import co.velvovex.klassroom.adapter.DialogOptionsAdaper
import co.velvovex.klassroom.fragment.chat.KRChatMenuFragment
import co.velvovex.klassroom.model.DialogOptionsItem
import co.velvovex.klassroom.model.KRAppEvent
import co.velvovex.klassroom.model.KlassroomManager
import co.velvovex.klassroom.player.music.lib.model.ASong
import co.velvovex.klassroom.player.music.lib.model.PlayerViewType
import co.velvovex.klassroom.player.music.lib.model.SourcePlace
import co.velvovex.klassroom.sdk.klassroom.KRClient
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment
import co.velvovex.klassroom.util.Constants
import co.velvovex.klassroom.util.KRManageMediaUtil
import co.velvovex.klassroom.util.ScreenConfig

import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.OnBalloonInitializedListener

import kotlinx.android.synthetic.main.dialog_bottom_music.view.*
import kotlinx.android.synthetic.main.view_player_options.view.*

class KRBottomMusicPlayerView : LinearLayout {
    // Last touch action this view handled. On ACTION_UP it tells a tap (DOWN then UP) from a drag
    // (MOVE then UP).
    private var lastAction = 0
    // Window position captured at ACTION_DOWN. Each ACTION_MOVE adds the finger's travel to these
    // values.
    private var initialX: Int = 0
    private var initialY: Int = 0
    // Raw screen coordinates of the finger at ACTION_DOWN, used as the origin for the drag offset.
    private var initialTouchX: Float = 0.toFloat()
    private var initialTouchY: Float = 0.toFloat()
    // Y offset of the floating window from the top of the screen. init overwrites the default of
    // 100 with the stored position, drags update it, and it is saved when a drag ends.
    private var moveLocationY: Int = 100
    private var moveLocationX: Int = 0
    // Fetched from the activity in addViewToWindow, or on demand in removeViewFromWindow. The same
    // instance adds, moves and removes this view.
    private var mWindowManager: WindowManager? = null
    // True while the view is taken to be attached. addViewToWindow and removeViewFromWindow set
    // it, and so do the attach/detach callbacks, so it also becomes true when the view sits in a
    // fragment's layout rather than its own window.
    private var isViewAdded: Boolean = false
    // Set only by initForBottomFragment, so in the floating-window path it stays null and the safe
    // calls on it do nothing.
    internal var listener: KRBottomMusicPlayerView.BottomDialogListener? = null
    // Assigned only in subscribeForEvents. Reading it earlier throws
    // UninitializedPropertyAccessException, and the observers cast it to BaseActivity, so it must
    // be one.
    internal lateinit var baseActivity: Context

    // One listener shared by both seek bars. Progress uses the same units as the max set from
    // songDurationData and is passed to seekTo as a Long. Programmatic progress updates from the
    // observers arrive with fromUser false, so they do not seek back.
    var seekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Seeks on every user-driven change while dragging. onStopTrackingTouch then seeks
                // once more to the final thumb position.
                KlassroomManager.getInstance().musicManager.seekTo(seekBar.progress.toLong())
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            KlassroomManager.getInstance().musicManager.seekTo(seekBar.progress.toLong())
        }
    }

    // Every constructor ends in init, so the layout is inflated and tinted whether the view is
    // built in code or from XML.
    constructor (context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        resid: Int
    ) : super(context, attrs, defStyleAttr, resid) {
        init()
    }

    // Stores the activity and ties every observer to its lifecycle, so updates stop once that
    // activity is destroyed. Each call registers a new set of observers and replaces the click
    // listeners. Both addViewToWindow and initForBottomFragment call it.
    private fun subscribeForEvents(activity: Context) {
        baseActivity = activity
        val viewModel = KlassroomManager.getInstance().musicManager.songPlayerViewModel

        // The duration becomes the max of both bars. `it!!` throws if the LiveData ever posts
        // null.
        viewModel.songDurationData.observe((baseActivity as BaseActivity), Observer {
            skBarSmall?.max = it!!
            skBar?.max = it
        })
        // Moves both bars to the current playback position. It is kept within the max set from the
        // duration above.
        viewModel.songPositionData.observe((baseActivity as BaseActivity), Observer {
            skBarSmall?.progress = it!!
            skBar?.progress = it
        })
        viewModel.songDurationTextData.observe((baseActivity as BaseActivity), Observer {
            txtDuration?.text = it
        })
        viewModel.playerData.observe((baseActivity as BaseActivity), Observer {
            txtName?.text = it.title
            txtNameSmall?.text = it.title
        })
        viewModel.songPositionTextData.observe((baseActivity as BaseActivity), Observer {
            txtTime?.text = it
        })
        // When the previous-song data changes, both bars go back to zero and the play icon is
        // shown.
        viewModel.getOldPlayerData().observe((baseActivity as BaseActivity), androidx.lifecycle.Observer {
            skBar?.progress = 0
            skBarSmall?.progress = 0
            setPlayButton()
        })
        // On stop, the elapsed time reads "0:00", both bars reset and the play icon is shown. A
        // false value changes nothing.
        viewModel.isStopData().observe((baseActivity as BaseActivity), Observer {
            if (it) {
                txtTime.text = "0:00"
                skBar?.progress = 0
                skBarSmall?.progress = 0
                setPlayButton()
            }
        })
        // Only the hidden state is handled here, by taking the floating window down. Showing it
        // again goes through addViewToWindow.
        viewModel.isVisibleData().observe((baseActivity as BaseActivity), Observer {
            if (!it) {
                removeViewFromWindow(baseActivity)
            }
        })
        // Shows the pause icon while playing and the play icon otherwise, on both cards. `it!!`
        // throws on null.
        viewModel.isPlayData().observe((baseActivity as BaseActivity), Observer {
            if (it!!) {
                setPauseButton()
            } else {
                setPlayButton()
            }
        })
        viewModel.songSourcePlaceData.observe((baseActivity as BaseActivity), Observer {
            txtSubTitleSmall.text = it
            txtSubTitle.text = it
        })

        // Sets the icon from the current value right away instead of waiting for the observer. A
        // null value counts as not playing, so the play icon is shown.
        if (viewModel.isPlayData().value == true)
            setPauseButton()
        else
            setPlayButton()

        // The buttons only call the music manager. The icons and texts change when the view model
        // reports the new state through the observers above.
        imgPlayPause.setOnClickListener {
            KlassroomManager.getInstance().musicManager.toggle()
        }
        imgPlayPauseSmall.setOnClickListener {
            KlassroomManager.getInstance().musicManager.toggle()
        }
        imgSkipBack.setOnClickListener {
            KlassroomManager.getInstance().musicManager.previous()
        }
        imgSkipNext.setOnClickListener {
            KlassroomManager.getInstance().musicManager.next()
        }
        // The hide button on the small card stops playback rather than only collapsing the view.
        imgHideSmall.setOnClickListener {
            KlassroomManager.getInstance().musicManager.stop()
        }
        // Tapping the small card's title or subtitle expands to the big card.
        txtNameSmall.setOnClickListener {
            openBigPlayerView()
        }
        txtSubTitleSmall.setOnClickListener {
            openBigPlayerView()
        }
        skBar.setOnSeekBarChangeListener(seekBarChangeListener)
        skBarSmall.setOnSeekBarChangeListener(seekBarChangeListener)
    }

    // SRC_IN keeps each drawable's shape and alpha but replaces its colour. Both bars' progress
    // drawables are tinted, and only the big bar's thumb.
    private fun setSeekBarColor() {
        skBar.progressDrawable.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.blue_color_picker
                ), PorterDuff.Mode.SRC_IN
            )
        )
        skBarSmall.progressDrawable.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.blue_color_picker
                ), PorterDuff.Mode.SRC_IN
            )
        )
        skBar.thumb.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.blue_color_picker
                ),
                PorterDuff.Mode.SRC_IN
            )
        )
    }

    // Both cards always show the same icon, so play and pause each set both image views together.
    private fun setPlayButton() {
        imgPlayPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_white))
        imgPlayPauseSmall.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_white))
    }

    private fun setPauseButton() {
        imgPlayPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white))
        imgPlayPauseSmall.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white))
    }

    // Builds the menu for the given song. A null song leaves the list empty and no dialog appears.
    // "Save" needs an attachment with a non-empty URL, and the mode switch appears only on
    // non-tablets and offers the mode not in use. Example: on a phone in FLOATING mode with a
    // downloadable attachment, the list is Save, Show in app, Sticky mode. On a tablet with no
    // attachment, it is just Show in app.
    private fun showOptions(song: ASong?) {
        val options = ArrayList<DialogOptionsItem>()

        song?.let {
            it.attachment?.let { attachment ->
                if (attachment.url != null) {
                    if (attachment.url.isNotEmpty()) {
                        options.add(
                            DialogOptionsItem(
                                context.getString(R.string.str_dialog_item_post_save_audios),
                                object : DialogOptionsItem.OnClickListener {
                                    override fun onClick() {
                                        downloadAudio(attachment)
                                    }
                                }
                            )
                        )
                    }
                }
            }
            options.add(
                DialogOptionsItem(
                    context.getString(R.string.str_dialog_item_show_in_app),
                    object : DialogOptionsItem.OnClickListener {
                        override fun onClick() {
                            showInApp(song)
                        }
                    }
                )
            )

            // Tablets get no mode entries, so the player type cannot be changed from this menu
            // there.
            if (!ScreenConfig.isTablet(baseActivity)) {
                if (KlassroomManager.getPlayerViewType(baseActivity) == PlayerViewType.FLOATING) {
                    options.add(
                        DialogOptionsItem(
                            context.getString(R.string.str_dialog_item_sticky_mode),
                            object : DialogOptionsItem.OnClickListener {
                                override fun onClick() {
                                    changeStatus(PlayerViewType.STICKY)
                                    // Switching to sticky also takes the floating window down at
                                    // once. Switching to floating does not add a window in this
                                    // class.
                                    removeViewFromWindow(baseActivity)
                                }
                            }
                        )
                    )
                } else {
                    options.add(
                        DialogOptionsItem(
                            context.getString(R.string.str_dialog_item_floating_mode),
                            object : DialogOptionsItem.OnClickListener {
                                override fun onClick() {
                                    changeStatus(PlayerViewType.FLOATING)
                                }
                            }
                        )
                    )
                }
            }
        }

        // The dialog's adapter and its click handler use the same list, so `which` indexes the
        // item the user tapped.
        if (options.size > 0) {
            val builder = AlertDialog.Builder(baseActivity)
            builder.setTitle(R.string.str_dialog_options_title)
            builder.setAdapter(
                DialogOptionsAdaper(baseActivity, options),
                DialogInterface.OnClickListener { dialog, which ->
                    val item = options[which]
                    if (item.clickListener != null) {
                        item.clickListener.onClick()
                    }
                })
            builder.show()
        }
    }

    // Dispatches on where the song was posted. Each branch looks up the klass or chat again and
    // does nothing if it is no longer known to the client.
    internal fun showInApp(song: ASong) {
        when (song.sourcePlace) {
            SourcePlace.KLASS -> openInKlass(song)
            SourcePlace.KLASSWORK -> openInKlasswork(song)
            SourcePlace.CHAT -> openInChat(song)
        }
    }

    // On tablets, if the home screen already shows the chat menu fragment, the chat is opened in
    // place. If a different chat is selected, it switches first and fires the scroll-to-message
    // event 1000 ms later. If it is the same chat, the event fires at once, and either way the
    // method returns without launching anything. Otherwise the current chat, comment or klasswork
    // screen is closed and the chat bridge activity is started, and then the chat's unread count
    // is cleared.
    private fun openInChatTablet(song: ASong) {
        val client = KRClient.getInstance()
        val chat = client.chats[song.chatID]

        if (chat != null) {
            if (baseActivity is HomeActivity) {
                val homeActivity = baseActivity as HomeActivity
                if (homeActivity.getmFrag() is KRChatMenuFragment) {
                    // The scroll event carries the chat ID and, as messageID, the song's postID.
                    var params = HashMap<String, Any?>()
                    params["chatID"] = song.chatID
                    params["messageID"] = song.postID
                    if (homeActivity.getmFrag() is KRChatMenuFragment) {
                        if ((homeActivity.getmFrag() as KRChatMenuFragment).chat?.id != chat.id) {
                            (homeActivity.getmFrag() as KRChatMenuFragment).selectChatManually(
                                chat
                            )
                            // The delayed post uses the calling thread's looper. On a thread
                            // without one, myLooper() is null and the scroll event is never sent.
                            Looper.myLooper()?.let { looper ->
                                Handler(looper).postDelayed({
                                    KlassroomManager.getInstance().triggerEvent(
                                        KRAppEvent.chat_scroll_to_element,
                                        params
                                    )
                                }, 1000)
                            }
                        } else {
                            KlassroomManager.getInstance().triggerEvent(
                                KRAppEvent.chat_scroll_to_element,
                                params
                            )
                        }
                    } else {
                        KlassroomManager.getInstance().triggerEvent(
                            KRAppEvent.chat_scroll_to_element,
                            params
                        )
                    }
                    return
                }
            } else if (baseActivity is KRChatSessionActivity) {
                (baseActivity as KRChatSessionActivity).onBack()
            }

            if (baseActivity is KRKlassCommentActivity) {
                (baseActivity as KRKlassCommentActivity).finish()
            }

            if (baseActivity is KRKlassworkDetailsTabletActivity) {
                (baseActivity as KRKlassworkDetailsTabletActivity).onBack()
            }
            if (baseActivity is KRKlassworkDetailsActivity) {
                (baseActivity as KRKlassworkDetailsActivity).onBack()
            }

            // The bridge activity receives the chat, the message to reach and "chat" as its
            // navigation root.
            val intent = Intent(baseActivity, KRChatBridgeActivity::class.java)
            intent.putExtra("chatID", chat.id)
            intent.putExtra("messageID", song.postID)
            intent.putExtra("navigation_root", "chat")

            baseActivity.startActivity(intent)

            chat.mark(null)
            // Done after starting the activity, so the local unread count reads zero when the chat
            // list is next shown.
            chat.unreadMessages = 0
        }
    }

    // On phones, only an open session of this same chat is reused, by scrolling to the message. A
    // session for another chat is backed out of before the bridge activity is launched with the
    // same extras as on tablets.
    private fun openInChatMobile(song: ASong) {
        val client = KRClient.getInstance()
        val chat = client.chats[song.chatID]

        if (chat != null) {
            // Chats are compared with ==, so this branch depends on the chat class's equals.
            if (baseActivity is KRChatSessionActivity && (baseActivity as KRChatSessionActivity).chat == chat) {
                var params = HashMap<String, Any?>()
                params["chatID"] = song.chatID
                params["messageID"] = song.postID
                KlassroomManager.getInstance().triggerEvent(
                    KRAppEvent.chat_scroll_to_element,
                    params
                )
                return
            } else if (baseActivity is KRChatSessionActivity) {
                (baseActivity as KRChatSessionActivity).onBack()
            }

            if (baseActivity is KRKlassCommentActivity) {
                (baseActivity as KRKlassCommentActivity).finish()
            }

            if (baseActivity is KRKlassworkDetailsTabletActivity) {
                (baseActivity as KRKlassworkDetailsTabletActivity).onBack()
            }
            if (baseActivity is KRKlassworkDetailsActivity) {
                (baseActivity as KRKlassworkDetailsActivity).onBack()
            }

            val intent = Intent(baseActivity, KRChatBridgeActivity::class.java)
            intent.putExtra("chatID", chat.id)
            intent.putExtra("messageID", song.postID)
            intent.putExtra("navigation_root", "chat")

            baseActivity.startActivity(intent)

            chat.mark(null)
            chat.unreadMessages = 0
        }
    }

    // The tablet path can reuse the home screen's chat menu fragment, while the phone path can
    // only reuse an open chat session.
    private fun openInChat(song: ASong) {
        if (ScreenConfig.isTablet(baseActivity)) {
            openInChatTablet(song)
        } else {
            openInChatMobile(song)
        }
    }

    // Tablet path. From the home screen, the klass timeline is started and then the klasswork
    // bridge, so the bridge ends up on top of the timeline. If a tablet klasswork details screen
    // is open, the same klasswork does nothing, and another one backs out first. From any other
    // screen, a chat session or comment screen is closed before the bridge is launched.
    private fun openInKlassworkTablet(song: ASong) {
        val client = KRClient.getInstance()
        val klass = client.klasses[song?.klassID]

        if (klass != null) {
            if (baseActivity is HomeActivity) {
                val intentKlass = Intent(baseActivity, KRKlassTimelineActivity::class.java)
                intentKlass.putExtra("klass_id", klass.id)
                baseActivity!!.startActivity(intentKlass)

                val intent = Intent(baseActivity, KRKlassworkBridgeActivity::class.java)
                intent.putExtra("klassID", klass.id)
                intent.putExtra("klassworkID", song.klassworkID)
                intent.putExtra("navigation_root", "klasswork")

                baseActivity.startActivity(intent)
            } else if (baseActivity is KRKlassworkDetailsTabletActivity) {
                // Same klasswork already shown: return so the screen is not reopened over itself.
                if ((baseActivity as KRKlassworkDetailsTabletActivity).klassworkID == song.klassworkID) {
                    return
                }
                (baseActivity as KRKlassworkDetailsTabletActivity).onBack()

                val intent = Intent(baseActivity, KRKlassworkBridgeActivity::class.java)
                intent.putExtra("klassID", klass.id)
                intent.putExtra("klassworkID", song.klassworkID)
                intent.putExtra("navigation_root", "klasswork")

                baseActivity.startActivity(intent)
            } else {
                // Here the bridge is launched without a timeline beneath it, unlike the
                // home-screen branch.
                if (baseActivity is KRChatSessionActivity) {
                    (baseActivity as KRChatSessionActivity).onBack()
                }

                if (baseActivity is KRKlassCommentActivity) {
                    (baseActivity as KRKlassCommentActivity).finish()
                }

                val intent = Intent(baseActivity, KRKlassworkBridgeActivity::class.java)
                intent.putExtra("klassID", klass.id)
                intent.putExtra("klassworkID", song.klassworkID)
                intent.putExtra("navigation_root", "klasswork")

                baseActivity.startActivity(intent)
            }
        }
    }

    // Phone twin of the tablet method. It checks the phone klasswork details screen instead of the
    // tablet one, and otherwise follows the same steps.
    private fun openInKlassworkMobile(song: ASong) {
        val client = KRClient.getInstance()
        val klass = client.klasses[song?.klassID]

        if (klass != null) {
            if (baseActivity is HomeActivity) {
                val intentKlass = Intent(baseActivity, KRKlassTimelineActivity::class.java)
                intentKlass.putExtra("klass_id", klass.id)
                baseActivity!!.startActivity(intentKlass)

                val intent = Intent(baseActivity, KRKlassworkBridgeActivity::class.java)
                intent.putExtra("klassID", klass.id)
                intent.putExtra("klassworkID", song.klassworkID)
                intent.putExtra("navigation_root", "klasswork")

                baseActivity.startActivity(intent)
            } else if (baseActivity is KRKlassworkDetailsActivity) {
                // Same klasswork already shown: leave the screen as it is.
                if ((baseActivity as KRKlassworkDetailsActivity).klassworkID == song.klassworkID) {
                    return
                }
                (baseActivity as KRKlassworkDetailsActivity).onBack()

                val intent = Intent(baseActivity, KRKlassworkBridgeActivity::class.java)
                intent.putExtra("klassID", klass.id)
                intent.putExtra("klassworkID", song.klassworkID)
                intent.putExtra("navigation_root", "klasswork")

                baseActivity.startActivity(intent)
            } else {
                if (baseActivity is KRChatSessionActivity) {
                    (baseActivity as KRChatSessionActivity).onBack()
                }

                if (baseActivity is KRKlassCommentActivity) {
                    (baseActivity as KRKlassCommentActivity).finish()
                }

                val intent = Intent(baseActivity, KRKlassworkBridgeActivity::class.java)
                intent.putExtra("klassID", klass.id)
                intent.putExtra("klassworkID", song.klassworkID)
                intent.putExtra("navigation_root", "klasswork")

                baseActivity.startActivity(intent)
            }
        }
    }

    // Picks the tablet or phone variant from ScreenConfig.isTablet.
    private fun openInKlasswork(song: ASong) {
        if (ScreenConfig.isTablet(baseActivity)) {
            openInKlassworkTablet(song)
        } else {
            openInKlassworkMobile(song)
        }
    }

    // Opens the song's post in its klass. If the comment screen already shows this post, nothing
    // happens. If it shows another post, that screen is finished and reopened on the new post. If
    // the timeline of this klass is open, the post opens on top of it. From the home screen, the
    // timeline and then the post are started. From anywhere else, open detail screens are closed
    // and only the post is started.
    private fun openInKlass(song: ASong) {
        val client = KRClient.getInstance()
        val klass = client.klasses[song?.klassID]

        if (klass != null) {
            // Any open comment screen enters this branch, even one for another klass. The nested
            // check then handles it before the timeline case below.
            if ((baseActivity is KRKlassTimelineActivity && (baseActivity as KRKlassTimelineActivity).klass == klass)
                || (baseActivity is KRKlassCommentActivity)
            ) {
                if (baseActivity is KRKlassCommentActivity) {
                    val postDetailsActivity = baseActivity as KRKlassCommentActivity
                    if (postDetailsActivity.post.id == song.postID) {
                        return
                    }
                    // Finishing and starting again, rather than updating the open screen, makes
                    // the new post a fresh instance with its own extras.
                    postDetailsActivity.finish()

                    val intentPostDetails =
                        Intent(baseActivity, KRKlassCommentActivity::class.java)
                    intentPostDetails.putExtra("klassID", klass.id)
                    intentPostDetails.putExtra("postID", song.postID)

                    baseActivity.startActivity(intentPostDetails)
                    return
                }

                // already on this klass timeline: open the post on top of it
                val intentPostDetails = Intent(baseActivity, KRKlassCommentActivity::class.java)
                intentPostDetails.putExtra("klassID", klass.id)
                intentPostDetails.putExtra("postID", song.postID)
                baseActivity.startActivity(intentPostDetails)
            } else {
                if (baseActivity is HomeActivity) {
                    // open the klass timeline, then the post on top of it
                    val intent = Intent(baseActivity, KRKlassTimelineActivity::class.java)
                    intent.putExtra("klass_id", klass.id)
                    baseActivity!!.startActivity(intent)

                    val intentPostDetails =
                        Intent(baseActivity, KRKlassCommentActivity::class.java)
                    intentPostDetails.putExtra("klassID", klass.id)
                    intentPostDetails.putExtra("postID", song.postID)

                    // The slide animation is applied only on this home-screen path. The other
                    // paths keep the default transition.
                    baseActivity.startActivity(intentPostDetails)
                    (baseActivity as BaseActivity).overridePendingTransition(
                        R.anim.slide_right_enter,
                        R.anim.slide_left_leave
                    )
                } else {
                    if (baseActivity is KRChatSessionActivity) {
                        (baseActivity as KRChatSessionActivity).onBack()
                    }

                    if (baseActivity is KRKlassCommentActivity) {
                        (baseActivity as KRKlassCommentActivity).finish()
                    }

                    if (baseActivity is KRKlassworkDetailsTabletActivity) {
                        (baseActivity as KRKlassworkDetailsTabletActivity).onBack()
                    }
                    if (baseActivity is KRKlassworkDetailsActivity) {
                        (baseActivity as KRKlassworkDetailsActivity).onBack()
                    }

                    val intentPostDetails = Intent(baseActivity, KRKlassCommentActivity::class.java)
                    intentPostDetails.putExtra("klassID", klass.id)
                    intentPostDetails.putExtra("postID", song.postID)
                    baseActivity.startActivity(intentPostDetails)
                }
            }
        }
    }

    // Saves one audio attachment through the shared media helper. The helper takes a list, so the
    // attachment is wrapped in one. The folder label is the attachment's klass name, or the app
    // name when the attachment has no klass.
    internal fun downloadAudio(attachment: KRAttachment) {
        val audios: ArrayList<KRAttachment> = ArrayList()
        audios.add(attachment)

        KRManageMediaUtil.saveAudios(
            baseActivity as Activity,
            audios,
            Constants.DOWNLOAD_DIR,
            if (attachment.klass != null) attachment.klass.name else context.getString(R.string.app_name),
            null
        )
    }

    // Inflates the layout as children of this LinearLayout, restores the saved Y offset, and tints
    // the seek bars. It runs before any window is added.
    private fun init() {
        inflate(context, R.layout.dialog_bottom_music, this)
        moveLocationY = KlassroomManager.getPlayerViewYPosition(context)
        setSeekBarColor()
    }

    // Shows the player as a full-width, wrap-height panel in its own window over the given
    // activity. It is added to that window as a dialog attached to the activity's window.
    // FLAG_NOT_FOCUSABLE keeps key input with the activity. Gravity TOP makes params.y an offset
    // from the top of the screen.
    fun addViewToWindow(activity: Context) {
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP
        params.x = moveLocationX
        params.y = moveLocationY
        // The splash screen never gets the player. It returns before the window manager is fetched
        // or any state changes.
        if (activity is SplashActivity)
            return

        // If the view is already in a window, for example one belonging to a previous activity, it
        // is removed first so it can be re-added through this activity's window manager.
        if (isViewAdded) {
            try {
                if (mWindowManager != null) {
                    mWindowManager!!.removeView(this)
                }
                isViewAdded = false
            } catch (e: Exception) {
            }
        }
        mWindowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (!isViewAdded) {
            try {
                // The flag is set before addView. If adding throws, the catch removes any partial
                // add and resets the flag to false.
                isViewAdded = true
                mWindowManager!!.addView(this, params)

                subscribeForEvents(activity)

                // drag moves the floating player, a tap opens the big player
                setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        // Worked drag: DOWN at rawY 500 with params.y 100, then MOVE to rawY 650,
                        // gives params.y 100 + 150 = 250. On the UP after that move, 250 is stored
                        // as the player's Y position. A DOWN followed directly by UP opens the big
                        // player instead, and even a small MOVE in between counts as a drag.
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                initialX = params.x
                                initialY = params.y
                                initialTouchX = event.rawX
                                initialTouchY = event.rawY
                                lastAction = event.action
                                return true
                            }
                            MotionEvent.ACTION_UP -> {
                                if (lastAction == MotionEvent.ACTION_DOWN) {
                                    openBigPlayerView()
                                }
                                if (lastAction == MotionEvent.ACTION_MOVE) {
                                    KlassroomManager.setPlayerViewYPosition(moveLocationY, activity)
                                }
                                lastAction = event.action
                                return true
                            }
                            MotionEvent.ACTION_MOVE -> {
                                params.x = initialX + (event.rawX - initialTouchX).toInt()
                                params.y = initialY + (event.rawY - initialTouchY).toInt()
                                moveLocationX = params.x
                                moveLocationY = params.y
                                mWindowManager!!.updateViewLayout(this@KRBottomMusicPlayerView, params)
                                lastAction = event.action
                                return true
                            }
                            else -> {
                            }
                        }
                        // Other actions, such as cancel, are not consumed and leave lastAction
                        // unchanged.
                        return false
                    }
                })
            } catch (e: Exception) {
                try {
                    if (mWindowManager != null) {
                        mWindowManager!!.removeView(this)
                    }
                } catch (ex: Exception) {
                    isViewAdded = false
                }
                isViewAdded = false
            }
        }
    }

    // Swaps the small card for the big one and wires the big card's buttons. Collapse restores the
    // small card, and the menu opens the dialog options for the song currently in playerData. The
    // listeners are reassigned on every open.
    private fun openBigPlayerView() {
        cvBigPlayer.visibility = View.VISIBLE
        cvSmallPlayer.visibility = View.GONE

        imgHideBig.setOnClickListener {
            cvBigPlayer.visibility = View.GONE
            cvSmallPlayer.visibility = View.VISIBLE
        }
        imgMenuBig.setOnClickListener {
            showOptions(
                KlassroomManager.getInstance().musicManager.songPlayerViewModel.playerData.value
            )
        }
    }

    // A popup alternative to the options dialog, built from view_player_options and shown above
    // the big card's menu button. It takes half the width on phones and 0.3 elsewhere.
    // baseActivity must be a LifecycleOwner so the balloon is dismissed with it.
    fun showOptionsBalloon(song: ASong?) {
        val balloon: Balloon = Balloon.Builder(baseActivity)
            .setArrowVisible(false)
            .setCornerRadius(10f)
            .setWidthRatio(if (ScreenConfig.isPhone(baseActivity)) 0.5f else 0.3f)
            .setLayout(R.layout.view_player_options)
            .setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.viewBkg))
            .setBalloonAnimation(BalloonAnimation.FADE)
            .setLifecycleOwner(baseActivity as LifecycleOwner)
            .build()
        balloon.showAlignTop(imgMenuBig)

        balloon.onBalloonInitializedListener = object : OnBalloonInitializedListener {
            override fun onBalloonInitialized(view: View) {
                // Default button backgrounds are cleared. Below, only the active mode button gets
                // the rounded light-gray background, as a highlight.
                view.bntSaveAudio.background = null
                view.btnShowInApp.background = null

                view.bntSaveAudio.setOnClickListener {
                    song?.let {
                        it.attachment?.let { attachment ->
                            if (attachment.url != null) {
                                if (attachment.url.isNotEmpty()) {
                                    // Save and show-in-app each dismiss the popup and report
                                    // FLOATING to the listener before doing their work. Save does
                                    // nothing unless the attachment has a non-empty URL.
                                    balloon.dismiss()
                                    listener?.onStateChanged(PlayerViewType.FLOATING)
                                    downloadAudio(attachment)
                                }
                            }
                        }
                    }
                }
                view.btnShowInApp.setOnClickListener {
                    if (song != null) {
                        balloon.dismiss()
                        listener?.onStateChanged(PlayerViewType.FLOATING)
                        showInApp(song)
                    }
                }

                // Tablets hide both mode buttons, as the dialog menu leaves them out.
                if (ScreenConfig.isTablet(baseActivity)) {
                    view.btnUseFloating.visibility = GONE
                    view.btnUseSticky.visibility = GONE
                } else {
                    // The mode is read once when the popup is built, and both buttons compare
                    // against that value. Tapping the already-active mode does nothing and leaves
                    // the popup open.
                    val playerViewType = KlassroomManager.getPlayerViewType(baseActivity)
                    if (playerViewType == PlayerViewType.FLOATING) {
                        view.btnUseFloating.background = ContextCompat.getDrawable(
                            baseActivity,
                            R.drawable.button_rounded_lightgray
                        )
                        view.btnUseSticky.background = null
                    } else {
                        view.btnUseFloating.background = null
                        view.btnUseSticky.background = ContextCompat.getDrawable(
                            baseActivity,
                            R.drawable.button_rounded_lightgray
                        )
                    }

                    view.btnUseFloating.setOnClickListener {
                        if (playerViewType != PlayerViewType.FLOATING) {
                            changeStatus(PlayerViewType.FLOATING)
                            balloon.dismiss()
                        }
                    }
                    view.btnUseSticky.setOnClickListener {
                        if (playerViewType == PlayerViewType.FLOATING) {
                            changeStatus(PlayerViewType.STICKY)
                            removeViewFromWindow(baseActivity)
                            balloon.dismiss()
                        }
                    }
                }
            }
        }
    }

    // Stores the new type first, then sets the view model's visibility flag to true, then tells
    // the listener. A listener that reads KlassroomManager.getPlayerViewType therefore already
    // sees the new value.
    internal fun changeStatus(playerViewType: PlayerViewType) {
        KlassroomManager.setPlayerViewType(playerViewType, baseActivity)
        KlassroomManager.getInstance().musicManager.songPlayerViewModel.setVisibilityUpdate(true)
        listener?.onStateChanged(playerViewType)
    }


    // Takes the view out of its window only when the flag says it is attached. The flag is cleared
    // before removeView, so a removal that throws still leaves it false. The window manager is
    // fetched from the given context only if none is held yet.
    fun removeViewFromWindow(activity: Context?) {
        if (mWindowManager == null) {
            mWindowManager = activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        if (isViewAdded) {
            isViewAdded = false
            try {
                mWindowManager?.removeView(this)
            } catch (e: Exception) {
            }
        }
    }

    // Keeps isViewAdded in step with real attachment, whichever way the view was attached,
    // including inside a fragment's layout.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isViewAdded = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isViewAdded = false
    }

    // Sets the view up to live inside a bottom fragment instead of its own window. The big card is
    // shown and its collapse button hidden so it cannot be collapsed, its elevation is flattened,
    // and the listener is stored for the options to report mode changes. Finally the manager's
    // bottomMusicPlayerView is set to null.
    fun initForBottomFragment(context: Context, listener: BottomDialogListener) {
        openBigPlayerView()
        subscribeForEvents(context)
        imgHideBig.visibility = View.GONE
        cvBigPlayer.setCardElevation(0f)
        this.listener = listener

        KlassroomManager.getInstance().bottomMusicPlayerView = null
    }

    // Receives the PlayerViewType chosen from the options, or FLOATING after save or show-in-app
    // in showOptionsBalloon.
    interface BottomDialogListener {
        fun onStateChanged(state: PlayerViewType)
    }
}
