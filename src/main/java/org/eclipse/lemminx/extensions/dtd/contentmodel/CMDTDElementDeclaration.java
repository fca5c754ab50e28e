/*
 * Wraps one element's declaration index in a Xerces DTDGrammar and reads everything from the
 * grammar on demand. Attributes come from walking the element's attribute chain, and child
 * elements come from walking its content spec tree. getElements and getRequiredElements share one
 * traversal that differs only in which branches it follows. Names are gathered in a LinkedHashSet
 * to keep their first order and drop repeats, then each is mapped back to a declaration index, and
 * names without an <!ELEMENT> are skipped.
 */
package org.eclipse.lemminx.extensions.dtd.contentmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLContentSpec;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.extensions.contentmodel.model.CMAttributeDeclaration;
import org.eclipse.lemminx.extensions.contentmodel.model.CMElementDeclaration;

/**
 * An {@code <!ELEMENT>} declaration of a DTD, with the attributes its {@code <!ATTLIST>}s
 * declare. A DTD gives no element types.
 */
public class CMDTDElementDeclaration implements CMElementDeclaration {

	private final DTDGrammar grammar;

	/**
	 * Index of this element's declaration in grammar; every lookup goes through it.
	 */
	private final int index;

	public CMDTDElementDeclaration(DTDGrammar grammar, int index) {
		this.grammar = grammar;
		this.index = index;
	}

	@Override
	public String getLocalName() {
		XMLElementDecl declaration = new XMLElementDecl();
		grammar.getElementDecl(index, declaration);
		String name = declaration.name.rawname;
		// Drops the prefix, so x:item gives item; a name without ':' stays whole because indexOf
		// returns -1.
		return name.substring(name.indexOf(':') + 1);
	}

	@Override
	public String getTypeName() {
		return null;
	}

	@Override
	public Collection<CMAttributeDeclaration> getAttributes() {
		List<CMAttributeDeclaration> attributes = new ArrayList<>();
		// The grammar links the attribute declarations of one element into a chain that ends at
		// -1. An element without an ATTLIST gives an empty list.
		for (int i = grammar.getFirstAttributeDeclIndex(index); i != -1; i = grammar.getNextAttributeDeclIndex(i)) {
			attributes.add(createAttribute(i));
		}
		return attributes;
	}

	/**
	 * Returns the declared elements that the content model names, in its order.
	 */
	@Override
	public Collection<CMElementDeclaration> getElements() {
		return getElements(false);
	}

	@Override
	public Collection<CMElementDeclaration> getRequiredElements() {
		return getElements(true);
	}

	private Collection<CMElementDeclaration> getElements(boolean onlyRequired) {
		Set<String> names = new LinkedHashSet<>();
		collectElementNames(grammar.getContentSpecIndex(index), onlyRequired, names);
		List<CMElementDeclaration> elements = new ArrayList<>();
		for (String name : names) {
			int childIndex = grammar.getElementDeclIndex(name);
			if (childIndex != -1) {
				elements.add(new CMDTDElementDeclaration(grammar, childIndex));
			}
		}
		return elements;
	}

	private void collectElementNames(int contentSpecIndex, boolean onlyRequired, Set<String> names) {
		XMLContentSpec spec = new XMLContentSpec();
		// A content spec that cannot be read ends this branch with nothing collected.
		if (!grammar.getContentSpec(contentSpecIndex, spec)) {
			return;
		}
		// The switch looks at the low four bits of the type only.
		switch (spec.type & 0x0f) {
		case XMLContentSpec.CONTENTSPECNODE_LEAF:
			if (spec.value != null) {
				// A leaf with no value adds nothing.
				names.add((String) spec.value);
			}
			break;
		case XMLContentSpec.CONTENTSPECNODE_ZERO_OR_ONE:
		case XMLContentSpec.CONTENTSPECNODE_ZERO_OR_MORE:
			// Children under ? and * are optional, so they are skipped when only required elements
			// are wanted.
			if (!onlyRequired) {
				collectElementNames(((int[]) spec.value)[0], onlyRequired, names);
			}
			break;
		case XMLContentSpec.CONTENTSPECNODE_ONE_OR_MORE:
			// A + child must appear at least once, so it is followed in both modes.
			collectElementNames(((int[]) spec.value)[0], onlyRequired, names);
			break;
		case XMLContentSpec.CONTENTSPECNODE_CHOICE:
		case XMLContentSpec.CONTENTSPECNODE_SEQ:
			// value and otherValue hold the indexes of the left and right children.
			int right = ((int[]) spec.otherValue)[0];
			collectElementNames(((int[]) spec.value)[0], onlyRequired, names);
			// a choice nests to the left: its first alternative is on the left
			if (!onlyRequired || (spec.type & 0x0f) == XMLContentSpec.CONTENTSPECNODE_SEQ) {
				collectElementNames(right, onlyRequired, names);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public CMAttributeDeclaration findCMAttribute(DOMAttr attr) {
		// The lookup uses the full attribute name, prefix included, because DTD declarations have
		// no namespaces.
		int attributeIndex = grammar.getAttributeDeclIndex(index, attr.getName());
		return attributeIndex != -1 ? createAttribute(attributeIndex) : null;
	}

	private CMAttributeDeclaration createAttribute(int attributeIndex) {
		XMLAttributeDecl declaration = new XMLAttributeDecl();
		// A new declaration is filled for each call, so every wrapper holds its own copy.
		grammar.getAttributeDecl(attributeIndex, declaration);
		return new CMDTDAttributeDeclaration(declaration);
	}
}
