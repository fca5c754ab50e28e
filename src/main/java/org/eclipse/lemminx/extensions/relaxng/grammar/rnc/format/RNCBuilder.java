/*
 * Builds RelaxNG Compact Syntax text in one StringBuilder through chained calls, each appending a
 * fixed keyword, operator or caller-supplied text and returning the same builder. The builder
 * tracks no nesting, so braces, separators, line delimiters and indentation appear only where the
 * caller explicitly asks for them. When snippets are enabled, tabstop and placeholder calls share
 * one counter and are numbered 1, 2, 3 in call order. The finished text is read with toString.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.format;

import org.eclipse.lemminx.commons.SnippetsBuilder;

/**
 * RNC (RelaxNG Compact Syntax) builder.
 * 
 */
public class RNCBuilder {

	private final StringBuilder rnc;
	private final String lineDelimiter;
	private final String whitespacesIndent;
	private final boolean canSupportSnippets;
	/**
	 * Next snippet number, starting at 1 because addFinalTabstop writes stop 0 on its own; it is
	 * only advanced when snippets are supported.
	 */
	private int snippetIndex;

	public RNCBuilder(String whitespacesIndent, String lineDelimiter, boolean canSupportSnippets) {
		this.rnc = new StringBuilder();
		this.whitespacesIndent = whitespacesIndent;
		this.lineDelimiter = lineDelimiter;
		this.canSupportSnippets = canSupportSnippets;
		this.snippetIndex = 1;
	}

	/**
	 * The URI is wrapped in double quotes as given, so addNamespace("a", "u") yields namespace a =
	 * "u" with no line delimiter after it.
	 */
	public RNCBuilder addNamespace(String prefix, String uri) {
		rnc.append("namespace ");
		rnc.append(prefix);
		rnc.append(" = \"");
		rnc.append(uri);
		rnc.append("\"");
		return this;
	}

	public RNCBuilder addDefaultNamespace(String uri) {
		rnc.append("default namespace = \"");
		rnc.append(uri);
		rnc.append("\"");
		return this;
	}

	public RNCBuilder addDatatypes(String prefix, String uri) {
		rnc.append("datatypes ");
		rnc.append(prefix);
		rnc.append(" = \"");
		rnc.append(uri);
		rnc.append("\"");
		return this;
	}

	public RNCBuilder addStart(String pattern) {
		rnc.append("start = ");
		rnc.append(pattern);
		return this;
	}

	public RNCBuilder startDefine(String name) {
		rnc.append(name);
		rnc.append(" = ");
		return this;
	}

	public RNCBuilder startDefineChoice(String name) {
		rnc.append(name);
		rnc.append(" |= ");
		return this;
	}

	public RNCBuilder startDefineInterleave(String name) {
		rnc.append(name);
		rnc.append(" &= ");
		return this;
	}

	public RNCBuilder startElement(String name, int indentLevel) {
		rnc.append("element ");
		rnc.append(name);
		rnc.append(" {");
		return this;
	}

	/**
	 * The trailing space after the brace pairs with the leading space in endAttribute, giving
	 * attribute x { text }, whereas startElement's brace is unpadded and is closed by closeBrace.
	 */
	public RNCBuilder startAttribute(String name) {
		rnc.append("attribute ");
		rnc.append(name);
		rnc.append(" { ");
		return this;
	}

	public RNCBuilder endAttribute() {
		rnc.append(" }");
		return this;
	}

	public RNCBuilder openBrace() {
		rnc.append("{");
		return this;
	}

	public RNCBuilder closeBrace() {
		rnc.append("}");
		return this;
	}

	public RNCBuilder appendChoice() {
		rnc.append(" | ");
		return this;
	}

	public RNCBuilder appendInterleave() {
		rnc.append(" & ");
		return this;
	}

	public RNCBuilder appendGroup() {
		rnc.append(", ");
		return this;
	}

	public RNCBuilder appendOptional() {
		rnc.append("?");
		return this;
	}

	public RNCBuilder appendZeroOrMore() {
		rnc.append("*");
		return this;
	}

	public RNCBuilder appendOneOrMore() {
		rnc.append("+");
		return this;
	}

	public RNCBuilder appendText() {
		rnc.append("text");
		return this;
	}

	public RNCBuilder appendEmpty() {
		rnc.append("empty");
		return this;
	}

	public RNCBuilder appendInclude(String file) {
		rnc.append("include \"");
		rnc.append(file);
		rnc.append("\"");
		return this;
	}

	public RNCBuilder addSnippetTabstop() {
		if (canSupportSnippets) {
			SnippetsBuilder.tabstops(snippetIndex++, rnc);
		}
		return this;
	}

	/**
	 * Without snippet support the default value is still appended as plain text, so the output
	 * stays complete, while a plain tabstop then appends nothing.
	 */
	public RNCBuilder addSnippetPlaceholder(String defaultValue) {
		if (canSupportSnippets) {
			SnippetsBuilder.placeholders(snippetIndex++, defaultValue, rnc);
		} else {
			rnc.append(defaultValue);
		}
		return this;
	}

	public RNCBuilder addFinalTabstop() {
		if (canSupportSnippets) {
			SnippetsBuilder.tabstops(0, rnc);
		}
		return this;
	}

	public RNCBuilder linefeed() {
		rnc.append(lineDelimiter);
		return this;
	}

	/**
	 * With an indent unit of two spaces, level 2 appends four spaces; level 0 or a negative level
	 * appends nothing.
	 */
	public RNCBuilder indent(int level) {
		for (int i = 0; i < level; i++) {
			rnc.append(whitespacesIndent);
		}
		return this;
	}

	public RNCBuilder space() {
		rnc.append(" ");
		return this;
	}

	/**
	 * Two delimiters end the current line and leave one empty line after it.
	 */
	public RNCBuilder blankLine() {
		rnc.append(lineDelimiter);
		rnc.append(lineDelimiter);
		return this;
	}

	public RNCBuilder append(String text) {
		rnc.append(text);
		return this;
	}

	public RNCBuilder append(char c) {
		rnc.append(c);
		return this;
	}

	public RNCBuilder addComment(String text) {
		rnc.append("# ");
		rnc.append(text);
		return this;
	}

	public RNCBuilder addDocComment(String text) {
		rnc.append("## ");
		rnc.append(text);
		return this;
	}

	@Override
	public String toString() {
		return rnc.toString();
	}

	/**
	 * Counts every character appended so far, including snippet markup and delimiters.
	 */
	public int length() {
		return rnc.length();
	}
}
