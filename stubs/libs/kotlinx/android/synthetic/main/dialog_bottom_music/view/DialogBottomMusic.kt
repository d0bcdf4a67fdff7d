// Stand-in for the synthetic view properties that the Kotlin Android Extensions plugin (Gradle only, dropped in
// Kotlin 1.8) makes for layout dialog_bottom_music: each finds the view of that id under the View.
package kotlinx.android.synthetic.main.dialog_bottom_music.view

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import co.velvovex.klassroom.R

val View.cvBigPlayer get() = findViewById<CardView>(R.id.cvBigPlayer)
val View.cvSmallPlayer get() = findViewById<CardView>(R.id.cvSmallPlayer)
val View.imgHideBig get() = findViewById<ImageView>(R.id.imgHideBig)
val View.imgHideSmall get() = findViewById<ImageView>(R.id.imgHideSmall)
val View.imgMenuBig get() = findViewById<ImageView>(R.id.imgMenuBig)
val View.imgPlayPause get() = findViewById<ImageView>(R.id.imgPlayPause)
val View.imgPlayPauseSmall get() = findViewById<ImageView>(R.id.imgPlayPauseSmall)
val View.imgSkipBack get() = findViewById<ImageView>(R.id.imgSkipBack)
val View.imgSkipNext get() = findViewById<ImageView>(R.id.imgSkipNext)
val View.skBar get() = findViewById<SeekBar>(R.id.skBar)
val View.skBarSmall get() = findViewById<SeekBar>(R.id.skBarSmall)
val View.txtDuration get() = findViewById<TextView>(R.id.txtDuration)
val View.txtName get() = findViewById<TextView>(R.id.txtName)
val View.txtNameSmall get() = findViewById<TextView>(R.id.txtNameSmall)
val View.txtSubTitle get() = findViewById<TextView>(R.id.txtSubTitle)
val View.txtSubTitleSmall get() = findViewById<TextView>(R.id.txtSubTitleSmall)
val View.txtTime get() = findViewById<TextView>(R.id.txtTime)
