/*
 * Callers call scan until EOS and read each token's offsets or text before the next call.
 */
package org.eclipse.lemminx.dom.parser;

/**
 * Splits a text into XML tokens, one per call of {@link #scan()}.
 */
public interface Scanner {

	/**
	 * Scans the next token and returns its type; {@link TokenType#EOS} at the end of the text.
	 */
	TokenType scan();

	/**
	 * Returns the offset of the first character of the last token.
	 */
	int getTokenOffset();

	/**
	 * Returns the offset after the last character of the last token.
	 */
	int getTokenEnd();

	/**
	 * Returns the characters of the last token, from its offset to its end.
	 */
	String getTokenText();
}
