package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codeaction;

import java.util.List;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.CodeActionFactory;
import org.eclipse.lemminx.commons.SnippetsBuilder;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * 'missing pattern' code action: offers to fill an empty block `{ }`
 * with a pattern.
 *
 * <p>Generates the following quick-fixes:
 * <ul>
 *   <li>Insert 'text' — text pattern</li>
 *   <li>Insert 'empty' — empty pattern</li>
 *   <li>Insert element — element with name placeholder</li>
 *   <li>Insert attribute — attribute with name placeholder</li>
 * </ul>
 */
public class missing_patternCodeAction implements IRNCCodeActionParticipant {

	@Override
	public void doCodeAction(RNCDocument rncDocument, Diagnostic diagnostic, TextDocumentItem document,
			boolean snippetSupported, List<CodeAction> codeActions, IRNCDocumentProvider documentProvider,
			CancelChecker cancelChecker) {
		// Nothing is offered when the text or the diagnostic range cannot be mapped;
		// BadLocationException is swallowed below.
		TextDocument textDocument = rncDocument.getTextDocument();
		Range diagRange = diagnostic.getRange();
		try {
			int diagEnd = textDocument.offsetAt(diagRange.getEnd());
			CharSequence text = textDocument.getTextSequence();

			// Find '{' at or after diagnostic end
			int braceOpen = findBraceOpen(text, diagEnd);
			// No '{' at or after the diagnostic end means no block to fill, so no action is added.
			if (braceOpen == -1)
				return;
			// If no '}' follows, this is text.length(), so the replaced range runs to the end of
			// the text.
			int braceClose = findBraceClose(text, braceOpen);

			// The range excludes both braces and replaces only what lies between them. For "{ }"
			// at offset 10 it covers [11, 12), the single space.
			Position replaceStart = textDocument.positionAt(braceOpen + 1);
			Position replaceEnd = textDocument.positionAt(braceClose);
			Range replaceRange = new Range(replaceStart, replaceEnd);

			// Children are indented two spaces deeper than the line holding '{'. The closing line
			// gets back the base indent so '}' lines up with that line.
			String baseIndent = getLineIndent(text, braceOpen);
			String childIndent = baseIndent + "  ";
			// The line delimiter of the first line is used for every inserted line break.
			String lineSeparator = textDocument.lineDelimiter(0);

			// 1. 'text'
			codeActions.add(CodeActionFactory.replace("Insert 'text'", replaceRange, " text ", document, diagnostic,
					snippetSupported));

			// 2. 'empty'
			codeActions.add(CodeActionFactory.replace("Insert 'empty'", replaceRange, " empty ", document, diagnostic,
					snippetSupported));

			// 3. element
			StringBuilder sb = new StringBuilder();
			sb.append(lineSeparator).append(childIndent);
			// With snippets, ${1:name} is selected first and $0 leaves the cursor inside the new
			// element body.
			if (snippetSupported) {
				sb.append("element ");
				SnippetsBuilder.placeholders(1, "name", sb);
				sb.append(" {");
				sb.append(lineSeparator).append(childIndent).append("  ");
				SnippetsBuilder.tabstops(0, sb);
				sb.append(lineSeparator).append(childIndent).append("}");
			} else {
				sb.append("element name { }");
			}
			sb.append(lineSeparator).append(baseIndent);
			codeActions.add(CodeActionFactory.replace("Insert element", replaceRange, sb.toString(), document,
					diagnostic, snippetSupported));

			// 4. attribute (braces inline)
			sb.setLength(0);
			sb.append(lineSeparator).append(childIndent);
			// Attribute content stays on one line. Tab stop 1 is the name and tab stop 2 is the
			// content, defaulting to 'text'.
			if (snippetSupported) {
				sb.append("attribute ");
				SnippetsBuilder.placeholders(1, "name", sb);
				sb.append(" { ");
				SnippetsBuilder.placeholders(2, "text", sb);
				sb.append(" }");
			} else {
				sb.append("attribute name { text }");
			}
			sb.append(lineSeparator).append(baseIndent);
			codeActions.add(CodeActionFactory.replace("Insert attribute", replaceRange, sb.toString(), document,
					diagnostic, snippetSupported));
		} catch (BadLocationException e) {
			// Ignore if offsets are out of range.
		}
	}

	/**
	 * Finds the position of the first '{' at or after the given offset.
	 */
	private static int findBraceOpen(CharSequence text, int from) {
		// The whitespace skip only lets a '{' right after the diagnostic end be found first.
		// Otherwise the forward scan returns the next '{' anywhere later, or -1.
		int pos = from;
		// Skip whitespace
		while (pos < text.length()
				&& Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		if (pos < text.length() && text.charAt(pos) == '{') {
			return pos;
		}
		// Fallback: scan forward for '{'
		while (pos < text.length()) {
			if (text.charAt(pos) == '{') {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	/**
	 * Finds the position of '}' starting from the given '{' offset.
	 */
	private static int findBraceClose(CharSequence text, int braceOpen) {
		int pos = braceOpen + 1;
		while (pos < text.length() && text.charAt(pos) != '}') {
			pos++;
		}
		return pos;
	}

	/**
	 * Returns the leading spaces and tabs of the line containing offset, stopping at the first
	 * other character. For "  foo = {" this is "  ".
	 */
	private static String getLineIndent(CharSequence text, int offset) {
		// Walk back to find the start of the line
		int lineStart = offset;
		// Both '\n' and '\r' end a line, so LF, CR and CRLF files work alike.
		while (lineStart > 0 && text.charAt(lineStart - 1) != '\n'
				&& text.charAt(lineStart - 1) != '\r') {
			lineStart--;
		}
		StringBuilder indent = new StringBuilder();
		for (int i = lineStart; i < offset; i++) {
			char ch = text.charAt(i);
			if (ch == ' ' || ch == '\t') {
				indent.append(ch);
			} else {
				break;
			}
		}
		return indent.toString();
	}
}
