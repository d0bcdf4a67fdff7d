/*
 * Wraps a RichEditor with a title label and a formatting toolbar, configured from XML attributes.
 * init inflates the layout, finds the children and hands the editor to the toolbar before it
 * applies attributes through property setters. Content goes in and out as Delta JSON through
 * setDelta and getDelta. Plain text goes out through getText.
 */
package co.velvovex.klassroom.views.edit_text

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import co.velvovex.klassroom.R
import co.velvovex.klassroom.views.text_view.KRTextView
import com.google.gson.Gson
import delta.Delta
import delta.Op
import richeditor.RichEditor

class KRRichTextArea : ConstraintLayout {
    private var editorToolbar: KRRichTextToolbar? = null
    private var reTextArea: RichEditor? = null
    private var txtTitle: KRTextView? = null


    /**
     * The setters below forward values with safe calls. Before init finds the children, only the
     * field is stored, so init must assign attributes after its findViewById calls.
     */
    protected var extendedHint: String? = null
        set(value) {
            field = value
            txtTitle?.updateText(value)
        }


    private var edtRequired: Boolean = false
        set(value) {
            field = value
            txtTitle?.setRequired(value)
        }


    private var exampleText: String? = null
        set(value) {
            field = value
            reTextArea?.placeholder = value
        }

    /**
     * A null context throws at the !! before the view is built.
     */
    constructor(context: Context?) : super(context!!) {
        init(context, null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle) {
        init(context, attrs)
    }

    fun init(context: Context?, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.view_rich_text_area, this)

        reTextArea = findViewById(R.id.reTextArea)
        txtTitle = findViewById(R.id.txtTitlte)

        editorToolbar = findViewById(R.id.rttToolbar)
        // The toolbar gets the editor instance so that its formatting actions apply to it.
        editorToolbar?.setTextArea(reTextArea)

        if (attrs != null) {
            val typedArray = context!!.theme.obtainStyledAttributes(attrs, R.styleable.KRRichTextArea, 0, 0)
            extendedHint = typedArray.getString(R.styleable.KRRichTextArea_richAreaExtendedHint)
            exampleText = typedArray.getString(R.styleable.KRRichTextArea_richAreaExample)
            edtRequired = typedArray.getBoolean(R.styleable.KRRichTextArea_richAreaRequired, false)
            typedArray.recycle()
        }
    }

    fun setDelta(text: String?) {

        var delta: Delta
        // If a Delta cannot be built from the string, the catch inserts the raw text as one op. A
        // null text also ends up there, because text!! throws.
        try {
            delta = Delta(text!!)
        } catch (e: Exception) {
            // Not a delta: insert the raw text as a single operation
            delta = Delta(ArrayList<Op>().apply { add(Op().apply { insert = text }) })
        }

        reTextArea?.setDelta(delta)
        // Clearing and then requesting focus puts the cursor into the editor after its content is
        // replaced.
        reTextArea?.clearFocusEditor()
        reTextArea?.focusEditor()
    }

    fun addTextChangedListener(t: TextWatcher) {
        // Only afterTextChanged is called, with the editor's string wrapped in a
        // SpannableStringBuilder. The other TextWatcher callbacks never fire.
        reTextArea?.setOnTextChangeListener {
            t.afterTextChanged(SpannableStringBuilder(it))
        }
    }

    fun enableTextField(isEnable: Boolean) {
        reTextArea?.isEnabled = isEnable
    }

    fun getText(): String? {
        // Returns an empty string when the editor or its text is null.
        return if (reTextArea?.text != null) reTextArea?.text else ""
    }

    fun getDelta(): String {
        // Gson serializes the editor's delta to JSON. Returns an empty string when there is no
        // delta.
        return if (reTextArea?.delta != null) Gson().toJson(reTextArea?.delta) else ""
    }

    fun setExpandable(isExpandable: Boolean) {
        this.editorToolbar?.setIsExpandable(isExpandable)
    }

}
