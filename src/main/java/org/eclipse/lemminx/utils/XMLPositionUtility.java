/*
 * Builds lsp4j ranges from document offsets, among them the name inside an element's start or end
 * tag. The document converts offsets to line and character positions, and an offset it cannot
 * place gives a null range rather than an exception, so callers must check for null.
 */
package org.eclipse.lemminx.utils;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lsp4j.Range;

/**
 * Ranges of DOM parts.
 */
public class XMLPositionUtility {

	private XMLPositionUtility() {
	}

	/**
	 * Returns the range between the two offsets, or null when one of them is outside the text.
	 */
	public static Range createRange(int start, int end, DOMDocument document) {
		try {
			return new Range(document.positionAt(start), document.positionAt(end));
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Returns the range of the tag name in the start tag, or null when there is no start tag.
	 */
	public static Range selectStartTagName(DOMElement element) {
		if (!element.hasStartTag()) {
			return null;
		}
		// Skips the opening '<'; for <item> starting at offset 10, the name spans 11 to 15.
		int start = element.getStartTagOpenOffset() + 1;
		return createRange(start, start + element.getTagName().length(), element.getOwnerDocument());
	}

	/**
	 * Returns the range of the tag name in the end tag, or null when there is no end tag.
	 */
	public static Range selectEndTagName(DOMElement element) {
		if (element.getEndTagOpenOffset() == -1) {
			return null;
		}
		// Skips the two characters '</'; for an end tag </item> at offset 20, the name spans 22 to
		// 26.
		int start = element.getEndTagOpenOffset() + 2;
		return createRange(start, start + element.getTagName().length(), element.getOwnerDocument());
	}
}
