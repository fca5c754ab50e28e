/*
 * Maps the client's settings JSON so that the xml member can be taken out of it.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lemminx.utils.JSONUtility;

import com.google.gson.JsonObject;

/**
 * The whole settings object sent by the client, {@code {"xml": {...}, "rnc": {...}}}.
 */
public class AllXMLSettings {

	/**
	 * The field name matches the JSON key "xml"; other keys are ignored by the mapping.
	 */
	private JsonObject xml;

	/**
	 * Returns the {@code xml} member of the client's settings, or null.
	 */
	public static Object getAllXMLSettings(Object settings) {
		// Returns null when the settings are null or when no xml member was sent.
		AllXMLSettings all = JSONUtility.toModel(settings, AllXMLSettings.class);
		return all != null ? all.xml : null;
	}
}
