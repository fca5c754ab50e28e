package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;

/**
 * Base for AST nodes that point to another file via a URI string literal —
 * currently {@code include "URI"} and {@code external "URI"}. Carries the
 * shared quoted-URI span plus the unquoted URI accessor.
 */
public abstract class RNCFileReferenceNode extends RNCNode {

	/**
	 * -1 until setUri is called. getUri returns null before that.
	 */
	private int uriStart = -1;
	private int uriEnd = -1;

	protected RNCFileReferenceNode(int start, int end) {
		super(start, end);
	}

	public void setUri(int uriStart, int uriEnd) {
		this.uriStart = uriStart;
		this.uriEnd = uriEnd;
	}

	/**
	 * Returns the URI without its surrounding quotes (one or three on each side), or the raw token
	 * text if the token is not quoted. Returns {@code null} when the URI span was never
	 * set or the node has no owner document.
	 */
	public String getUri() {
		if (uriStart == -1) {
			return null;
		}
		RNCDocument doc = getOwnerDocument();
		if (doc == null) {
			return null;
		}
		return RNCPositionUtils.stripQuotes(doc.getText(uriStart, uriEnd));
	}

	public int getUriStart() {
		return uriStart;
	}

	public int getUriEnd() {
		return uriEnd;
	}
}
