/*
 * Stateless checks that classify a document by its URI extension or by its root element.
 */
package org.eclipse.lemminx.utils;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;

/**
 * Helpers that tell documents apart by their URI or content.
 */
public class DOMUtils {

	private static final String RNC_EXTENSION = ".rnc";

	private static final String CATALOG_NAMESPACE = "urn:oasis:names:tc:entity:xmlns:xml:catalog";

	private DOMUtils() {
	}

	/**
	 * Returns true when the URI names a RELAX NG compact syntax file (.rnc, in any case).
	 */
	public static boolean isRelaxNGUriCompactSyntax(String uri) {
		// The comparison ignores case, so schema.RNC matches; a null URI never does.
		return uri != null && uri.toLowerCase().endsWith(RNC_EXTENSION);
	}

	/**
	 * Returns true when the root element is an OASIS XML catalog: {@code catalog} in the catalog
	 * namespace.
	 */
	public static boolean isCatalog(DOMDocument document) {
		// A null document, or one with no root element, is not a catalog.
		DOMElement root = document != null ? document.getDocumentElement() : null;
		// The local name and namespace are compared, not the tag text, so a prefixed root such as
		// cat:catalog bound to the catalog namespace also matches.
		return root != null && "catalog".equals(root.getLocalName())
				&& CATALOG_NAMESPACE.equals(root.getNamespaceURI());
	}
}
