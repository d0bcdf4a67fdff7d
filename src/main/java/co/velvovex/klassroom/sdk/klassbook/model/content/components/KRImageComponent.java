/*
 * Holds the image settings of an element: image URL and fallback, object fit, opacity, original
 * aspect ratio, background settings and an external id. It also holds an in-memory Bitmap and
 * KRFile that are neither read from nor written to JSON. build fills the persisted fields from
 * JSON and toJson writes them back. getRuntime produces an ImageRuntime: it picks the URL through
 * template evaluation with the fallback, resolves it against the server root, and maps the
 * CSS-style object fit to an Android ScaleType.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content.components;

import android.graphics.Bitmap;
import android.widget.ImageView;

import co.velvovex.klassroom.sdk.klassbook.Constants;
import co.velvovex.klassroom.sdk.klassbook.KRBookConstants;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBackgroundSettings;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class KRImageComponent implements KRAbstractComponent<KRImageComponent.ImageRuntime> {
	private String imageUrl;
	private String fallbackImageUrl;
	private String objectFit;// contain/cover/fill/none/scale-down
	/**
	 * Null means unset. getOpacity then reports 1, and toJson leaves the key out.
	 */
	private BigDecimal opacity = null;
	/**
	 * Null means unset. getOriginalRatio then reports 0, and toJson leaves the key out.
	 */
	private BigDecimal originalRatio = null;
	private KRBackgroundSettings backgroundSettings;
	/**
	 * Set only through setImageBitmap or by copying, and passed by reference into each runtime.
	 */
	private Bitmap imageBitmap;
	private String externalID;
	private KRFile imageFile;

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getFallbackImageUrl() {
		return fallbackImageUrl;
	}

	public void setFallbackImageUrl(String fallbackImageUrl) {
		this.fallbackImageUrl = fallbackImageUrl;
	}

	public String getObjectFit() {
		return objectFit;
	}

	public void setObjectFit(String objectFit) {
		this.objectFit = objectFit;
	}

	public BigDecimal getOpacity() {
		return opacity == null ? new BigDecimal(1) : opacity;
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

	/**
	 * Background settings are deep-copied, but the bitmap and file are assigned by reference, so
	 * the copy and the source share the same Bitmap and KRFile objects.
	 */
	public KRImageComponent(KRImageComponent component) {
		if (component == null)
			return;
		if (component.backgroundSettings != null)
			backgroundSettings = new KRBackgroundSettings(
					component.backgroundSettings);

		opacity = component.opacity;

		objectFit = component.objectFit;

		fallbackImageUrl = component.fallbackImageUrl;

		imageBitmap = component.imageBitmap;

		imageUrl = component.imageUrl;

		imageFile = component.imageFile;

		originalRatio = component.originalRatio;
		externalID = component.externalID;

	}

	/**
	 * A null jsonObject throws inside build's try block and is only printed, which leaves every
	 * field at its initial value.
	 */
	public KRImageComponent(JSONObject jsonObject) {

		build(jsonObject);
	}

	public KRImageComponent() {

	}

	/**
	 * Keys are read in order, and any exception is printed, not thrown. A non-numeric opacity
	 * is printed and skipped, and the remaining keys are still read. Bitmap and file are never set
	 * from JSON.
	 */
	public void build(JSONObject jsonObject) {
		try {

			if (jsonObject.has("imageUrl"))
				setImageUrl(KRBookUtil.optString(jsonObject, "imageUrl"));

			if (jsonObject.has("fallbackImageUrl"))
				setFallbackImageUrl(KRBookUtil.optString(jsonObject,
						"fallbackImageUrl"));
			if (jsonObject.has("backgroundSettings")
					&& jsonObject.optJSONObject("backgroundSettings") != null)
				setBackgroundSettings(new KRBackgroundSettings(jsonObject
						.optJSONObject("backgroundSettings")));
			if (!jsonObject.isNull("opacity"))
				try {
					setOpacity(new BigDecimal(jsonObject.optString("opacity", "1")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			if (jsonObject.has("objectFit"))
				setObjectFit(KRBookUtil.optString(jsonObject, "objectFit"));
			if (jsonObject.has("externalID"))
				setExternalID(KRBookUtil.optString(jsonObject, "externalID"));
			// Unlike opacity, a non-numeric originalRatio is not caught here. The
			// NumberFormatException reaches the outer catch, and since this is the last key,
			// nothing else is skipped.
			if (!jsonObject.isNull("originalRatio"))
				setOriginalRatio(new BigDecimal(jsonObject.optString(
						"originalRatio", "0")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-static inner class, so each instance holds a reference to the component that created it
	 * and can only be made from an instance, as getRuntime does.
	 */
	public class ImageRuntime {
		public KRElement.ElementRuntime elementRuntime;
		public String imageUrl;
		/**
		 * Already mapped through processObjectFit, unlike the raw string kept on the component.
		 */
		public ImageView.ScaleType objectFit;
		public BigDecimal opacity;
		public BigDecimal originalRatio;
		public KRBackgroundSettings.BackgroundRuntime backgroundSettings;
		public Bitmap imageBitmap;

	}

	/**
	 * Layer and element are ignored. Opacity and ratio go through their getters, so the runtime
	 * gets 1 and 0 instead of null when they are unset.
	 */
	@Override
	public ImageRuntime getRuntime(KRBook book, KRPage page, KRLayer layer,
			KRElement element,
			KRElement.ElementRuntime elementRuntime) {
		ImageRuntime runtime = new ImageRuntime();
		runtime.opacity = getOpacity();
		runtime.originalRatio = getOriginalRatio();
		runtime.objectFit = processObjectFit(objectFit);
		runtime.elementRuntime = elementRuntime;

		// The URL comes from evaluateTemplateImage, given both URLs and the element runtime. That
		// result is then resolved against BASE_SERVER_ROOT_URL before the runtime receives it.
		String originalImageUrl = KRBookUtil.evaluateTemplateImage(imageUrl,
				fallbackImageUrl, elementRuntime);

		String fullImageUrl = KRBookUtil.resolveUrl(originalImageUrl,
				KRBookConstants.BASE_SERVER_ROOT_URL);
		runtime.imageUrl = fullImageUrl;

		runtime.imageBitmap = imageBitmap;

		// Without background settings the runtime background is null.
		runtime.backgroundSettings = backgroundSettings == null ? null
				: backgroundSettings.getRuntime(book, page, elementRuntime);
		return runtime;

	}

	/**
	 * Maps CSS object-fit words to scale types: cover gives CENTER_CROP, contain gives FIT_CENTER,
	 * scale-down gives CENTER_INSIDE, and fill gives FIT_XY. "none" and any other word fall back
	 * to CENTER_CROP. Matching is case-sensitive, so "Cover" also gives CENTER_CROP.
	 */
	public static ImageView.ScaleType processObjectFit(String objectFit) {

		// Needed before the switch, because switching on a null String throws
		// NullPointerException.
		if (objectFit == null)
			return ImageView.ScaleType.CENTER_CROP;
		switch (objectFit) {
		case "cover":
			return ImageView.ScaleType.CENTER_CROP;
		case "contain":
			return ImageView.ScaleType.FIT_CENTER;
		case "scale-down":
			return ImageView.ScaleType.CENTER_INSIDE;
		case "fill":
			return ImageView.ScaleType.FIT_XY;
		default:
			return ImageView.ScaleType.CENTER_CROP;
		}

	}

	public void setOriginalRatio(BigDecimal originalRatio) {
		this.originalRatio = originalRatio;

	}

	public BigDecimal getOriginalRatio() {
		// Returns a new zero when unset, so callers never receive null.
		return originalRatio == null ?new BigDecimal(0) : originalRatio;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;

	}

	public KRFile getImageFile() {
		return imageFile;
	}

	public void setImageFile(KRFile imageFile) {
		this.imageFile = imageFile;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			// put with a null value removes the key in org.json, so unset URLs, objectFit and
			// externalID are left out of the output.
			jsonObject.put("imageUrl", imageUrl);
			jsonObject.put("fallbackImageUrl", fallbackImageUrl);
			jsonObject.put("objectFit", objectFit);

			if (opacity != null)
				jsonObject.put("opacity",
						opacity.setScale(Constants.ROUND_PRECISION, RoundingMode.HALF_EVEN).toString());
			// Written at full precision through toString, with no rounding, unlike opacity.
			if (originalRatio != null)
				jsonObject.put("originalRatio", originalRatio.toString());
			jsonObject.put("externalID", externalID);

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
