/*
 * Places an inner content area on a grid by turning a KRMatrix's cell position and size into
 * fractions for four guidelines. init inflates the layout and caches the container and the
 * guidelines. setLayer stores a matrix and renderLayer applies it. The guidelines must be cached
 * before renderLayer runs, because it dereferences them with !!.
 */
package co.velvovex.klassroom.views.klassbook

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import co.velvovex.klassroom.R
import co.velvovex.klassroom.sdk.klassbook.model.template.KRMatrix
import org.json.JSONObject

class KRLayoutInnerView : ConstraintLayout {

    /**
     * Holds the last matrix passed to setLayer and is null until then; renderLayer does nothing
     * while it is null.
     */
    private var matrix: KRMatrix? = null

    private var layerContent: RelativeLayout? = null
    private var glLayerTop: Guideline? = null
    private var glLayerBottom: Guideline? = null
    private var glLayerLeft: Guideline? = null
    private var glLayerRight: Guideline? = null

    /**
     * The context is forced non-null, so a null context throws before anything is inflated.
     */
    constructor(context: Context?) : super(context!!) {
        init(context, null);
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init(context, attrs);
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        init(context, attrs);
    }

    fun init(context: Context?, attrs: AttributeSet?) {
        // The layout is inflated with this view as its parent, so its children attach directly
        // here. The context argument is not used.
        val root = LayoutInflater.from(getContext()).inflate(R.layout.view_book_laout_inner, this)
        layerContent = root.findViewById(R.id.layerContent)
        glLayerTop = root.findViewById(R.id.glLayerTop)
        glLayerBottom = root.findViewById(R.id.glLayerBottom)
        glLayerLeft = root.findViewById(R.id.glLayerLeft)
        glLayerRight = root.findViewById(R.id.glLayerRight)

        if (isInEditMode) {
            // Create a demo
            var json = "{\"area\":12,\"base\":[6,4],\"bottomLeft\":{\"x\":0,\"y\":2},\"bottomRight\":{\"x\":6,\"y\":2},\"height\":2,\"positions\":[0,0,6,2],\"topLeft\":{\"x\":0,\"y\":0},\"topRight\":{\"x\":6,\"y\":0},\"type\":\"image\",\"width\":6}"
            setLayer(KRMatrix(JSONObject(json)))
        }
    }

    fun setLayer(matrix: KRMatrix) {
        this.matrix = matrix
        renderLayer()
    }

    private fun renderLayer() {
        // If the matrix, positions or base is missing, the method returns without change and the
        // guidelines keep their previous percents. positions is read as x, y, width, height, and
        // base as column and row counts.
        if (matrix != null && matrix?.positions != null && matrix?.base != null) {
            // The multiply and divide by 100 cancel, so each value is just cells divided by base.
            // With the demo, positions [0,0,6,2] over base [6,4] give x 0, y 0, width 1.0 and
            // height 0.5.
            var posX1: Float = matrix!!.positions!![0].toFloat() * 100f / matrix!!.base!![0] / 100f
            var posY1: Float = matrix!!.positions!![1].toFloat() * 100f / matrix!!.base!![1] / 100f
            var posX2: Float = matrix!!.positions!![2].toFloat() * 100f / matrix!!.base!![0] / 100f
            var posY2: Float = matrix!!.positions!![3].toFloat() * 100f / matrix!!.base!![1] / 100f

            glLayerTop!!.setGuidelinePercent(posY1)
            glLayerLeft!!.setGuidelinePercent(posX1)

            // Adding the start turns the extents into right and bottom edges, here 0+1.0=1.0 and
            // 0+0.5=0.5. A span that reaches past base gives a percent above 1.
            posX2 += posX1
            posY2 += posY1
            glLayerRight!!.setGuidelinePercent(posX2)
            glLayerBottom!!.setGuidelinePercent(posY2)
        }
    }
}
