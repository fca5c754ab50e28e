/*
 * One grammar's lookups: element declarations by DOM element, and attribute declarations through
 * the declaration of the attribute's owner element.
 */
package org.eclipse.lemminx.extensions.contentmodel.model;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMElement;

/**
 * The content model of one grammar (a DTD, an XML Schema...) bound to an XML document.
 */
public interface CMDocument {

	/**
	 * Returns the declaration of the element in this grammar, or null.
	 */
	CMElementDeclaration findCMElement(DOMElement element);

	/**
	 * Returns the declaration of the attribute in the declaration of its element, or null.
	 */
	default CMAttributeDeclaration findCMAttribute(DOMAttr attr) {
		// An owner element with no declaration gives null without asking further.
		CMElementDeclaration element = findCMElement(attr.getOwnerElement());
		return element != null ? element.findCMAttribute(attr) : null;
	}
}
