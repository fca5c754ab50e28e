/*
 * ATTLIST node whose first definition lives in its own fields and later ones in an internal list
 * that DOMParser fills. That list is kept apart from getChildren, and DOMDocument.findNodeAt
 * consults it to reach a later definition. Each internal child has this declaration as parent and
 * spans only its own definition.
 */
package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@code <!ATTLIST element name type default ...>} declaration. It holds its first attribute
 * definition; each later definition is an internal child spanning from its name to its default.
 */
public class DTDAttlistDecl extends DTDDeclNode {

	/**
	 * The type, e.g. "CDATA", "(a|b)" with its parentheses, or "NOTATION (a|b)"; null when
	 * missing.
	 */
	public DTDDeclParameter attributeType;

	/**
	 * The default: "#REQUIRED", "#IMPLIED", a quoted value, or "#FIXED" with its quoted value;
	 * null when missing.
	 */
	public DTDDeclParameter attributeValue;

	/**
	 * Created on the first addInternalChild; until then an empty list is returned.
	 */
	private List<DTDAttlistDecl> internalChildren;

	DTDAttlistDecl(int start, int end) {
		super(start, end);
	}

	/**
	 * Returns the second and later attribute definitions of this declaration.
	 */
	public List<DTDAttlistDecl> getInternalChildren() {
		return internalChildren != null ? internalChildren : Collections.emptyList();
	}

	void addInternalChild(DTDAttlistDecl child) {
		if (internalChildren == null) {
			internalChildren = new ArrayList<>();
		}
		// The parent is set without adding the child to the ordinary child list.
		child.parent = this;
		internalChildren.add(child);
	}
}
