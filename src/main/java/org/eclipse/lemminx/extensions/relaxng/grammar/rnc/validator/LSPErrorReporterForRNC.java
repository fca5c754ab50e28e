package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX ErrorHandler implementation which reports errors and warnings as LSP
 * diagnostics and computes error ranges by examining the document source text.
 *
 * <p>
 * The range is selected based on the error code:
 * <ul>
 * <li>{@link RNCErrorCode#UndefinedPattern} and
 * {@link RNCErrorCode#DuplicateDefinition} — highlights the pattern/definition
 * name</li>
 * <li>{@link RNCErrorCode#MissingPattern} — highlights the pattern name before
 * {@code {}</li>
 * <li>{@link RNCErrorCode#InterleaveContainsText} — highlights the
 * {@code mixed} keyword</li>
 * <li>{@link RNCErrorCode#IncludeNotOverriding} — highlights the definition
 * name inside the block</li>
 * <li>All other errors — selects the whole token (word/identifier) at the
 * error offset</li>
 * </ul>
 * </p>
 *
 * <p>
 * Error codes are provided via {@link RNCErrorCode} which is mapped from
 * trang's English error messages.
 * </p>
 *
 */
public class LSPErrorReporterForRNC implements ErrorHandler {

	private static final String SOURCE = "rnc";
	private final TextDocument document;
	private final List<Diagnostic> diagnostics;
	private final CancelChecker cancelChecker;

	public LSPErrorReporterForRNC(TextDocument document, List<Diagnostic> diagnostics, CancelChecker cancelChecker) {
		this.document = document;
		this.diagnostics = diagnostics;
		this.cancelChecker = cancelChecker;
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Checked before every report so a cancelled request stops the parse instead of collecting
		// more diagnostics.
		cancelChecker.checkCanceled();
		addDiagnostic(e, DiagnosticSeverity.Warning);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		cancelChecker.checkCanceled();
		addDiagnostic(e, DiagnosticSeverity.Error);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		cancelChecker.checkCanceled();
		addDiagnostic(e, DiagnosticSeverity.Error);
	}

	private void addDiagnostic(SAXParseException e, DiagnosticSeverity severity) {
		// Check if the error is for the current document
		String errorSystemId = e.getSystemId();
		// An error with a null systemId, or a document with a null URI, is always kept as
		// belonging to this document.
		String documentUri = document.getUri();

		// Only report errors for the current document
		// If the error's systemId doesn't match the current document, skip it
		if (errorSystemId != null && documentUri != null && !errorSystemId.equals(documentUri)) {
			// This error is from another file, not the current document
			return;
		}

		// Generate diagnostic for current document
		int line = Math.max(0, e.getLineNumber() - 1);
		// SAX reports 1-based line and column, while LSP positions are 0-based. An unknown value
		// of -1 becomes -2 here, and Math.max clamps it to 0.
		int column = Math.max(0, e.getColumnNumber() - 1);

		String message = e.getMessage();
		RNCErrorCode errorCode = RNCErrorCode.fromMessage(message);

		// Get document text for position analysis
		String text = document.getText();

		// Convert line/column to offset
		int offset;
		try {
			offset = document.offsetAt(new Position(line, column));
		} catch (BadLocationException ex) {
			// -1 marks an unusable position. enhanceMessage then keeps the raw message, and
			// computeErrorRange falls back to a zero-width range at line/column.
			offset = -1;
		}

		// Enhance message with context-aware details (e.g. show actual token found)
		message = enhanceMessage(message, text, offset, errorCode);

		// If trang gives a generic "syntax error" but we detect the specific case
		// of an empty pattern block {}, override with MissingPattern for better
		// precision.
		if (errorCode == RNCErrorCode.SyntaxError && offset >= 0 && isMissingPattern(text, offset)) {
			// This runs after enhanceMessage, so the text was already built for SyntaxError (for
			// example "found '}'"). Only the code and the range handling switch to MissingPattern.
			errorCode = RNCErrorCode.MissingPattern;
		}

		// Determine the error range based on error code and position context
		Range range = computeErrorRange(text, offset, line, column, message, errorCode);

		// The range was computed from the enhanced message. That is safe for name extraction,
		// because enhanceMessage changes only SyntaxError and ExpectedToken texts.
		Diagnostic d = new Diagnostic(range, message, severity, SOURCE);
		if (errorCode != null) {
			d.setCode(errorCode.getCode());
		}
		diagnostics.add(d);
	}

	/**
	 * Checks if the error at the given offset is an empty pattern block {}
	 * (missing_pattern).
	 * Scans backward from the offset, skipping whitespace, to find a closing
	 * brace, then further backward, skipping whitespace, to find the opening
	 * brace.
	 * If only whitespace is between them, it's a missing pattern.
	 */
	private static boolean isMissingPattern(String text, int offset) {
		int len = text.length();
		if (len == 0) return false;
		int pos = offset;
		// An offset past the end is clamped to the last character, because errors at end of input
		// point one past it. The backward skip stops at index 0, so a whitespace-only text never
		// finds '}'.
		if (pos >= len) pos = len - 1;
		// Skip whitespace going backward to find a closing brace }
		while (pos > 0 && Character.isWhitespace(text.charAt(pos))) pos--;
		if (pos >= len || text.charAt(pos) != '}') return false;
		// Now scan backward from the closing brace, skipping whitespace, to find {
		int p = pos - 1;
		while (p >= 0 && Character.isWhitespace(text.charAt(p))) p--;
		// Example: in "foo { }" with the offset on '}' at index 6, p skips the space at 5 and
		// finds '{' at 4, so the result is true.
		if (p < 0 || text.charAt(p) != '{') return false;
		// The content between { and } is empty
		// (we already know it's whitespace since we skipped over it backward)
		return true;
	}

	/**
	 * Enhances the error message with context-aware details based on the error code
	 * and document content. Factors in the message text, position in the document,
	 * and surrounding tokens to produce a more useful message.
	 */
	private static String enhanceMessage(String message, String text, int offset, RNCErrorCode errorCode) {
		if (errorCode == null || offset < 0) {
			return message;
		}

		switch (errorCode) {
			case SyntaxError: {
				// A closing brace as token means a pattern is missing (empty {})
				String token = getTokenAt(text, offset);
				if (token != null) {
					if ("}".equals(token)) {
						return "Expected a pattern (e.g. 'empty', 'text'), found '}'";
					}
					return "Syntax error at '" + token + "'";
				}
				return message;
			}
			case ExpectedToken: {
				String token = getTokenAt(text, offset);
				if (token != null) {
					return message + ", found '" + token + "'";
				}
				return message;
			}
			default:
				return message;
		}
	}

	/**
	 * Extracts the RNC token at the given offset from the document text.
	 * Scans backward and forward from offset to capture the whole identifier or
	 * symbol.
	 */
	private static String getTokenAt(String text, int offset) {
		int len = text.length();
		if (offset >= len) {
			offset = len > 0 ? len - 1 : 0;
		}
		int pos = offset;
		// Skip whitespace going backward
		while (pos > 0 && Character.isWhitespace(text.charAt(pos))) {
			pos--;
		}
		if (pos >= len) {
			// Reached only for an empty text, where offset is 0 and len is 0. Otherwise a token of
			// at least one character is returned.
			return null;
		}
		char ch = text.charAt(pos);
		// The start may also be '_', '-' or '.'; all three are already identifier characters.
		// Example: offset inside "a.b-c" yields "a.b-c".
		if (isIdentifierChar(ch) || ch == '_' || ch == '-' || ch == '.') {
			int start = pos;
			int end = pos + 1;
			while (start > 0 && isIdentifierChar(text.charAt(start - 1))) {
				start--;
			}
			while (end < len && isIdentifierChar(text.charAt(end))) {
				end++;
			}
			return text.substring(start, end);
		}
		// For quoted strings (examples: "urn:example" "value")
		if (ch == '"') {
			// pos is on a quote and is treated as the closing one. The scan goes back to the
			// previous quote. If none is found before index 0, only the single quote character is
			// returned.
			int start = pos - 1;
			while (start > 0 && text.charAt(start) != '"') {
				start--;
			}
			if (start >= 0 && text.charAt(start) == '"') {
				return text.substring(start, pos + 1);
			}
		}
		return String.valueOf(ch);
	}

	/**
	 * Computes the appropriate {@link Range} for the diagnostic based on the error
	 * code
	 * and the error position in the document.
	 *
	 * <p>
	 * For undefined/duplicate pattern errors, the name of the pattern is extracted
	 * from the error message and highlighted.
	 * For missing pattern errors, the name before {@code {} is highlighted.
	 * For interleave errors, the {@code mixed} keyword is highlighted.
	 * For include-not-overriding errors, the definition name in the block is
	 * highlighted.
	 * For other errors, the whole token at the error offset is selected.
	 * </p>
	 */
	private Range computeErrorRange(String text, int offset, int line, int column, String message,
			RNCErrorCode errorCode) {
		if (offset < 0) {
			// Can't convert position to offset, use line/column range
			return new Range(new Position(line, column), new Position(line, column));
		}
		try {
			if (errorCode != null) {
				switch (errorCode) {
					case UndefinedPattern:
					case DuplicateDefinition: {
						String name = RNCErrorCode.extractName(message);
						if (name != null) {
							return RNCPositionUtils.selectWord(document, text, offset, name);
						}
						break;
					}
					case MissingPattern: {
						Range nameRange = RNCPositionUtils.selectNameBeforeBraces(document, text, offset);
						if (nameRange != null) {
							return nameRange;
						}
						break;
					}
					case MissingStartElement: {
						// This case has no name to look for and never falls through; the token at
						// the offset is the range.
						return RNCPositionUtils.selectToken(document, text, offset);
					}
					case InterleaveContainsText: {
						Range mixedRange = selectMixedKeyword(text, offset);
						if (mixedRange != null) {
							return mixedRange;
						}
						break;
					}
					case IncludeNotOverriding: {
						String name = RNCErrorCode.extractName(message);
						if (name != null) {
							Range nameRange = selectWordInBlock(text, offset, name);
							if (nameRange != null) {
								return nameRange;
							}
						}
						break;
					}
					default:
						break;
				}
			}
			// Default: select the whole token at the error position
			return RNCPositionUtils.selectToken(document, text, offset);
		} catch (BadLocationException e) {
			return new Range(new Position(line, column), new Position(line, column));
		}
	}

	/**
	 * Selects a specific word starting at the given offset within the
	 * same brace level.
	 */
	private Range selectWordInBlock(String text, int offset, String word) throws BadLocationException {
		int len = text.length();
		int wordLen = word.length();
		int depth = 0;
		// This is a plain forward text scan from the error offset. Comments and string literals
		// are not skipped. Matches inside nested blocks are accepted. The search ends at the '}'
		// that closes the block holding the offset.
		for (int pos = offset; pos < len; pos++) {
			char ch = text.charAt(pos);
			if (ch == '{') {
				depth++;
			} else if (ch == '}') {
				if (depth == 0) {
					return null;
				}
				depth--;
			} else if (ch == word.charAt(0) && pos + wordLen <= len) {
				boolean match = true;
				for (int i = 1; i < wordLen; i++) {
					if (text.charAt(pos + i) != word.charAt(i)) {
						match = false;
						break;
					}
				}
				if (match) {
					int end = pos + wordLen;
					// Check word boundary
					boolean startOk = pos == 0 || !isIdentifierChar(text.charAt(pos - 1));
					boolean endOk = end >= len || !isIdentifierChar(text.charAt(end));
					if (startOk && endOk) {
						return new Range(document.positionAt(pos), document.positionAt(end));
					}
				}
			}
		}
		return null;
	}

	/**
	 * Selects the "mixed" keyword starting at the given offset within
	 * the same brace level.
	 */
	private Range selectMixedKeyword(String text, int offset) throws BadLocationException {
		int len = text.length();
		int depth = 0;
		for (int pos = offset; pos < len; pos++) {
			char c = text.charAt(pos);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (depth == 0) {
					return null;
				}
				depth--;
			} else if (c == 'm' && pos + MIXED_KEYWORD.length() <= len) {
				boolean match = true;
				for (int i = 1; i < MIXED_KEYWORD.length(); i++) {
					if (text.charAt(pos + i) != MIXED_KEYWORD.charAt(i)) {
						match = false;
						break;
					}
				}
				if (match) {
					int end = pos + MIXED_KEYWORD.length();
					boolean startOk = pos == 0 || !isIdentifierChar(text.charAt(pos - 1));
					boolean endOk = end >= len || !isIdentifierChar(text.charAt(end));
					if (startOk && endOk) {
						return new Range(document.positionAt(pos), document.positionAt(end));
					}
				}
			}
		}
		return null;
	}

	/**
	 * RNC names may contain '-' and '.', so both count as part of a word.
	 */
	private static boolean isIdentifierChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.';
	}

	private static final String MIXED_KEYWORD = "mixed";

}
