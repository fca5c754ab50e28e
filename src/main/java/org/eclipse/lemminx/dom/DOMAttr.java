/*
 * Records one attribute as the parser reads it. The constructor makes the name node; setValue,
 * called when the value token arrives, adds the value node, stretches the attribute's end over it
 * and stores the unquoted text. Both sub-nodes have this attribute as parent without being its
 * children.
 */
package org.eclipse.lemminx.dom;

/**
 * An attribute of a start tag. Its span runs from its name to the end of its value; its parent
 * is the element that owns it, though it is not one of the element's children.
 */
public class DOMAttr extends DOMNode {

	private final String name;
	private final DOMNode nodeAttrName;
	private DOMNode nodeAttrValue;
	private String value;

	DOMAttr(String name, int start, int end, DOMElement ownerElement) {
		super(start, end);
		this.name = name;
		this.parent = ownerElement;
		// The name node starts with the attribute's own span; the parser later stretches the
		// attribute's end over '=' and the value, while this node stays on the name.
		this.nodeAttrName = new DOMNode(start, end);
		nodeAttrName.parent = this;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the value without its quotes, or null when the attribute has no value.
	 */
	public String getValue() {
		return value;
	}

	public DOMElement getOwnerElement() {
		return (DOMElement) parent;
	}

	public DOMNode getNodeAttrName() {
		return nodeAttrName;
	}

	/**
	 * Returns the node spanning the value with its quotes, or null when there is no value.
	 */
	public DOMNode getNodeAttrValue() {
		return nodeAttrValue;
	}

	/**
	 * Sets the value from its text, which a closing quote ends only when it matches the opening
	 * one.
	 */
	void setValue(String quoted, int valueStart, int valueEnd) {
		nodeAttrValue = new DOMNode(valueStart, valueEnd);
		nodeAttrValue.parent = this;
		// The attribute's span now reaches the end of the value, quotes included.
		end = valueEnd;
		char first = quoted.charAt(0);
		// Examples: a, "a" and 'a all give a; "a' gives a' because a closing quote counts only
		// when it matches; a lone quote gives an empty string.
		if (first != '"' && first != '\'') {
			value = quoted;
		} else if (quoted.length() > 1 && quoted.charAt(quoted.length() - 1) == first) {
			value = quoted.substring(1, quoted.length() - 1);
		} else {
			value = quoted.substring(1);
		}
	}
}
