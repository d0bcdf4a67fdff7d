/*
 * Holds display settings for an element that has no media of its own: object fit, an opacity kept
 * as a BigDecimal that starts at 1, and optional background settings. It is filled from JSON
 * through build or copied from another instance. getRuntime turns it into a BlankRuntime that also
 * carries the element runtime and a resolved background, and toJson writes opacity back as a
 * rounded string.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.components;

import co.velvovex.klassroom.sdk.klassbook.Constants;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBackgroundSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class KRBlankComponent implements KRAbstractComponent<KRBlankComponent.BlankRuntime> {


	private String objectFit; // contain/cover/fill/none/scale-down
	/**
	 * Starts at 1 instead of null, so a component whose JSON has no opacity reports full opacity.
	 * setOpacity(null) is still possible, and getOpacity then returns 1.
	 */
	private BigDecimal opacity = new BigDecimal(1);
	private KRBackgroundSettings backgroundSettings;
	
	public String getObjectFit() {
		return objectFit;
	}

	public void setObjectFit(String objectFit) {
		this.objectFit = objectFit;
	}

	public BigDecimal getOpacity() {
		return opacity == null ?  new BigDecimal(1) : opacity;
	}

	public void setOpacity(BigDecimal opacity) {
		this.opacity = opacity;
	}

	public KRBackgroundSettings getBackgroundSettings() {
		return backgroundSettings;
	}

	public void setBackgroundSettings(KRBackgroundSettings backgroundSettings) {
		this.backgroundSettings = backgroundSettings;
	}

	
	
	
	public KRBlankComponent() {
	}
	/**
	 * A null source leaves the defaults, with opacity at 1. A null source opacity keeps that 1
	 * instead of copying the null. Background settings are deep-copied, and BigDecimal is
	 * immutable, so sharing it is enough.
	 */
	public KRBlankComponent(KRBlankComponent component) {
		if (component == null)
			return;
		if(component.backgroundSettings!=null)
			backgroundSettings = new KRBackgroundSettings(
					component.backgroundSettings);
		if(component.opacity!=null)
			opacity = component.opacity;
		objectFit = component.objectFit;
	}

	public KRBlankComponent(JSONObject jsonObject) {
		
		build(jsonObject);
	}

	/**
	 * Absent keys keep their current values, so opacity stays at 1 when the JSON does not give
	 * one.
	 */
	public void build(JSONObject jsonObject) {
		try {
			if (jsonObject.has("backgroundSettings")
					&& jsonObject.optJSONObject("backgroundSettings") != null)
				setBackgroundSettings(new KRBackgroundSettings(jsonObject
						.optJSONObject("backgroundSettings")));
			// isNull is true for both a missing key and JSON null, so only a real value is parsed.
			// A non-numeric string is printed and skipped, and objectFit is still read.
			if(!jsonObject.isNull("opacity"))
				try {
					// The value is read as a string and parsed exactly, so 0.35 stays 0.35 rather
					// than becoming a binary double approximation. The "1" default is not reached,
					// because null values were filtered out above.
					setOpacity(new BigDecimal(jsonObject.optString("opacity","1")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			if (jsonObject.has("objectFit"))
				setObjectFit(KRBookUtil.optString(jsonObject, "objectFit"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Plain holder filled by getRuntime. It is static, so it needs no enclosing component.
	 */
	public static class BlankRuntime {
		public KRElement.ElementRuntime elementRuntime;
		public String objectFit;
		public BigDecimal opacity;
		public KRBackgroundSettings.BackgroundRuntime backgroundSettings;
	}

	/**
	 * Only book, page and elementRuntime are used, and they go to the background settings. Layer
	 * and element are ignored. Opacity is taken through getOpacity, so a null field still gives 1.
	 */
	@Override
	public BlankRuntime getRuntime(KRBook book, KRPage page, KRLayer layer,
			KRElement element,
			KRElement.ElementRuntime elementRuntime) {
		BlankRuntime runtime = new BlankRuntime();
		runtime.opacity = getOpacity();
		runtime.objectFit = objectFit;
		runtime.elementRuntime = elementRuntime;
		if (backgroundSettings != null)
			runtime.backgroundSettings = backgroundSettings.getRuntime(book, page,
					elementRuntime);
		return runtime;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {

			
			jsonObject.put("objectFit", objectFit);
			// Rounds half-even to Constants.ROUND_PRECISION places. For example, with a precision
			// of 2, 0.125 becomes "0.12" and 0.135 becomes "0.14". A null opacity leaves the key
			// out.
			if(opacity!=null)
				jsonObject.put("opacity", this.opacity.setScale(Constants.ROUND_PRECISION,RoundingMode.HALF_EVEN).toString());
			// put with a null value removes the key in org.json, so no background key is written
			// when there are no settings.
			if (backgroundSettings != null)
				jsonObject.put("backgroundSettings",
						backgroundSettings.toJson());
			else
				jsonObject.put("backgroundSettings", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;

	}
}
