/*
 * Describes one element declared in a content model: its local name, the name of its simple type,
 * its declared attributes and the child elements it allows or requires, with the children kept in
 * content-model order, and it looks up the declaration of a given DOM attribute.
 */
package org.eclipse.lemminx.extensions.contentmodel.model;

import java.util.Collection;

import org.eclipse.lemminx.dom.DOMAttr;

/**
 * The declaration of an element in a content model.
 */
public interface CMElementDeclaration {

	String getLocalName();

	/**
	 * Returns the name of the element's simple type, e.g. "xs:int", or null when the grammar gives
	 * none.
	 */
	String getTypeName();

	/**
	 * Returns the declared attributes.
	 */
	Collection<CMAttributeDeclaration> getAttributes();

	/**
	 * Returns the elements that may be children, in the order of the content model.
	 */
	Collection<CMElementDeclaration> getElements();

	/**
	 * Returns the elements that the content model requires as children, in its order; of a
	 * required choice, those of its first alternative.
	 */
	Collection<CMElementDeclaration> getRequiredElements();

	/**
	 * Returns the declaration of the attribute among {@link #getAttributes()}, or null.
	 */
	CMAttributeDeclaration findCMAttribute(DOMAttr attr);
}
