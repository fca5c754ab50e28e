/*
 * Attribute node that stores only character offsets for its name and for the braces of its body,
 * each -1 until set. The name text is read from the owner document when it is asked for.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

/**
 * Attribute declaration in RELAX NG compact syntax:
 * <pre>
 * attribute convert { "yes" | "no" }
 * </pre>
 */
public class RNCAttribute extends RNCNode {

	private int nameStart = -1;
	private int nameEnd = -1;
	private int bodyOpenOffset = -1; // offset of `{`
	private int bodyCloseOffset = -1; // offset of `}`

	public RNCAttribute(int start, int end) {
		super(start, end);
	}

	@Override
	public RNCNodeType getNodeType() {
		return RNCNodeType.Attribute;
	}

	public void setName(int start, int end) {
		this.nameStart = start;
		this.nameEnd = end;
	}

	/**
	 * Returns null when setName was never called or the node has no owner document; otherwise
	 * slices the document text from nameStart to nameEnd.
	 */
	public String getName() {
		if (nameStart == -1)
			return null;
		RNCDocument doc = getOwnerDocument();
		return doc != null ? doc.getText(nameStart, nameEnd) : null;
	}

	public int getNameStart() {
		return nameStart;
	}

	public int getNameEnd() {
		return nameEnd;
	}

	public int getBodyOpenOffset() {
		return bodyOpenOffset;
	}

	public void setBodyOpenOffset(int offset) {
		this.bodyOpenOffset = offset;
	}

	public int getBodyCloseOffset() {
		return bodyCloseOffset;
	}

	public void setBodyCloseOffset(int offset) {
		this.bodyCloseOffset = offset;
	}
}
