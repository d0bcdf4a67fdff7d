/*
 * Defines what component classes provide: a runtime view of type T built from book, page, layer,
 * element and element-runtime context, and a JSON form of their settings.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.components;

import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;

import org.json.JSONObject;

public interface KRAbstractComponent<T> {
	T getRuntime(KRBook book, KRPage page, KRLayer layer, KRElement element,
			KRElement.ElementRuntime elementRuntime);

	JSONObject toJson();
}
