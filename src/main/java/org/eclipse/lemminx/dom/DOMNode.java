/*
 * Base of every tree node: package-private offsets and parent that the parser and subclasses write
 * directly, plus a child list created on the first addChild.
 */
package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the XML DOM: the span of the document text from its start offset (included) to its
 * end offset (excluded), with its parent and its children.
 */
public class DOMNode {

	/**
	 * The end is exclusive, and the parser widens it token by token while a node is open.
	 */
	int start;
	int end;
	DOMNode parent;
	private List<DOMNode> children;

	DOMNode(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public DOMNode getParentNode() {
		return parent;
	}

	/**
	 * Returns the parent when it is an element, else null.
	 */
	public DOMElement getParentElement() {
		return parent instanceof DOMElement ? (DOMElement) parent : null;
	}

	public DOMDocument getOwnerDocument() {
		DOMNode node = this;
		// Climbs to the root; a node whose chain does not end at a DOMDocument yields null.
		while (node.parent != null) {
			node = node.parent;
		}
		return node instanceof DOMDocument ? (DOMDocument) node : null;
	}

	public List<DOMNode> getChildren() {
		return children != null ? children : Collections.emptyList();
	}

	public boolean isElement() {
		return false;
	}

	void addChild(DOMNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		// Setting the parent here ties the child into the tree. Attributes and declaration
		// parameters set their parent themselves and are never added as children.
		child.parent = this;
		children.add(child);
	}

	DOMNode getLastChild() {
		// Null when there are no children, which callers such as the parser check before comparing
		// ends.
		return children != null ? children.get(children.size() - 1) : null;
	}
}
