package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;

/**
 * Data type library declaration in RELAX NG compact syntax:
 * <pre>
 * datatypes xsd = "http://www.w3.org/2001/XMLSchema-datatypes"
 * </pre>
 */
public class RNCDatatypesDecl extends RNCNode {

	/**
	 * -1 marks a part the parser has not set.
	 */
	private int prefixStart = -1;
	private int prefixEnd = -1;
	private int uriStart = -1;
	private int uriEnd = -1;

	public RNCDatatypesDecl(int start, int end) {
		super(start, end);
	}

	@Override
	public RNCNodeType getNodeType() {
		return RNCNodeType.Datatypes;
	}

	public void setPrefix(int start, int end) {
		this.prefixStart = start;
		this.prefixEnd = end;
	}

	public String getPrefix() {
		if (prefixStart == -1)
			return null;
		RNCDocument doc = getOwnerDocument();
		return doc != null ? doc.getText(prefixStart, prefixEnd) : null;
	}

	public int getPrefixStart() {
		return prefixStart;
	}

	public int getPrefixEnd() {
		return prefixEnd;
	}

	public void setUri(int start, int end) {
		this.uriStart = start;
		this.uriEnd = end;
	}

	/**
	 * Returns the URI string with quotes stripped.
	 */
	public String getUri() {
		if (uriStart == -1)
			return null;
		RNCDocument doc = getOwnerDocument();
		if (doc == null)
			return null;
		// The raw text includes the quotes, one or three on each side.
		return RNCPositionUtils.stripQuotes(doc.getText(uriStart, uriEnd));
	}

	public int getUriStart() {
		return uriStart;
	}

	public int getUriEnd() {
		return uriEnd;
	}
}
