/*
 * Holds the audio settings of an element: audio and thumbnail URLs with their fallbacks, opacity,
 * object fit and optional background settings. Instances are made either by copying another
 * component or from JSON through build, and toJson writes the same keys back out. getRuntime
 * returns null for any arguments, so no runtime object is built for audio.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.components;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBackgroundSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class KRAudioComponent implements KRAbstractComponent{

	private String audioUrl;
	private String thumbnailUrl;
	private String fallbackAudioUrl;
	private String fallbackThumbnailUrl;
	/**
	 * Boxed, so it stays null until the copy constructor or build sets it.
	 */
	private Double opacity;
	private String objectFit; // contain/cover/fill/none/scale-down
	private KRBackgroundSettings backgroundSettings;
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getFallbackThumbnailUrl() {
		return fallbackThumbnailUrl;
	}

	public void setFallbackThumbnailUrl(String fallbackThumbnailUrl) {
		this.fallbackThumbnailUrl = fallbackThumbnailUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getFallbackAudioUrl() {
		return fallbackAudioUrl;
	}

	public void setFallbackAudioUrl(String fallbackAudioUrl) {
		this.fallbackAudioUrl = fallbackAudioUrl;
	}

	public String getObjectFit() {
		return objectFit;
	}

	public void setObjectFit(String objectFit) {
		this.objectFit = objectFit;
	}

	public Double getOpacity() {
		return opacity;
	}

	public void setOpacity(Double opacity) {
		this.opacity = opacity;
	}

	
	public KRBackgroundSettings getBackgroundSettings() {
		return backgroundSettings;
	}

	public void setBackgroundSettings(KRBackgroundSettings backgroundSettings) {
		this.backgroundSettings = backgroundSettings;
	}
	
	/**
	 * A null source leaves every field null. Background settings are deep-copied through their own
	 * copy constructor, so later edits to the copy's background do not reach the source. The
	 * strings and the Double are immutable, so sharing them is enough.
	 */
	public KRAudioComponent(KRAudioComponent component) {
		if (component == null)
			return;
		backgroundSettings = component.backgroundSettings == null ? null
				: new KRBackgroundSettings(component.backgroundSettings);
		opacity = component.opacity;
		objectFit = component.objectFit;
		fallbackAudioUrl=component.fallbackAudioUrl;
		audioUrl=component.audioUrl;
		fallbackThumbnailUrl =component.fallbackThumbnailUrl;
		thumbnailUrl=component.thumbnailUrl;
	}
	
	/**
	 * A null jsonObject makes build throw inside its try block, where the exception is only
	 * printed, which leaves an empty component.
	 */
	public KRAudioComponent(JSONObject jsonObject) {
		build(jsonObject);
	}

	/**
	 * A key is applied only when it is present, so absent keys keep the current values, and a
	 * second call merges into the object instead of resetting it. An exception is printed and
	 * stops the keys after it.
	 */
	public void build(JSONObject jsonObject) {
		try {
			if (jsonObject.has("audioUrl"))
				setAudioUrl(KRBookUtil.optString(jsonObject,
						"audioUrl"));
			if (jsonObject.has("thumbnailUrl"))
				setThumbnailUrl(KRBookUtil
						.optString(jsonObject, "thumbnailUrl"));
			if (jsonObject.has("fallbackAudioUrl"))
				setFallbackAudioUrl(KRBookUtil.optString(jsonObject,
						"fallbackAudioUrl"));
			if (jsonObject.has("fallbackThumbnailUrl"))
				setFallbackThumbnailUrl(KRBookUtil.optString(jsonObject,
						"fallbackThumbnailUrl"));
			// has alone is not enough here: a key holding JSON null or a non-object value gives
			// null from optJSONObject, and that case is skipped.
			if (jsonObject.has("backgroundSettings")
					&& jsonObject.optJSONObject("backgroundSettings") != null)
				setBackgroundSettings(new KRBackgroundSettings(jsonObject
						.optJSONObject("backgroundSettings")));
			// A present but non-numeric value takes the 0.0 default instead of failing, e.g.
			// "opacity": "abc" or JSON null both give 0.0.
			if (jsonObject.has("opacity"))
				setOpacity(jsonObject.optDouble("opacity",0.0d));
			if (jsonObject.has("objectFit"))
				setObjectFit(KRBookUtil.optString(jsonObject, "objectFit"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			// In org.json, put with a null value removes the key, so unset fields are left out of
			// the output instead of being written as null.
			jsonObject.put("audioUrl", audioUrl);
			jsonObject.put("thumbnailUrl", thumbnailUrl);
			jsonObject.put("fallbackAudioUrl", fallbackAudioUrl);
			jsonObject.put("fallbackThumbnailUrl", fallbackThumbnailUrl);
			jsonObject.put("opacity", opacity);
			jsonObject.put("objectFit", objectFit);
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

	
	/**
	 * Book, page, layer, element and runtime are all ignored.
	 */
	@Override
	public Object getRuntime(KRBook book, KRPage page, KRLayer layer,
			KRElement element,
			KRElement.ElementRuntime elementRuntime) {
		return null;
	}

}
