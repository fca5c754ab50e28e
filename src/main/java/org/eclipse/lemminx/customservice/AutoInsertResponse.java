package org.eclipse.lemminx.customservice;

import org.eclipse.lsp4j.Range;

/**
 * range stays null when built with the snippet-only constructor, meaning insert at the cursor
 * rather than replace a range.
 */
public class AutoInsertResponse {

	/**
	 * The snippet/text to be inserted at the cursor.
	 */
	public String snippet;

	/**
	 * The range to replace.
	 */
	public Range range;

	/**
	 * @param snippet the text/snippet to be inserted at cursor
	 */
	public AutoInsertResponse(String snippet) {
		this.snippet = snippet;
	}

	/**
	 * @param snippet the text/snippet to be inserted at range
	 * @param range   the range to be replaced
	 */
	public AutoInsertResponse(String snippet, Range range) {
		this.snippet = snippet;
		this.range = range;
	}
}
