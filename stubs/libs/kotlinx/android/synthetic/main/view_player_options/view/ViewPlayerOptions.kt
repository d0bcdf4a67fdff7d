// Stand-in for the synthetic view properties that the Kotlin Android Extensions plugin (Gradle only, dropped in
// Kotlin 1.8) makes for layout view_player_options: each finds the view of that id under the View.
package kotlinx.android.synthetic.main.view_player_options.view

import android.view.View
import co.velvovex.klassroom.R

val View.bntSaveAudio get() = findViewById<View>(R.id.bntSaveAudio)
val View.btnShowInApp get() = findViewById<View>(R.id.btnShowInApp)
val View.btnUseFloating get() = findViewById<View>(R.id.btnUseFloating)
val View.btnUseSticky get() = findViewById<View>(R.id.btnUseSticky)
