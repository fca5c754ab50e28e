/*
 * Element node filled by DOMParser, which writes the package-private tag name and offsets directly
 * as tokens arrive. Namespace queries climb through getParentElement and read xmlns attributes
 * with getAttribute. The offset accessors tell callers where the start and end tags sit, for
 * example where a new attribute goes.
 */
package org.eclipse.lemminx.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An element. It may lack a start tag (an end tag without a start tag), a closed start tag or
 * an end tag; the offsets of the missing parts are -1.
 */
public class DOMElement extends DOMNode {

	/**
	 * Set from the start tag name or, for an element made from an end tag alone, from that end
	 * tag's name.
	 */
	String tagName;
	int startTagOpenOffset = -1;
	/** Offset of the '>' that closes the start tag, also of "/>". */
	int startTagCloseOffset = -1;
	/**
	 * Offset of "</", set when an end tag closes this element or creates it.
	 */
	int endTagOpenOffset = -1;
	boolean selfClosed;
	private List<DOMAttr> attributes;

	DOMElement(int start, int end) {
		super(start, end);
	}

	@Override
	public boolean isElement() {
		return true;
	}

	public String getTagName() {
		return tagName;
	}

	public String getLocalName() {
		// Splits at the first colon: "x:a" gives "a", and "a" stays "a".
		int colon = tagName.indexOf(':');
		return colon == -1 ? tagName : tagName.substring(colon + 1);
	}

	/**
	 * Returns the prefix of the tag name, or null when it has none.
	 */
	public String getPrefix() {
		int colon = tagName.indexOf(':');
		return colon == -1 ? null : tagName.substring(0, colon);
	}

	/**
	 * Returns the namespace of the element's prefix (or the default namespace), declared by an
	 * {@code xmlns} attribute of the element or of its nearest ancestor declaring it; null when
	 * none or empty.
	 */
	public String getNamespaceURI() {
		String prefix = getPrefix();
		// With no prefix the default namespace is looked up. For <a xmlns:p="u"><p:b/></a>, p:b
		// has no xmlns:p, so the search reaches a and yields "u".
		return lookupNamespace(prefix == null ? "xmlns" : "xmlns:" + prefix);
	}

	/**
	 * Returns a prefix bound to the namespace where this element stands, or null when no
	 * {@code xmlns:prefix} declaration in scope binds one.
	 */
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			return null;
		}
		// Declarations are tried from this element outward, so the nearest ancestor's prefix is
		// found first.
		for (DOMElement element = this; element != null; element = element.getParentElement()) {
			for (DOMAttr attr : element.getAttributeNodes()) {
				String name = attr.getName();
				// a declaration redeclared nearer to this element does not count
				if (name.startsWith("xmlns:") && namespaceURI.equals(attr.getValue())
						&& namespaceURI.equals(lookupNamespace(name))) {
					return name.substring("xmlns:".length());
				}
			}
		}
		return null;
	}

	private String lookupNamespace(String declaration) {
		// An attribute without a value reads as null, so the search goes on upward as if the
		// declaration were absent.
		for (DOMElement element = this; element != null; element = element.getParentElement()) {
			String value = element.getAttribute(declaration);
			if (value != null) {
				// An empty declaration such as xmlns="" stops the search and gives null, so an
				// outer declaration is not used.
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	public boolean hasStartTag() {
		return startTagOpenOffset != -1;
	}

	public boolean isSelfClosed() {
		return selfClosed;
	}

	/**
	 * Returns true when the element has no content other than whitespace.
	 */
	public boolean isEmpty() {
		CharSequence text = getOwnerDocument().getTextSequence();
		for (DOMNode child : getChildren()) {
			// Any comment, CDATA section, processing instruction or child element counts as
			// content, and text counts only when not blank; the text is read from the owner
			// document, so the element must sit under a DOMDocument.
			if (!(child instanceof DOMText) || !text.subSequence(child.start, child.end).toString().isBlank()) {
				return false;
			}
		}
		return true;
	}

	public List<DOMAttr> getAttributeNodes() {
		// Elements without attributes share an empty immutable list; the backing list is created
		// on the first addAttribute.
		return attributes != null ? attributes : Collections.emptyList();
	}

	public boolean hasAttribute(String name) {
		return getAttributeNode(name) != null;
	}

	/**
	 * Returns the value of the first attribute of this name, or null when there is none or it has
	 * no value.
	 */
	public String getAttribute(String name) {
		DOMAttr attr = getAttributeNode(name);
		return attr != null ? attr.getValue() : null;
	}

	public DOMAttr getAttributeNode(String name) {
		for (DOMAttr attr : getAttributeNodes()) {
			// When a name appears twice, the first attribute in source order wins.
			if (name.equals(attr.getName())) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * Returns the offset after the last attribute of the start tag, or after the tag name when
	 * there is none: where an attribute is added.
	 */
	public int getOffsetAfterAttributes() {
		List<DOMAttr> attrs = getAttributeNodes();
		// For "<abc x='1'>" with no attributes this would be 0 + 1 + 3 = 4, just after "abc"; with
		// attributes it is the end of the last one, which covers its value.
		return attrs.isEmpty() ? startTagOpenOffset + 1 + tagName.length() : attrs.get(attrs.size() - 1).getEnd();
	}

	void addAttribute(DOMAttr attr) {
		if (attributes == null) {
			attributes = new ArrayList<>();
		}
		attributes.add(attr);
	}

	public int getStartTagOpenOffset() {
		return startTagOpenOffset;
	}

	public int getStartTagCloseOffset() {
		return startTagCloseOffset;
	}

	/**
	 * Returns the offset of the '>' or "/>" that closes the start tag, or -1 when it is not
	 * closed.
	 */
	public int getOffsetBeforeCloseOfStartTag() {
		if (startTagCloseOffset == -1) {
			return -1;
		}
		// For a self-closed tag the parser stores the offset of its '>', so one is subtracted to
		// point at '/'. In "<a/>" the stored offset is 3 and this returns 2.
		return selfClosed ? startTagCloseOffset - 1 : startTagCloseOffset;
	}

	public int getEndTagOpenOffset() {
		return endTagOpenOffset;
	}
}
