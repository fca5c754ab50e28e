/*
 * A text node; the parser merges touching content tokens into one such node.
 */
package org.eclipse.lemminx.dom;

/**
 * A run of text between markup.
 */
public class DOMText extends DOMNode {

	DOMText(int start, int end) {
		super(start, end);
	}
}
