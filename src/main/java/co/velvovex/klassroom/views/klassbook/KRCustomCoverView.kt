/*
 * Builds a book cover by inflating a layout into this view, then fills its title, author and year
 * text and loads the user picture. Glide loads the picture asynchronously and shows the classroom
 * drawable while loading and if loading fails.
 */
package co.velvovex.klassroom.views.klassbook

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import co.velvovex.klassroom.R
import co.velvovex.klassroom.views.image_view.KRColorImageView
import co.velvovex.klassroom.views.text_view.KRTextView
import com.bumptech.glide.Glide

class KRCustomCoverView : ConstraintLayout {


    /**
     * Only this constructor inflates the layout. The shorter ones pass null or zero to it, so
     * every construction path inflates exactly once. In the layout editor the cover is filled with
     * sample values so the preview is not empty.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.view_custom_book_cover, this)
        if (isInEditMode) {
            setCoverInfo("Mara`s tests", "By Tom Sample", "2019 - 2021", "https://cdn.example/_data/itest/89FEAFB2-0000-54D9-802A-7947FCAE9A81.jpg")
        }
    }

    constructor(context: Context) : this(context, null, 0, 0)
    constructor(context: Context, attributeSet: AttributeSet) : this(context, attributeSet, 0, 0)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : this(context, attributeSet, defStyleAttr, 0)

    fun setCoverInfo(bookName: String, createdBy: String, year: String, userPicUrl: String) {
        // Each text lookup uses a safe call, so an id missing from the layout leaves that field
        // unset instead of throwing.
        findViewById<KRTextView?>(R.id.txtBookName)?.text = bookName
        findViewById<KRTextView?>(R.id.txtBy)?.text = createdBy
        findViewById<KRTextView?>(R.id.txtYear)?.text = year

        // The request is tied to this view, and the placeholder stays up until the URL finishes
        // loading.
        Glide.with(this)
                .load(userPicUrl)
                .placeholder(R.drawable.classroom)
                .error(R.drawable.classroom)
                .into(findViewById<KRColorImageView>(R.id.imgUserPic))
    }
}
