/*
 * Describes a code lens request: the parsed document and a check of which lens kinds the client
 * can run.
 */
package org.eclipse.lemminx.services.extensions.codelens;

import org.eclipse.lemminx.dom.DOMDocument;

/**
 * A {@code textDocument/codeLens} request on an XML document.
 */
public interface ICodeLensRequest {

	/**
	 * The parsed document whose lenses are being computed.
	 */
	DOMDocument getDocument();

	/**
	 * Returns true when the client runs the commands of lenses of that kind (e.g. "references").
	 */
	boolean isSupportedByClient(String kind);
}
