/*
 * Static helpers that write snippet syntax into a caller's buffer, so several parts can be joined
 * into one snippet; the values are appended as given.
 */
package org.eclipse.lemminx.commons;

import java.util.Collection;

/**
 * Appends the parts of an LSP snippet to a StringBuilder: tab stops, placeholders and choices.
 */
public class SnippetsBuilder {

	private SnippetsBuilder() {
	}

	/**
	 * Appends the tab stop $index; $0 is the final cursor position.
	 */
	public static void tabstops(int index, StringBuilder snippet) {
		snippet.append('$').append(index);
	}

	/**
	 * Appends ${index:value}: a tab stop whose value is selected for typing over.
	 */
	public static void placeholders(int index, String value, StringBuilder snippet) {
		snippet.append("${").append(index).append(':').append(value).append('}');
	}

	/**
	 * Appends ${index|a,b|}: a tab stop offering the values to pick from.
	 */
	public static void choice(int index, Collection<String> values, StringBuilder snippet) {
		// E.g. index 2 with the values a and b appends ${2|a,b|}, and an empty collection gives
		// ${2||}.
		snippet.append("${").append(index).append('|').append(String.join(",", values)).append("|}");
	}
}
