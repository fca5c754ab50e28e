package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * AST node for a RelaxNG Compact external schema declaration:
 * {@code external "URI"}. Referenced URI lives at {@code [uriStart, uriEnd)}
 * (typically inside a string literal token).
 */
public class RNCExternal extends RNCFileReferenceNode {

	/**
	 * These offsets cover the whole declaration. The URI span is set separately through setUri.
	 */
	public RNCExternal(int start, int end) {
		super(start, end);
	}

	@Override
	public RNCNodeType getNodeType() {
		return RNCNodeType.External;
	}
}
