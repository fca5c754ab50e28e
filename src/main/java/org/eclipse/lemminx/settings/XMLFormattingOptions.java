/*
 * Holds the formatting values with their defaults: two-space indentation, trailing whitespace and
 * extra final newlines trimmed, and no final newline added. Every field carries a resource scope,
 * which marks it as a value pulled for each document rather than taken once for the whole
 * workspace. The copy constructor lets a per-document copy be changed while the original keeps its
 * values.
 */
package org.eclipse.lemminx.settings;

import org.eclipse.lemminx.commons.config.ConfigurationScope;
import org.eclipse.lemminx.commons.config.Scope;

/**
 * Formatting settings ({@code xml.format.*}); each is pulled per resource from the client.
 */
public class XMLFormattingOptions {

	@Scope(ConfigurationScope.RESOURCE)
	private int tabSize = 2;

	@Scope(ConfigurationScope.RESOURCE)
	private boolean insertSpaces = true;

	@Scope(ConfigurationScope.RESOURCE)
	private boolean trimTrailingWhitespace = true;

	@Scope(ConfigurationScope.RESOURCE)
	private boolean insertFinalNewline;

	@Scope(ConfigurationScope.RESOURCE)
	private boolean trimFinalNewlines = true;

	public XMLFormattingOptions() {
	}

	/**
	 * Copies every field one by one; a field added to the class must also be added here, or copies
	 * fall back to that field's default.
	 */
	public XMLFormattingOptions(XMLFormattingOptions other) {
		this.tabSize = other.tabSize;
		this.insertSpaces = other.insertSpaces;
		this.trimTrailingWhitespace = other.trimTrailingWhitespace;
		this.insertFinalNewline = other.insertFinalNewline;
		this.trimFinalNewlines = other.trimFinalNewlines;
	}

	public int getTabSize() {
		return tabSize;
	}

	public void setTabSize(int tabSize) {
		this.tabSize = tabSize;
	}

	public boolean isInsertSpaces() {
		return insertSpaces;
	}

	public void setInsertSpaces(boolean insertSpaces) {
		this.insertSpaces = insertSpaces;
	}

	public boolean isTrimTrailingWhitespace() {
		return trimTrailingWhitespace;
	}

	public void setTrimTrailingWhitespace(boolean trimTrailingWhitespace) {
		this.trimTrailingWhitespace = trimTrailingWhitespace;
	}

	public boolean isInsertFinalNewline() {
		return insertFinalNewline;
	}

	public void setInsertFinalNewline(boolean insertFinalNewline) {
		this.insertFinalNewline = insertFinalNewline;
	}

	public boolean isTrimFinalNewlines() {
		return trimFinalNewlines;
	}

	public void setTrimFinalNewlines(boolean trimFinalNewlines) {
		this.trimFinalNewlines = trimFinalNewlines;
	}

	/**
	 * Returns the text of one indentation level.
	 */
	public String getIndentation() {
		// With spaces, tabSize 4 gives four spaces and a negative size gives the empty string;
		// without spaces the result is one tab whatever tabSize is.
		return insertSpaces ? " ".repeat(Math.max(tabSize, 0)) : "\t";
	}
}
