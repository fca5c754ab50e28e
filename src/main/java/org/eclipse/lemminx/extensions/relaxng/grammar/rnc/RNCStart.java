/*
 * Represents a start declaration whose assignment kind defaults to ASSIGN until the parser sets
 * it. Its text is computed rather than taken from the stored range when the node sits directly in
 * a document or div. The text then runs up to the next sibling declaration, or to the end of the
 * enclosing scope, and trailing whitespace is trimmed.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.List;

/**
 * RELAX NG Compact Syntax start node.
 */
public class RNCStart extends RNCNode {

    private RNCAssignType assignType;

    public RNCStart(int start, int end) {
        super(start, end);
        this.assignType = RNCAssignType.ASSIGN;
    }

    @Override
    public RNCNodeType getNodeType() {
        return RNCNodeType.Start;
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
		RNCNode parent = getParent();
		// Only direct children of a document or a div use the computed extent; a start with any
		// other parent returns its stored start-to-end range.
		if (parent != null && (parent instanceof RNCDocument || parent instanceof RNCDiv)) {
			List<RNCNode> siblings = parent.getChildren();
			int myIndex = siblings.indexOf(this);
			CharSequence source = doc.getSource();
			// With no later declaration, the text runs to the closing brace of the enclosing div
			// (excluded), or to the end of the whole source at top level.
			int textEnd = parent instanceof RNCDiv ? parent.getEnd() : source.length();
			// The brace is dropped only when the div is closed and its last character really is
			// '}', and only if that character lies after this node's start.
			if (parent instanceof RNCDiv && parent.isClosed() && textEnd > getStart()
					&& source.charAt(textEnd - 1) == '}') {
				textEnd--;
			}
			// The first later sibling that is a start, define, namespace, datatypes, include or
			// div ends the text; siblings of other kinds are skipped over.
			for (int i = myIndex + 1; i < siblings.size(); i++) {
				RNCNode sibling = siblings.get(i);
				if (sibling instanceof RNCStart
						|| sibling instanceof RNCDefine
						|| sibling instanceof RNCNamespaceDecl
						|| sibling instanceof RNCDatatypesDecl
						|| sibling instanceof RNCInclude
						|| sibling instanceof RNCDiv) {
					textEnd = sibling.getStart();
					break;
				}
			}
			// Trims trailing whitespace but never moves past the start. Example: "start = a\n\nfoo
			// = b" with the define at offset 11 moves textEnd from 11 to 9, which gives "start =
			// a".
			while (textEnd > getStart() && Character.isWhitespace(source.charAt(textEnd - 1))) {
				--textEnd;
			}
            return doc.getText(getStart(), textEnd);
		}
		return doc.getText(getStart(), getEnd());
	}

}
