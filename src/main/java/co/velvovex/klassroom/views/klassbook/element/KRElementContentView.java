/*
 * Defines the contract for a view that renders one element's content. setElement hands over the
 * element with its book, page and layer context, its runtime, the display scale, the owning
 * element view and the book options. getView then returns the Android view to place in the layout.
 * It also carries the editing methods of KREditableElementInterface.
 */
package co.velvovex.klassroom.views.klassbook.element;

import android.view.View;

import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.views.klassbook.KRElementView;
import co.velvovex.klassroom.views.klassbook.element.editable.KREditableElementInterface;

import java.math.BigDecimal;

public interface KRElementContentView extends KREditableElementInterface
{

    //Basic Setters and getters

    void setElement(KRBook krBook,
                    KRPage krPage,
                    KRLayer krLayer,
                    KRElement element,
                    KRElement.ElementRuntime elementRuntime,
                    BigDecimal scale,
                    KRElementView krElementView,
                    KRBookOptions runtime);

    /**
     * Returns the view built by setElement.
     */
    View getView();

}
