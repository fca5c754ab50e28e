/*
 * Builds the structure the generators share in one depth-first walk from the root. Each element
 * visited adds an instance to the declaration for its tag name and records its prefix, and
 * attributes resolve their prefixes back through addPrefix. After the walk every declaration is
 * completed. Because the walk follows document order and the map keeps insertion order, the root's
 * declaration comes first.
 */
package org.eclipse.lemminx.extensions.generators;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * The structure of an XML document, inferred from its elements, that every grammar generator
 * writes: one declaration per element name in the order the names first appear (the root
 * first), the namespace of the root element, and the namespaces of the prefixed names.
 */
public class Grammar {

	/**
	 * The xml prefix is bound to this namespace without any declaration in the document.
	 */
	static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

	private final Map<String, ElementDeclaration> elements = new LinkedHashMap<>();

	private final Map<String, String> prefixes = new LinkedHashMap<>();

	private String targetNamespace;

	/**
	 * Returns the structure of the document's elements.
	 */
	public static Grammar infer(DOMDocument document, CancelChecker cancelChecker) {
		Grammar grammar = new Grammar();
		DOMElement root = document.getDocumentElement();
		// Without a root element the grammar has no declarations, no target namespace and a null
		// root.
		if (root != null) {
			grammar.targetNamespace = root.getNamespaceURI();
			grammar.visit(root, cancelChecker);
		}
		// complete must run only after every instance is added, because the required flags compare
		// counts against the final instance total.
		grammar.elements.values().forEach(ElementDeclaration::complete);
		return grammar;
	}

	private void visit(DOMElement element, CancelChecker cancelChecker) {
		cancelChecker.checkCanceled();
		if (element.getPrefix() != null && element.getNamespaceURI() != null) {
			// The first namespace seen for a prefix is kept; a later binding of the same prefix to
			// another namespace is ignored.
			prefixes.putIfAbsent(element.getPrefix(), element.getNamespaceURI());
		}
		elements.computeIfAbsent(element.getTagName(), name -> new ElementDeclaration(element)).addInstance(element,
				this);
		for (DOMNode child : element.getChildren()) {
			if (child.isElement()) {
				visit((DOMElement) child, cancelChecker);
			}
		}
	}

	/**
	 * Returns the namespace of the prefix where the element stands and keeps it among the
	 * prefixes; null when no declaration binds it.
	 */
	String addPrefix(String prefix, DOMElement element) {
		String namespaceURI = "xml".equals(prefix) ? XML_NAMESPACE : null;
		// The nearest element that declares xmlns:prefix wins; the search starts at the element
		// carrying the attribute and walks up through its ancestors.
		for (DOMElement e = element; e != null && namespaceURI == null; e = e.getParentElement()) {
			namespaceURI = e.getAttribute("xmlns:" + prefix);
		}
		if (namespaceURI != null) {
			prefixes.putIfAbsent(prefix, namespaceURI);
		}
		return namespaceURI;
	}

	/**
	 * Returns the element declarations; the first is the root's.
	 */
	public Collection<ElementDeclaration> getElements() {
		return elements.values();
	}

	public ElementDeclaration getRoot() {
		return elements.isEmpty() ? null : elements.values().iterator().next();
	}

	/**
	 * Returns the namespace of the root element, or null.
	 */
	public String getTargetNamespace() {
		return targetNamespace;
	}

	/**
	 * Returns the namespace of each prefix that an element or attribute name uses.
	 */
	public Map<String, String> getPrefixes() {
		return prefixes;
	}
}
