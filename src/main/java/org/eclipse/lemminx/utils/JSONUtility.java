/*
 * Converts loosely typed JSON values into model classes with one shared Gson instance that
 * understands lsp4j's Either values.
 */
package org.eclipse.lemminx.utils;

import org.eclipse.lsp4j.jsonrpc.json.adapters.EitherTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 * Converts the JSON objects that lsp4j hands over (Gson elements) into model classes, lsp4j's
 * {@code Either} values included (as in {@code FormattingOptions}).
 */
public class JSONUtility {

	private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new EitherTypeAdapter.Factory())
			.create();

	private JSONUtility() {
	}

	public static <T> T toModel(Object object, Class<T> clazz) {
		if (object == null) {
			return null;
		}
		// An object that already has the target type is returned as is, without conversion.
		if (clazz.isInstance(object)) {
			return clazz.cast(object);
		}
		// Other objects, such as maps, are first turned into a JSON tree, so both kinds of input
		// go through the same mapping.
		JsonElement json = object instanceof JsonElement ? (JsonElement) object : GSON.toJsonTree(object);
		return GSON.fromJson(json, clazz);
	}
}
