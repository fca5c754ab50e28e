/*
 * Nodes form a tree linked both ways: addChild sets the child's parent, and text lookups climb to
 * the root, which must be an RNCDocument. The end offset can move after creation, and the closed
 * flag decides whether the end offset itself counts as inside the node.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCRange;

/**
 * Base of every node of an RNC tree: a span [start, end) of the owner document's text, its parent
 * and its children in document order.
 */
public abstract class RNCNode implements RNCRange {

	private final int start;
	private int end;
	private boolean closed;
	private RNCNode parent;
	private final List<RNCNode> children = new ArrayList<>();

	protected RNCNode(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public abstract RNCNodeType getNodeType();

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public RNCNode getParent() {
		return parent;
	}

	/**
	 * The live list is returned, so callers see the children directly and can change them.
	 */
	public List<RNCNode> getChildren() {
		return children;
	}

	public void addChild(RNCNode child) {
		child.parent = this;
		children.add(child);
	}

	/**
	 * Returns the document at the root of the tree, or null when the node is not attached to one.
	 */
	@Override
	public RNCDocument getOwnerDocument() {
		RNCNode node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		// A detached node, or a tree whose root is some other node type, yields null.
		return node instanceof RNCDocument ? (RNCDocument) node : null;
	}

	/**
	 * Returns the owner document's text from the start to the end of this node, or null when the
	 * node has no owner document.
	 */
	public String getText() {
		RNCDocument document = getOwnerDocument();
		return document != null ? document.getText(start, end) : null;
	}

	/**
	 * Returns the innermost node containing the offset, this node when none of its children does.
	 * An unclosed node runs to the end of the text, so an offset at its end is still inside it.
	 */
	public RNCNode findNodeAt(int offset) {
		for (RNCNode child : children) {
			// Example: a child spanning [5, 10) holds offset 10 only while it is unclosed.
			// Children are tried in list order, so where an unclosed child ends at the start of
			// another, the earlier child wins.
			if (child.start <= offset && (offset < child.end || (offset == child.end && !child.closed))) {
				return child.findNodeAt(offset);
			}
		}
		return this;
	}
}
