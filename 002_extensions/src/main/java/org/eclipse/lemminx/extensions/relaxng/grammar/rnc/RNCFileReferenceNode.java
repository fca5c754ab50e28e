package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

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
	 * Returns the URI without its surrounding quotes, or the raw token text if
	 * the token is not quoted. Returns {@code null} when the URI span was never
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
		String raw = doc.getText(uriStart, uriEnd);
		// Only the first character is checked for a quote, and one character is then dropped from
		// each end. For example, "a.rnc" with its quotes (7 characters) gives a.rnc.
		if (raw.length() >= 2 && (raw.charAt(0) == '"' || raw.charAt(0) == '\'')) {
			return raw.substring(1, raw.length() - 1);
		}
		return raw;
	}

	public int getUriStart() {
		return uriStart;
	}

	public int getUriEnd() {
		return uriEnd;
	}
}
