/*
 * Answers the content model only for the data and value elements of the RELAX NG structure
 * namespace, so completion and quick fixes can offer datatype names for their type attribute.
 * findCMElement builds a fresh DatatypeElement per call, and that element reports a single
 * attribute, type. When asked for its enumeration values, the type attribute reads the datatypes
 * in scope from the edited DOM. Nothing is shared or cached: every lookup builds new declaration
 * objects from the element name alone.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypeLibrary;
import org.eclipse.lemminx.extensions.relaxng.utils.RelaxNGUtils;

/**
 * The content model of the elements of a RELAX NG grammar in XML syntax (.rng), as far as its
 * quick fixes need it: the {@code type} attribute of {@code data} and {@code value}, whose values
 * are the datatypes of the library in scope.
 */
public class CMRNGDocument implements CMDocument {

	@Override
	public CMElementDeclaration findCMElement(DOMElement element) {
		String name = element.getLocalName();
		// Elements outside the RELAX NG namespace, and any other RELAX NG element, get null, which
		// means they have no content model here; the namespace URI must match exactly.
		return RelaxNGUtils.RELAXNG_NS.equals(element.getNamespaceURI())
				&& ("data".equals(name) || "value".equals(name)) ? new DatatypeElement(name) : null;
	}

	/**
	 * A {@code data} or {@code value} element.
	 */
	private static class DatatypeElement implements CMElementDeclaration {

		/**
		 * Either "data" or "value"; it is passed on to each TypeAttribute so that it can tell
		 * whether type is required.
		 */
		private final String name;

		DatatypeElement(String name) {
			this.name = name;
		}

		@Override
		public String getLocalName() {
			return name;
		}

		@Override
		public String getTypeName() {
			return null;
		}

		@Override
		public Collection<CMAttributeDeclaration> getAttributes() {
			// Lists the type attribute alone, as a new object on each call.
			return List.of(new TypeAttribute(name));
		}

		@Override
		public Collection<CMElementDeclaration> getElements() {
			return Collections.emptyList();
		}

		@Override
		public Collection<CMElementDeclaration> getRequiredElements() {
			return Collections.emptyList();
		}

		@Override
		public CMAttributeDeclaration findCMAttribute(DOMAttr attr) {
			// Compares the attribute's full name, so a prefixed attribute such as x:type finds no
			// declaration.
			return "type".equals(attr.getName()) ? new TypeAttribute(name) : null;
		}
	}

	/**
	 * The {@code type} attribute of a {@code data} or {@code value} element.
	 */
	private static class TypeAttribute implements CMAttributeDeclaration {

		private final String elementName;

		TypeAttribute(String elementName) {
			this.elementName = elementName;
		}

		@Override
		public String getLocalName() {
			return "type";
		}

		@Override
		public String getNamespace() {
			return null;
		}

		@Override
		public String getTypeName() {
			return null;
		}

		@Override
		public String getDefaultValue() {
			return null;
		}

		/**
		 * Returns true for data; value defaults to the built-in token.
		 */
		@Override
		public boolean isRequired() {
			return "data".equals(elementName);
		}

		/**
		 * Returns the names of the datatypes of the library the element's datatypeLibrary gives, or
		 * its nearest ancestor's; without one, of the built-in library. A library unknown to
		 * {@link RNCDatatypeLibrary} gives none.
		 */
		@Override
		public Collection<String> getEnumerationValues(DOMElement element) {
			String uri = "";
			// Walks from the element up through its ancestors. The nearest datatypeLibrary wins
			// even when an outer element declares another, and its value is used as written.
			for (DOMElement e = element; e != null; e = e.getParentElement()) {
				if (e.hasAttribute("datatypeLibrary")) {
					uri = e.getAttribute("datatypeLibrary");
					break;
				}
			}
			// Whitespace around the URI is trimmed before the lookup, and a null value gives an
			// empty list.
			RNCDatatypeLibrary library = uri != null ? RNCDatatypeLibrary.get(uri.trim()) : null;
			// Returns a new list of the entry names in natural String order on every call.
			return library == null ? Collections.emptyList()
					: library.getEntries().stream().map(RNCDatatypeLibrary.Entry::getName).sorted()
							.collect(Collectors.toList());
		}
	}
}
