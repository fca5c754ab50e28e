package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCFileReferenceNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCRange;
import org.eclipse.lemminx.utils.StringUtils;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Utilities for position/range computation in RNC documents.
 */
public class RNCPositionUtils {

	/**
	 * Shared zero range constant (0,0 to 0,0).
	 */
	public static final Range ZERO_RANGE = new Range(new Position(0, 0), new Position(0, 0));

	private RNCPositionUtils() {
	}

	/**
	 * Find a word range near the cursor position.
	 * First tries to find the word at/near the cursor, then falls back to
	 * finding the token immediately left of the cursor (ignoring whitespace).
	 */
	public static Range selectWord(TextDocument document, String text, int offset, String word) throws BadLocationException {
		// The match may start up to word.length() + 1 characters before offset and must start
		// before offset + word.length(). Example: offset 10 and word "foo" search from 6 and
		// accept a start below 13.
		int searchStart = Math.max(0, offset - word.length() - 1);
		int searchEnd = Math.min(text.length(), offset + word.length());
		int idx = text.indexOf(word, searchStart);
		if (idx >= 0 && idx < searchEnd) {
			return new Range(
				document.positionAt(idx),
				document.positionAt(idx + word.length()));
		}
		return selectToken(document, text, offset);
	}

	/**
	 * Select the nearest meaningful token (identifier or string literal) to the left or at the offset.
	 */
	public static Range selectToken(TextDocument document, String text, int offset) throws BadLocationException {
		int len = text.length();
		// An offset at or past the end is clamped to the last character; empty text uses 0.
		if (offset >= len) {
			offset = len > 0 ? len - 1 : 0;
		}
		int pos = offset;
		// Skip whitespace backwards
		while (pos > 0 && Character.isWhitespace(text.charAt(pos))) {
			pos--;
		}
		int start = pos;
		int end = pos + 1;
		char ch = pos < len ? text.charAt(pos) : '\0';
		if (isIdentifierChar(ch)) {
			while (start > 0 && isIdentifierChar(text.charAt(start - 1))) {
				start--;
			}
			while (end < len && isIdentifierChar(text.charAt(end))) {
				end++;
			}
		} else if (ch == '"') {
			// String literal: find opening quote backwards
			if (pos > 0) {
				start = pos - 1;
				while (start > 0 && text.charAt(start) != '"') {
					start--;
				}
				end = pos + 1;
			}
		}
		if (start == end) {
			Position p = document.positionAt(offset);
			return new Range(p, p);
		}
		return new Range(document.positionAt(start), document.positionAt(end));
	}

	/**
	 * Returns the range of the identifier written directly before an empty "{ }" when offset is on
	 * or after the closing brace, skipping whitespace; otherwise null. Example: "foo { }" at
	 * offset 6 gives 0 to 3.
	 */
	public static Range selectNameBeforeBraces(TextDocument document, String text, int offset) throws BadLocationException {
		int len = text.length();
		int pos = offset;
		// For empty text pos becomes -1 and the check below returns null.
		if (pos >= len) {
			pos = len - 1;
		}
		while (pos > 0 && Character.isWhitespace(text.charAt(pos))) {
			pos--;
		}
		if (pos < 0 || text.charAt(pos) != '}') {
			return null;
		}
		pos--;
		while (pos > 0 && Character.isWhitespace(text.charAt(pos))) {
			pos--;
		}
		if (pos < 0 || text.charAt(pos) != '{') {
			return null;
		}
		pos--;
		while (pos >= 0 && Character.isWhitespace(text.charAt(pos))) {
			pos--;
		}
		if (pos < 0 || !isIdentifierChar(text.charAt(pos))) {
			return null;
		}
		int nameEnd = pos + 1;
		while (pos > 0 && isIdentifierChar(text.charAt(pos - 1))) {
			pos--;
		}
		return new Range(document.positionAt(pos), document.positionAt(nameEnd));
	}

	/**
	 * Get the end-of-document insertion position.
	 */
	public static Position getEndOfDocumentPosition(CharSequence source) {
		// Counts only '\n', so "\r\n" line ends work. Example: "ab\ncd" gives line 1, character 2;
		// "ab\n" gives line 1, character 0.
		int len = source.length();
		int lastLine = 0;
		int lastLineStart = 0;
		for (int i = 0; i < len; i++) {
			if (source.charAt(i) == '\n') {
				lastLine++;
				lastLineStart = i + 1;
			}
		}
		boolean endsWithNewline = len > 0 && source.charAt(len - 1) == '\n';
		return new Position(lastLine, endsWithNewline ? 0 : (len - lastLineStart));
	}

	/**
	 * Check if the source ends with a newline.
	 */
	public static boolean endsWithNewline(CharSequence source) {
		return source.length() > 0 && source.charAt(source.length() - 1) == '\n';
	}

	/**
	 * Get the line separator for the document.
	 */
	public static String getLineSeparator(TextDocument textDocument) {
		try {
			// Uses the delimiter ending line 0, falling back to the platform separator when that
			// lookup throws.
			return textDocument.lineDelimiter(0);
		} catch (BadLocationException e) {
			return System.lineSeparator();
		}
	}

