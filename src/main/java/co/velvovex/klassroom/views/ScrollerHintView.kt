/*
 * Shows a hint card with a hand icon and a title, styled from XML attributes, and starts or stops
 * a hand animation through AnimationUtil. The constructors call init, which reads the attributes
 * once and pushes them into the inflated card, icon and title. startAnimation picks the animation
 * from scrollOrientation. stopAnimation, and hiding the view with GONE, clear AnimationUtil's
 * flags.
 */
package co.velvovex.klassroom.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.util.AnimationUtil
import co.velvovex.klassroom.views.image_view.KRColorImageView
import co.velvovex.klassroom.views.text_view.KRTextView

class ScrollerHintView : LinearLayout {

    private var text: String? = null
    /**
     * Zero means no icon: setIcon returns early, so the layout's own image stays.
     */
    private var icon: Int? = 0

    /**
     * if 1 = vertical else horizontal
     */
    private var scrollOrientation: Int? = 1
    /**
     * Zero means no color: setBackGroundColor returns early, so the card keeps its layout color.
     */
    private var backgroundColor: Int? = 0

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    private fun init(attributeSet: AttributeSet?) {

        // Inflating comes before the attribute reads so that the setters below can find the card,
        // image and title children.
        inflate(context, R.layout.view_scroller_hint, this)
        if (attributeSet != null) {
            val typedArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.ScrollerHintView, 0, 0)
            // A fully transparent color resolves to 0, which setBackGroundColor treats as unset.
            backgroundColor = typedArray.getColor(R.styleable.ScrollerHintView_hintBackgroundColor, context.resources.getColor(R.color.krTextBlack60))
            scrollOrientation = typedArray.getInt(R.styleable.ScrollerHintView_hintScrollOrientation, 1)
            text = typedArray.getString(R.styleable.ScrollerHintView_hintText)
            // A missing hintIcon gives 0, which setIcon ignores.
            icon = typedArray.getResourceId(R.styleable.ScrollerHintView_hintIcon, 0)
        }
        // Without attributes the fields keep their initial values: color 0 and icon 0 are skipped,
        // and a null text leaves the layout title as it is.
        setBackGroundColor(backgroundColor)
        setIcon(icon)
        setHintText(text)
    }

    private fun setIcon(icon: Int?) {
        if (icon == null || icon == 0) {
            return
        }
        findViewById<KRColorImageView>(R.id.imgHand).setImageResource(icon)
    }


    /**
     * Start performing hand animation
     * Based on scrolling orientation of the view animation will happen
     */
    fun startAnimation() {
        // Clears the flags first. The flags are read through AnimationUtil itself, not this view,
        // so every hint view shares them.
        stopAnimation()
        // The last target, alpha(1f), fades the view to full opacity.
        animate().alphaBy(0f).alpha(1f).start()
        // Only an orientation of 1 picks the top-to-bottom animation. Any other value, such as 0,
        // 2 or null, scrolls right to left.
        if (scrollOrientation == null || scrollOrientation != 1) {
            AnimationUtil.scrollRightToLeftAnimation(findViewById<KRColorImageView>(R.id.imgHand), true)
        } else {
            AnimationUtil.scrollTopBottomAnimation(findViewById<KRColorImageView>(R.id.imgHand), true)
        }
    }

    private fun setHintText(text: String?) {
        if (text != null) {
            findViewById<KRTextView>(R.id.txtTitle).text = text
        }
    }

    private fun setBackGroundColor(backgroundColor: Int?) {
        if (backgroundColor == null || backgroundColor == 0) {
            return
        }
        findViewById<CardView>(R.id.cvHint).setCardBackgroundColor(backgroundColor)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        // Only GONE stops the animation; INVISIBLE leaves the flags untouched.
        if (visibility == View.GONE) {
            stopAnimation()
        }
    }

    /**
     * Stops hand movement animation
     */
    fun stopAnimation() {
        AnimationUtil.isAnimate = false
        AnimationUtil.shouldAnimate = false
    }
}
