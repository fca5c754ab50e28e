/*
 * Base node for DTD declarations: DOMParser stretches its end with each parameter and, once the
 * declaration is finished, sets unrecognized. The element and attribute-list declarations extend
 * it.
 */
package org.eclipse.lemminx.dom;

/**
 * A declaration of a DTD, from its {@code <!KEYWORD} to its '>' (or, when it is not closed, to
 * its last parameter). A {@code <!NOTATION>} is a plain declaration node.
 */
public class DTDDeclNode extends DOMNode {

	/**
	 * The parameters that follow what the declaration recognizes, from the first of them to the
	 * last, e.g. "xxx" in {@code <!ELEMENT a xxx>}; null when there are none.
	 */
	public DTDDeclParameter unrecognized;

	DTDDeclNode(int start, int end) {
		super(start, end);
	}
}