	/**
	 * Compute the LSP range for the URI string inside a file reference node.
	 * The returned range covers only the URI text between the delimiters.
	 */
	public static Range selectUri(TextDocument document, RNCFileReferenceNode node) {
		// The delimiters are what getUri strips, one quote or three on each side. Example: uriStart
		// 8 and uriEnd 14 around "a.rn" give 9 to 13.
		int quotes = (node.getUriEnd() - node.getUriStart() - node.getUri().length()) / 2;
		return createRange(document, node.getUriStart() + quotes, node.getUriEnd() - quotes);
	}

	/**
	 * Returns the text of a literal without its delimiters: three quotes or one on each side.
	 */
	public static String stripQuotes(String literalText) {
		// The length check keeps a literal that is only three quotes from matching both prefix and
		// suffix. Without it, substring(3, 0) would throw.
		if (literalText.startsWith("\"\"\"") && literalText.endsWith("\"\"\"")
				&& literalText.length() >= 6) {
			return literalText.substring(3, literalText.length() - 3);
		}
		if (literalText.startsWith("'''") && literalText.endsWith("'''")
				&& literalText.length() >= 6) {
			return literalText.substring(3, literalText.length() - 3);
		}
		if ((literalText.startsWith("\"") || literalText.startsWith("'"))
				&& literalText.length() >= 2) {
			return literalText.substring(1, literalText.length() - 1);
		}
		return literalText;
	}

	/**
	 * Create an LSP range from the given offsets, or null if they are invalid.
	 */
	public static Range createRange(TextDocument document, int startOffset, int endOffset) {
		// Invalid offsets give null, so callers must check the result.
		try {
			return new Range(document.positionAt(startOffset), document.positionAt(endOffset));
		} catch (BadLocationException e) {
			return null;
		}
	}

	public static Range createRange(RNCRange range) {
		return createRange(range.getOwnerDocument().getTextDocument(), range.getStart(), range.getEnd());
	}

	/**
	 * Get the word at the given offset in the source text.
	 */
	public static String getWordAt(CharSequence text, int offset) {
		// -1 means no identifier characters on that side. The result is null when none touch
		// offset.
		int start = StringUtils.findStartWord(text, offset, RNCPositionUtils::isIdentifierCharPredicate);
		if (start == -1) {
			start = offset;
		}
		int end = StringUtils.findEndWord(text, offset, RNCPositionUtils::isIdentifierCharPredicate);
		if (end == -1) {
			end = offset;
		}
		if (start == end) {
			return null;
		}
		return text.subSequence(start, end).toString();
	}

	/**
	 * Get the word range at the given offset.
	 * Returns a Range spanning the word.
	 */
	public static Range getWordRange(TextDocument textDocument, int offset, String word) {
		return textDocument.getWordRangeAt(offset, RNCPositionUtils::isIdentifierCharPredicate);
	}

	/**
	 * Unboxes the Character so the int-based check can serve as a predicate.
	 */
	private static boolean isIdentifierCharPredicate(Character ch) {
		return isIdentifierChar(ch);
	}

	/**
	 * Check if a character is a valid RNC identifier character.
	 */
	public static boolean isIdentifierChar(int ch) {
		// The colon keeps prefixed names such as "xsd:string" in one word.
		return ch == ':' || ch == '_' || ch == '-' || ch == '.' || Character.isLetterOrDigit(ch);
	}

	/**
	 * Strip common leading whitespace from all lines after the first.
	 * Shifts all subsequent lines left by the minimum indentation.
	 */
	public static String dedent(String text) {
		// Detect line separator from the text
		String sep = "\n";
		// If any CRLF appears, every line is rejoined with CRLF.
		int crlfIdx = text.indexOf("\r\n");
		if (crlfIdx >= 0) {
			sep = "\r\n";
		}
		// The -1 limit keeps trailing empty strings, so a final newline survives.
		String[] lines = text.split("\\r?\\n", -1);
		if (lines.length <= 1) {
			return text;
		}

		// Find minimum indentation among non-first, non-empty lines
		int minIndent = Integer.MAX_VALUE;
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().isEmpty()) {
				continue;
			}
			int indent = 0;
			// A tab and a space each count as one column.
			while (indent < line.length() && (line.charAt(indent) == ' ' || line.charAt(indent) == '\t')) {
				indent++;
			}
			minIndent = Math.min(minIndent, indent);
		}

		// Unchanged when every later line is blank or one of them has no indentation.
		if (minIndent == Integer.MAX_VALUE || minIndent == 0) {
			return text;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			sb.append(sep);
			String line = lines[i];
			// Only whitespace-only lines can be this short; they become empty. Example: "a\n
			// b\n  c" has minIndent 2 and becomes "a\n  b\nc".
			if (line.length() > minIndent) {
				sb.append(line.substring(minIndent));
			} else {
				sb.append(line.trim());
			}
		}
		return sb.toString();
	}
}
