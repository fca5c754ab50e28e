/*
 * Looks up element declarations in a Xerces DTD grammar by the DOM element's tag name and wraps a
 * found index in a CMDTDElementDeclaration.
 */
package org.eclipse.lemminx.extensions.dtd.contentmodel;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;

/**
 * The content model of a document's DTD (internal subset and external DTD), over the
 * {@link DTDGrammar} Xerces built from it.
 */
public class CMDTDDocument implements CMDocument {

	private final DTDGrammar grammar;

	public CMDTDDocument(DTDGrammar grammar) {
		this.grammar = grammar;
	}

	@Override
	public CMElementDeclaration findCMElement(DOMElement element) {
		// the grammar finds its names by identity with the interned symbols
		int index = grammar.getElementDeclIndex(element.getTagName().intern());
		// -1 means the DTD declares no element with that exact name, so the result is null. A new
		// wrapper is created on every call.
		return index != -1 ? new CMDTDElementDeclaration(grammar, index) : null;
	}
}
