package org.eclipse.lemminx.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Converts the JSON objects that lsp4j hands over (Gson elements) into model classes.
 */
public class JSONUtility {

	private static final Gson GSON = new Gson();

	private JSONUtility() {
	}

	public static <T> T toModel(Object object, Class<T> clazz) {
		if (object == null) {
			return null;
		}
		if (clazz.isInstance(object)) {
			return clazz.cast(object);
		}
		JsonElement json = object instanceof JsonElement ? (JsonElement) object : GSON.toJsonTree(object);
		return GSON.fromJson(json, clazz);
	}
}
