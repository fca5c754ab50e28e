/*
 * Adapts a Xerces element declaration to the content model, answering its attributes and child
 * elements from its type. Children come from walking the complex type's particle tree: getElements
 * collects every element it reaches, and getRequiredElements only those that must occur. findChild
 * resolves a DOM child among them for CMXSDDocument. findCMAttribute matches an attribute against
 * the attribute uses, resolving its prefix through the element in the document. Each call builds
 * new wrapper objects, and nothing is cached.
 */
package org.eclipse.lemminx.extensions.xsd.contentmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;

/**
 * An element declaration of an XML Schema.
 */
public class CMXSDElementDeclaration implements CMElementDeclaration {

	private final XSElementDeclaration declaration;

	public CMXSDElementDeclaration(XSElementDeclaration declaration) {
		this.declaration = declaration;
	}

	@Override
	public String getLocalName() {
		return declaration.getName();
	}

	@Override
	public String getTypeName() {
		return CMXSDDocument.getTypeName(declaration.getTypeDefinition());
	}

	@Override
	public Collection<CMAttributeDeclaration> getAttributes() {
		// A simple type has no attribute uses, so it gives an empty list.
		List<CMAttributeDeclaration> attributes = new ArrayList<>();
		if (declaration.getTypeDefinition() instanceof XSComplexTypeDefinition) {
			XSObjectList uses = ((XSComplexTypeDefinition) declaration.getTypeDefinition()).getAttributeUses();
			for (int i = 0; i < uses.getLength(); i++) {
				attributes.add(new CMXSDAttributeDeclaration((XSAttributeUse) uses.item(i)));
			}
		}
		return attributes;
	}

	@Override
	public Collection<CMElementDeclaration> getElements() {
		return getElements(false);
	}

	@Override
	public Collection<CMElementDeclaration> getRequiredElements() {
		return getElements(true);
	}

	private Collection<CMElementDeclaration> getElements(boolean onlyRequired) {
		// Insertion order keeps the order of the content model, and the set drops a declaration
		// reached through several particles.
		Set<XSElementDeclaration> declarations = new LinkedHashSet<>();
		if (declaration.getTypeDefinition() instanceof XSComplexTypeDefinition) {
			XSParticle particle = ((XSComplexTypeDefinition) declaration.getTypeDefinition()).getParticle();
			if (particle != null) {
				collectElements(particle, onlyRequired, declarations);
			}
		}
		List<CMElementDeclaration> elements = new ArrayList<>();
		declarations.forEach(d -> elements.add(new CMXSDElementDeclaration(d)));
		return elements;
	}

	private static void collectElements(XSParticle particle, boolean onlyRequired,
			Set<XSElementDeclaration> declarations) {
		// In required mode a particle with minOccurs 0 prunes its whole subtree, including
		// required elements inside an optional group.
		if (onlyRequired && particle.getMinOccurs() == 0) {
			return;
		}
		XSTerm term = particle.getTerm();
		// Wildcards are neither element declarations nor model groups, so they add nothing.
		if (term instanceof XSElementDeclaration) {
			declarations.add((XSElementDeclaration) term);
		} else if (term instanceof XSModelGroup) {
			XSObjectList particles = ((XSModelGroup) term).getParticles();
			// of a required choice, only the first alternative
			int count = onlyRequired && ((XSModelGroup) term).getCompositor() == XSModelGroup.COMPOSITOR_CHOICE
					? Math.min(1, particles.getLength())
					: particles.getLength();
			for (int i = 0; i < count; i++) {
				collectElements((XSParticle) particles.item(i), onlyRequired, declarations);
			}
		}
	}

	/**
	 * Returns the declaration of a child element in the content model, or null.
	 */
	CMXSDElementDeclaration findChild(DOMElement element) {
		// Searches all children, required or not, and rebuilds the list on every call.
		for (CMElementDeclaration child : getElements()) {
			XSElementDeclaration childDeclaration = ((CMXSDElementDeclaration) child).declaration;
			// Objects.equals lets a child without a namespace match an element without one.
			if (childDeclaration.getName().equals(element.getLocalName())
					&& Objects.equals(childDeclaration.getNamespace(), element.getNamespaceURI())) {
				return (CMXSDElementDeclaration) child;
			}
		}
		return null;
	}

	/**
	 * Matches the local name, and the namespace through the prefix bound to it where the element
	 * stands; an unprefixed attribute has no namespace.
	 */
	@Override
	public CMAttributeDeclaration findCMAttribute(DOMAttr attr) {
		String name = attr.getName();
		int colon = name.indexOf(':');
		// Example: for p:lang the prefix is p and the local name is lang. For lang, colon is -1,
		// so substring(colon + 1) gives the whole name.
		String prefix = colon == -1 ? null : name.substring(0, colon);
		for (CMAttributeDeclaration attribute : getAttributes()) {
			String namespace = attribute.getNamespace();
			// A declaration without a namespace matches only an unprefixed attribute. One with a
			// namespace needs the attribute's prefix to equal the prefix the owner element
			// resolves for that namespace.
			if (attribute.getLocalName().equals(name.substring(colon + 1)) && (namespace == null ? prefix == null
					: prefix != null && prefix.equals(attr.getOwnerElement().getPrefix(namespace)))) {
				return attribute;
			}
		}
		return null;
	}
}
