package com.gallerex.messenger.utils.JSON.messages.helperClasses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the link-extract service tells about a web page: domain, title, description, favicon, type
 * and the first image, which becomes the preview's background. Missing fields stay null.
 */
public class PreviewDescription {

	private String backgroundImageUrl;
	private String domainName;
	private String title;
	private String description;
	private String faviconUrl;
	private String type;

	/**
	 * Parses the service's JSON reply ("provider_display", "title", "description", "favicon_url",
	 * "type" and "images"[0]."url"). A reply that is not a JSON object gives an empty description.
	 */
	public static PreviewDescription fromJSON(String json) {
		PreviewDescription result = new PreviewDescription();
		if (json == null) {
			return result;
		}
		try {
			JSONObject object = new JSONObject(json);
			result.domainName = optText(object, "provider_display");
			if (result.domainName == null) {
				result.domainName = optText(object, "provider_name");
			}
			result.title = optText(object, "title");
			result.description = optText(object, "description");
			result.faviconUrl = optText(object, "favicon_url");
			result.type = optText(object, "type");
			JSONArray images = object.optJSONArray("images");
			if (images != null && images.length() > 0) {
				JSONObject image = images.optJSONObject(0);
				if (image != null) {
					result.backgroundImageUrl = optText(image, "url");
				}
			}
		} catch (JSONException e) {
			// not a JSON object: nothing is known about the page
		}
		return result;
	}

	private static String optText(JSONObject object, String key) {
		if (object.isNull(key)) {
			return null;
		}
		String value = object.optString(key, null);
		return value != null && value.length() > 0 ? value : null;
	}

	public boolean hasBackgroundImageUrl() {
		return backgroundImageUrl != null;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public boolean hasDomainName() {
		return domainName != null;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean hasTitle() {
		return title != null;
	}

	public String getTitle() {
		return title;
	}

	public boolean hasDescription() {
		return description != null;
	}

	public String getDescription() {
		return description;
	}

	public boolean hasFaviconUrl() {
		return faviconUrl != null;
	}

	public String getFaviconUrl() {
		return faviconUrl;
	}

	public boolean hasType() {
		return type != null;
	}

	public String getType() {
		return type;
	}
}
