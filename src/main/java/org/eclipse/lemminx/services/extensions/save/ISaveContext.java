/*
 * Tells a save listener what changed: a saved document, given by its URI, or new settings, given
 * as the client's xml object. It also offers access to open documents and a way to ask for a code
 * lens refresh.
 */
package org.eclipse.lemminx.services.extensions.save;

import org.eclipse.lemminx.dom.DOMDocument;

/**
 * What was saved: an XML document (DOCUMENT) or the settings (SETTINGS).
 */
public interface ISaveContext {

	/**
	 * Tells which getter has a value: getUri is filled for DOCUMENT and getSettings for SETTINGS.
	 */
	enum SaveContextType {
		DOCUMENT, SETTINGS
	}

	SaveContextType getType();

	/**
	 * Returns the URI of the saved document (DOCUMENT), else null.
	 */
	String getUri();

	/**
	 * Returns the client's {@code xml} settings object (SETTINGS), else null.
	 */
	Object getSettings();

	/**
	 * Returns the open XML document of the URI, or null.
	 */
	DOMDocument getDocument(String uri);

	/**
	 * Asks the client to request the code lenses of its open documents again.
	 */
	void requestCodeLensRefresh();
}
