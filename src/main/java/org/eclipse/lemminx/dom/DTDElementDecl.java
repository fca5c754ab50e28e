/*
 * Element declaration node with no fields of its own; DOMParser reads its name and content and
 * records only what follows them as unrecognized.
 */
package org.eclipse.lemminx.dom;

/**
 * An {@code <!ELEMENT name content>} declaration. A content other than EMPTY, ANY, a
 * parenthesized group or a parameter entity reference is {@link #unrecognized}.
 */
public class DTDElementDecl extends DTDDeclNode {

	DTDElementDecl(int start, int end) {
		super(start, end);
	}
}
