/*
 * Holds a video element's URLs (video, thumbnail and a fallback for each), its object-fit mode,
 * opacity and background settings. build reads them from JSON, toJson writes them back, and the
 * copy constructor duplicates them with a separate background-settings object. getRuntime produces
 * no runtime.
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

public class KRVideoComponent implements KRAbstractComponent{

	private String thumbnailUrl;
	private String fallbackThumbnailUrl;
	private String videoUrl;

	private String fallbackVideoUrl;
	private String objectFit;
	/**
	 * Null when never set. Unlike the text component there is no default, and toJson then leaves
	 * the key out.
	 */
	private Double opacity;
	private KRBackgroundSettings backgroundSettings;

	/**
	 * Copying a null source yields an empty component; strings and the opacity value are shared,
	 * since both are immutable.
	 */
	public KRVideoComponent(KRVideoComponent from) {
		if(from == null)
			return;

		// A source without background settings gives a copy without them.
		this.backgroundSettings = from.backgroundSettings == null ? null
				: new KRBackgroundSettings(from.backgroundSettings);
		this.opacity = from.opacity;
		this.objectFit = from.objectFit;
		this.fallbackVideoUrl = from.fallbackVideoUrl;
		this.videoUrl = from.videoUrl;
		this.fallbackThumbnailUrl = from.fallbackThumbnailUrl;
		this.thumbnailUrl = from.thumbnailUrl;
	}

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

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getFallbackVideoUrl() {
		return fallbackVideoUrl;
	}

	public void setFallbackVideoUrl(String fallbackVideoUrl) {
		this.fallbackVideoUrl = fallbackVideoUrl;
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

	public KRVideoComponent() {

	}

	public KRVideoComponent(JSONObject json) {
		build(json);
	}

	/**
	 * Only keys present in json overwrite fields, so build merges onto existing values. Exceptions
	 * are printed and swallowed, leaving fields set before the failure in place.
	 */
	public void build(JSONObject json) {

		try {

			if(json.has("videoUrl"))
				setVideoUrl(KRBookUtil.optString(json, "videoUrl"));

			if(json.has("thumbnailUrl"))
				setThumbnailUrl(KRBookUtil.optString(json, "thumbnailUrl"));

			if(json.has("fallbackVideoUrl"))
				setFallbackVideoUrl(KRBookUtil.optString(json, "fallbackVideoUrl"));

			if(json.has("fallbackThumbnailUrl"))
				setFallbackThumbnailUrl(KRBookUtil.optString(json, "fallbackThumbnailUrl"));


			// A key holding JSON null or a non-object leaves the background settings as they were.
			if(json.has("backgroundSettings") && json.optJSONObject("backgroundSettings") != null)
				setBackgroundSettings(new KRBackgroundSettings(json.optJSONObject("backgroundSettings")));

			// A present key whose value is not a number, including JSON null, sets opacity to 0
			// rather than leaving it unset; "0.5" as a string still parses to 0.5.
			if(json.has("opacity"))
				setOpacity(json.optDouble("opacity", 0));

			if(json.has("objectFit"))
				setObjectFit(KRBookUtil.optString(json, "objectFit"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public JSONObject toJson() {
		// Null fields vanish from the output because org.json removes a key put with a null value.
		JSONObject json = new JSONObject();
		try {

			json.put("videoUrl", videoUrl);
			json.put("thumbnailUrl", thumbnailUrl);

			json.put("fallbackVideoUrl", fallbackVideoUrl);
			json.put("fallbackThumbnailUrl", fallbackThumbnailUrl);

			json.put("objectFit", objectFit);
			json.put("opacity", opacity);

			if(backgroundSettings != null)
				json.put("backgroundSettings", backgroundSettings.toJson());
			else
				json.put("backgroundSettings", null);


		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns null for every input, so callers must cope with a video component that has no
	 * runtime.
	 */
	@Override
	public Object getRuntime(KRBook book, KRPage page, KRLayer layer, KRElement element, KRElement.ElementRuntime elementRuntime) {
		return null;
	}
}
