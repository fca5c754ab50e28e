/*
 * Resolves a DOM element to its XML Schema declaration and names simple types for the
 * declarations. findCMElement walks the element's ancestor chain from the root down. It matches
 * each element among the child declarations CMXSDElementDeclaration.findChild finds, and falls
 * back to the schema's global declarations. getTypeName is shared with the element and attribute
 * declarations so that both report types the same way. The wrapped XSModel is only read.
 */
package org.eclipse.lemminx.extensions.xsd.contentmodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMDocument;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;

/**
 * The content model of an XML Schema, over the {@link XSModel} Xerces built from it.
 */
public class CMXSDDocument implements CMDocument {

	/**
	 * The XML Schema namespace; getTypeName prefixes its built-in types with xs:.
	 */
	private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

	private final XSModel model;

	public CMXSDDocument(XSModel model) {
		this.model = model;
	}

	/**
	 * Walks from the root to the element: each element is looked up among the children of its
	 * parent's declaration, else among the global declarations.
	 */
	@Override
	public CMElementDeclaration findCMElement(DOMElement element) {
		List<DOMElement> path = new ArrayList<>();
		for (DOMElement e = element; e != null; e = e.getParentElement()) {
			// Inserting at the front puts the root first and the element itself last.
			path.add(0, e);
		}
		CMXSDElementDeclaration declaration = null;
		for (DOMElement e : path) {
			// The root has no parent declaration, so it is always looked up among the global
			// declarations.
			CMXSDElementDeclaration child = declaration != null ? declaration.findChild(e) : null;
			if (child == null) {
				// Also used when a parent's content model has no such child, so a global element
				// declared elsewhere still resolves. If neither matches, declaration becomes null
				// and the next element starts again from the globals. Example: for <a><b/></a>
				// with b local to a, a resolves globally and then b as a's child.
				XSElementDeclaration global = model.getElementDeclaration(e.getLocalName(), e.getNamespaceURI());
				child = global != null ? new CMXSDElementDeclaration(global) : null;
			}
			declaration = child;
		}
		return declaration;
	}

	/**
	 * Returns the name of a simple type, or of the simple content of a complex type: "xs:" and the
	 * name for a built-in type, the name of the nearest named base for an anonymous restriction,
	 * null for element content or an anonymous list or union.
	 */
	static String getTypeName(XSTypeDefinition type) {
		if (type instanceof XSComplexTypeDefinition) {
			XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) type;
			// A complex type with simple content is named after its simple type; element or mixed
			// content gives null.
			type = complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE
					? complexType.getSimpleType()
					: null;
		}
		// Example: an anonymous atomic restriction of xs:string with an enumeration climbs to
		// xs:string. An anonymous list or union stops the loop and gives null below.
		while (type instanceof XSSimpleTypeDefinition && type.getAnonymous()
				&& ((XSSimpleTypeDefinition) type).getVariety() == XSSimpleTypeDefinition.VARIETY_ATOMIC) {
			type = type.getBaseType();
		}
		if (type == null || type.getAnonymous()) {
			return null;
		}
		// Types of other namespaces are named without any prefix.
		return XS_NS.equals(type.getNamespace()) ? "xs:" + type.getName() : type.getName();
	}
}
