/*
 * Pairs a catalog entry element with the name of the attribute holding its identifier, which is
 * read from the element on each call.
 */
package org.eclipse.lemminx.extensions.catalog;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMElement;

/**
 * An entry of an XML catalog that maps an identifier used by documents to a resource:
 * {@code <public publicId>}, {@code <system systemId>} or {@code <uri name>}.
 */
public class CatalogEntry {

	private final DOMElement entryElement;

	/**
	 * publicId, systemId or name, chosen by CatalogUtils from the element's local name.
	 */
	private final String identifierAttrName;

	public CatalogEntry(DOMElement entryElement, String identifierAttrName) {
		this.entryElement = entryElement;
		this.identifierAttrName = identifierAttrName;
	}

	public DOMElement getEntryElement() {
		return entryElement;
	}

	/**
	 * Returns the attribute that holds the identifier, or null when the entry has none.
	 */
	public DOMAttr getIdentifierAttr() {
		// Looked up by name each time, so it reflects the element's current attributes.
		return entryElement.getAttributeNode(identifierAttrName);
	}
}
