package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCScanner;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCTokenType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCSearchUtils;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightKind;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Computes document highlights for element/attribute names, define names, and pattern references
 * in RNC documents.
 *
 * <p>
 * Define names are highlighted with {@link DocumentHighlightKind#Write}; element/attribute names
 * and pattern references use {@link DocumentHighlightKind#Read}.
 * </p>
 */
public class RNCHighlighting {

	private static final Logger LOGGER = Logger.getLogger(RNCHighlighting.class.getName());

	/**
	 * Find all document highlights for the element/attribute name or define name at the
	 * given position.
	 *
	 * @param rncDocument   the parsed RNC document
	 * @param position      the cursor position
	 * @param cancelChecker for aborting the request
	 * @return list of highlights, or empty list if nothing found
	 */
	public List<DocumentHighlight> findDocumentHighlights(RNCDocument rncDocument, Position position,
			CancelChecker cancelChecker) {

		try {
			TextDocument textDocument = rncDocument.getTextDocument();
			int offset = textDocument.offsetAt(position);
			CharSequence text = textDocument.getTextSequence();

			// Determine the word at cursor
			String word = RNCPositionUtils.getWordAt(text, offset);
			if (word == null || word.isEmpty()) {
				return Collections.emptyList();
			}

			// Determine context: after element/attribute keyword, or standalone reference
			List<DocumentHighlight> elementHighlight = highlightElementOrAttributeName(
					textDocument, offset, word);
			// An element or attribute name takes precedence, so a name after those keywords is
			// never resolved to a define of the same name.
			if (!elementHighlight.isEmpty()) {
				return elementHighlight;
			}

			// Standalone identifier — resolve to a define
			RNCDefine define = rncDocument.findDefine(word);
			if (define != null) {
				List<DocumentHighlight> highlights = new ArrayList<>();
				// Define name start offsets, kept so a reference found at the same offset is not
				// highlighted a second time as Read.
				Set<Integer> writeOffsets = new HashSet<>();

				// Name Declaration — highlight define names only (not body text,
				// which contains internal references that find-all-references
				// already returns with Read kind).
				for (RNCDefine d : rncDocument.getDefines()) {
					if (word.equals(d.getName())) {
						Range r = RNCPositionUtils.createRange(textDocument,
								d.getNameStart(), d.getNameEnd());
						if (r != null) {
							highlights.add(new DocumentHighlight(r,
									DocumentHighlightKind.Write));
							writeOffsets.add(d.getNameStart());
						}
					}
				}

				// Pattern References — all references via find-all-references (Read)
				List<Location> locations = RNCSearchUtils.findReferences(
						textDocument, define, false);
				for (Location location : locations) {
					try {
						int locOffset = textDocument.offsetAt(
								location.getRange().getStart());
						// A reference starting where a define name starts is that define's own
						// name, which is already highlighted as Write, so it is skipped.
						if (!writeOffsets.contains(locOffset)) {
							highlights.add(new DocumentHighlight(
									location.getRange(), DocumentHighlightKind.Read));
						}
					} catch (BadLocationException e) {
						// The offset could not be computed, so this location cannot be checked
						// against the Write offsets; it is kept as Read rather than dropped, even
						// though it may duplicate a Write highlight.
						highlights.add(new DocumentHighlight(
								location.getRange(), DocumentHighlightKind.Read));
					}
				}
				return highlights;
			}

			return Collections.emptyList();

		} catch (BadLocationException e) {
			LOGGER.log(Level.SEVERE, "Error computing RNC document highlights", e);
			return Collections.emptyList();
		}
	}

	/**
	 * If the word at offset immediately follows an {@code element} or {@code attribute} keyword,
	 * highlight it as a Name Declaration. Returns empty list otherwise.
	 */
	private static List<DocumentHighlight> highlightElementOrAttributeName(TextDocument textDocument,
			int offset, String word) {

		CharSequence text = textDocument.getTextSequence();

		// Find word start
		int wordStart = offset;
		// Walk back to the start of the word so that a cursor in the middle or at the end of it
		// still matches the scanner token's offset.
		while (wordStart > 0
				&& RNCPositionUtils.isIdentifierChar(Character.codePointAt(text, wordStart - 1))) {
			wordStart--;
		}
		// The span is derived from wordStart, so word must be the identifier that starts there;
		// the match below checks both offset and length.
		int wordEnd = wordStart + word.length();

		// Scan to find if this token is preceded by element/attribute keyword
		RNCScanner scanner = RNCScanner.createScanner(text);
		RNCTokenType prevMeaningful = null;
		RNCTokenType token = scanner.scan();

		while (token != RNCTokenType.EOS) {
			if (token == RNCTokenType.Identifier) {
				int tokOffset = scanner.getTokenOffset();
				int tokLen = scanner.getTokenLength();
				if (tokOffset == wordStart && tokLen == word.length()) {
					if (prevMeaningful == RNCTokenType.KeywordElement
							|| prevMeaningful == RNCTokenType.KeywordAttribute) {
						Range range = RNCPositionUtils.createRange(textDocument, wordStart, wordEnd);
						if (range != null) {
							return Collections.singletonList(
									new DocumentHighlight(range, DocumentHighlightKind.Read));
						}
					}
					// The token was found but does not follow a keyword, so the caller falls back
					// to the define lookup.
					return Collections.emptyList();
				}
			}
			// Whitespace and comments do not reset the previous token, so a comment between the
			// keyword and the name still counts as following the keyword.
			if (token != RNCTokenType.Whitespace
					&& token != RNCTokenType.Comment
					&& token != RNCTokenType.DocumentationComment) {
				prevMeaningful = token;
			}
			token = scanner.scan();
		}
		return Collections.emptyList();
	}
}
