/*
 * Describes an inlay hint request: the document, the range asked for and the user's inlay hint
 * settings.
 */
package org.eclipse.lemminx.services.extensions.inlayhint;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.Range;

/**
 * An inlay hint request on an XML document.
 */
public interface IInlayHintRequest {

	DOMDocument getDocument();

	/**
	 * The range whose hints are asked for.
	 */
	Range getRange();

	/**
	 * The user's inlay hint settings, so participants can honour what the user has turned off.
	 */
	XMLInlayHintSettings getInlayHintSettings();
}
