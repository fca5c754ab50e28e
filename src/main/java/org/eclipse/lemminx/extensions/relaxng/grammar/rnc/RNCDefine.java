package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.List;

/**
 * Definition in RELAX NG compact syntax:
 * <pre>
 * element foo { ... }
 * attribute bar { ... }
 * group1 = pattern
 * </pre>
 */
public class RNCDefine extends RNCNode {

	private int nameStart = -1;
	private int nameEnd = -1;
	/**
	 * Defaults to `=` until the parser records another operator.
	 */
	private RNCAssignType assignType = RNCAssignType.ASSIGN;

	public RNCDefine(int start, int end) {
		super(start, end);
	}

	@Override
	public RNCNodeType getNodeType() {
		return RNCNodeType.Define;
	}

	public void setName(int start, int end) {
		this.nameStart = start;
		this.nameEnd = end;
	}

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

	public RNCAssignType getAssignType() {
		return assignType;
	}

	public void setAssignType(RNCAssignType assignType) {
		this.assignType = assignType;
	}

	@Override
	public String getText() {
		RNCDocument doc = getOwnerDocument();
		if (doc == null) {
			return null;
		}
		// A define directly inside the document, a div or an include extends
		// up to the next declaration of the same scope.
		RNCNode parent = getParent();
		// Defines in these scopes have no closing delimiter of their own, so their end is computed
		// from the surrounding scope.
		if (parent != null && (parent instanceof RNCDocument || parent instanceof RNCDiv
				|| parent instanceof RNCInclude)) {
			List<RNCNode> siblings = parent.getChildren();
			int myIndex = siblings.indexOf(this);
			CharSequence source = doc.getSource();
			int textEnd;
			if (parent instanceof RNCDocument) {
				// At top level the text can run to the end of the source.
				textEnd = source.length();
			} else {
				textEnd = parent.getEnd();
				// Don't include the scope's closing brace.
				if (parent.isClosed() && textEnd > getStart() && source.charAt(textEnd - 1) == '}') {
					textEnd--;
				}
			}
			// Trim at the next sibling start/define within the same scope.
			for (int i = myIndex + 1; i < siblings.size(); i++) {
				RNCNode sibling = siblings.get(i);
				// Only declarations end the text; other sibling kinds are included in it.
				if (sibling instanceof RNCStart || sibling instanceof RNCDefine
						|| sibling instanceof RNCNamespaceDecl || sibling instanceof RNCDatatypesDecl
						|| sibling instanceof RNCInclude || sibling instanceof RNCDiv) {
					textEnd = sibling.getStart();
					break;
				}
			}
			// Trim trailing whitespace so the text ends at the scope's last content.
			while (textEnd > getStart() && Character.isWhitespace(source.charAt(textEnd - 1))) {
				textEnd--;
			}
			return doc.getText(getStart(), textEnd);
		}
		// Other parents use the node's own recorded span.
		return doc.getText(getStart(), getEnd());
	}
}
