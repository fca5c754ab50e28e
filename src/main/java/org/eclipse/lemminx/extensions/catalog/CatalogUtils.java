/*
 * Finds catalog entries and their identifiers: getCatalogEntries walks the root element's
 * children, recursing into group elements, and pairs each public, system or uri element with its
 * identifier attribute name from a fixed map. getCatalogIdentifier then reads that attribute,
 * treating an absent and an empty value alike.
 */
package org.eclipse.lemminx.extensions.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.utils.DOMUtils;

/**
 * Reads the entries of an XML catalog document.
 */
public class CatalogUtils {

	/** Entry element local name to the attribute that holds the identifier documents use. */
	private static final Map<String, String> IDENTIFIER_ATTRIBUTES = Map.of("public", "publicId", "system",
			"systemId", "uri", "name");

	private CatalogUtils() {
	}

	/**
	 * Returns the public, system and uri entries of the catalog, also those inside {@code group}
	 * elements, in document order; none when the document is not a catalog.
	 */
	public static List<CatalogEntry> getCatalogEntries(DOMDocument document) {
		List<CatalogEntry> entries = new ArrayList<>();
		// A document that is not a catalog yields an empty, mutable list.
		if (DOMUtils.isCatalog(document)) {
			collectEntries(document.getDocumentElement(), entries);
		}
		return entries;
	}

	private static void collectEntries(DOMElement parent, List<CatalogEntry> entries) {
		for (DOMNode child : parent.getChildren()) {
			if (!child.isElement()) {
				continue;
			}
			DOMElement element = (DOMElement) child;
			// Matching is by local name, so prefixed entries count too; elements neither in the
			// map nor group are skipped with their children.
			String attrName = IDENTIFIER_ATTRIBUTES.get(element.getLocalName());
			if (attrName != null) {
				entries.add(new CatalogEntry(element, attrName));
			} else if ("group".equals(element.getLocalName())) {
				collectEntries(element, entries);
			}
		}
	}

	/**
	 * Returns the identifier of the entry as documents use it (the public id, the system id or the
	 * uri name), or null when the entry has none.
	 */
	public static String getCatalogIdentifier(CatalogEntry entry) {
		DOMAttr attr = entry.getIdentifierAttr();
		String value = attr != null ? attr.getValue() : null;
		// An empty value counts as no identifier, so callers need only a null check.
		return value == null || value.isEmpty() ? null : value;
	}
}
