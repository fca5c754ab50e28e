/*
 * Read-only description of a declared attribute: its name, namespace, type, default, whether it is
 * required and its allowed values; getName builds the qualified name from the local name.
 */
package org.eclipse.lemminx.extensions.contentmodel.model;

import java.util.Collection;

import org.eclipse.lemminx.dom.DOMElement;

/**
 * The declaration of an attribute in a content model.
 */
public interface CMAttributeDeclaration {

	String getLocalName();

	/**
	 * Returns the name with the prefix, or the local name when the prefix is null or empty.
	 */
	default String getName(String prefix) {
		// For prefix xs and local name lang this gives 'xs:lang'; a null or empty prefix gives
		// 'lang'.
		return prefix == null || prefix.isEmpty() ? getLocalName() : prefix + ":" + getLocalName();
	}

	/**
	 * Returns the namespace of the attribute, or null.
	 */
	String getNamespace();

	/**
	 * Returns the name of the attribute's type, e.g. "xs:boolean" or "ID", or null when the grammar
	 * gives none.
	 */
	String getTypeName();

	/**
	 * Returns the default (or fixed) value, or null.
	 */
	String getDefaultValue();

	/**
	 * Returns true when the element must have the attribute.
	 */
	boolean isRequired();

	/**
	 * Returns the values the attribute may take on the element, or an empty collection when they
	 * are not enumerated.
	 */
	Collection<String> getEnumerationValues(DOMElement element);
}
