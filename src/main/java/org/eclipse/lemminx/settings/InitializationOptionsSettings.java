/*
 * Extracts the settings object from the initialize request's initializationOptions using JSON
 * mapping.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lemminx.utils.JSONUtility;
import org.eclipse.lsp4j.InitializeParams;

import com.google.gson.JsonObject;

/**
 * The {@code settings} member of the {@code initializationOptions} that the client sends.
 */
public class InitializationOptionsSettings {

	/**
	 * The field name matches the JSON key "settings"; other keys in the options are ignored.
	 */
	private JsonObject settings;

	/**
	 * Returns the settings object of the initialize request, or null.
	 */
	public static Object getSettings(InitializeParams params) {
		// Returns null when the options or their settings member are missing.
		InitializationOptionsSettings options = JSONUtility.toModel(params.getInitializationOptions(),
				InitializationOptionsSettings.class);
		return options != null ? options.settings : null;
	}
}
