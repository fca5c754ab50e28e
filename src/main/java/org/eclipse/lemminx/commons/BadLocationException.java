/*
 * Checked exception thrown by TextDocument's offset, position and line conversions when the input
 * lies outside the text.
 */
package org.eclipse.lemminx.commons;

/**
 * Thrown when an offset, line or position lies outside a document's text.
 */
public class BadLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadLocationException(String message) {
		super(message);
	}
}
