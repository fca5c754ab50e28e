/*
 * Node for a processing instruction; the parser fills target and data from the name and content
 * tokens, and its end follows the last of its tokens read.
 */
package org.eclipse.lemminx.dom;

/**
 * A processing instruction, also the XML declaration, e.g.
 * {@code <?xml-model href="grammar.rng"?>}.
 */
public class DOMProcessingInstruction extends DOMNode {

	String target;
	/**
	 * Set once from the content token.
	 */
	String data;

	DOMProcessingInstruction(int start, int end) {
		super(start, end);
	}

	/**
	 * Returns the name after {@code <?}, e.g. "xml-model", or null when there is none.
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Returns the content from its first non-whitespace character to the {@code ?>}, e.g.
	 * {@code href="grammar.rng"}, or null when there is none.
	 */
	public String getData() {
		return data;
	}
}
