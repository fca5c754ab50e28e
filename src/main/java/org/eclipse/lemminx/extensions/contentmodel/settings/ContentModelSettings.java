/*
 * Holds the content model part of the client's settings, which is only the catalog list, filled by
 * JSONUtility.toModel from the client's settings object.
 */
package org.eclipse.lemminx.extensions.contentmodel.settings;

import org.eclipse.lemminx.utils.JSONUtility;

/**
 * The content model settings of the client's {@code xml} object: the XML catalogs
 * ({@code xml.catalogs}).
 */
public class ContentModelSettings {

	private String[] catalogs;

	/**
	 * Returns the catalog paths or URIs; never null.
	 */
	public String[] getCatalogs() {
		// An unset list gives a new empty array, so callers can loop over it without a null check.
		return catalogs != null ? catalogs : new String[0];
	}

	/**
	 * Reads the settings from the client's {@code xml} object; null when there is none.
	 */
	public static ContentModelSettings getContentModelXMLSettings(Object xmlSettings) {
		return JSONUtility.toModel(xmlSettings, ContentModelSettings.class);
	}
}
