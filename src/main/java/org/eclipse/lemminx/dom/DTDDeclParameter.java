/*
 * Span node whose parent is set directly without becoming a child; its text is cut from the owner
 * document.
 */
package org.eclipse.lemminx.dom;

/**
 * A span of parameters of a DTD declaration, e.g. the type of an attribute definition.
 */
public class DTDDeclParameter extends DOMNode {

	DTDDeclParameter(DOMNode parent, int start, int end) {
		super(start, end);
		this.parent = parent;
	}

	/**
	 * Returns the text of the span.
	 */
	public String getParameter() {
		// Requires the parent chain to reach a DOMDocument, whose text supplies the characters.
		return getOwnerDocument().getText().substring(start, end);
	}
}
