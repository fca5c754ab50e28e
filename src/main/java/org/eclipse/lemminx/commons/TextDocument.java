/*
 * Keeps the text in the inherited TextDocumentItem and a lazily built table of line-start offsets
 * that every conversion uses. setText discards the table, so any change, whether a full
 * replacement or a ranged edit from update, rebuilds it on the next position or line query. Lines
 * and characters are zero-based, and characters are counted in Java chars.
 */
package org.eclipse.lemminx.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.lemminx.utils.StringUtils;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;

/**
 * The text of an open document with its line offsets, converting between offsets and LSP
 * positions and applying the client's edits.
 */
public class TextDocument extends TextDocumentItem {

	/** Offset of the first character of each line; computed lazily from the text. */
	private List<Integer> lineOffsets;

	public TextDocument(String text, String uri) {
		super.setUri(uri);
		setText(text);
	}

	public TextDocument(TextDocumentItem document) {
		this(document.getText(), document.getUri());
		super.setLanguageId(document.getLanguageId());
		super.setVersion(document.getVersion());
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		lineOffsets = null;
	}

	public CharSequence getTextSequence() {
		return getText();
	}

	private synchronized List<Integer> getLineOffsets() {
		if (lineOffsets == null) {
			String text = getText();
			List<Integer> offsets = new ArrayList<>();
			offsets.add(0);
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// A CR followed by LF counts as one break, and a lone CR or LF as one each:
				// "a\r\nb\rc" gives the offsets [0, 3, 5]. A trailing break adds an empty last
				// line that starts at the text's length.
				if (c == '\r') {
					if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
						i++;
					}
					offsets.add(i + 1);
				} else if (c == '\n') {
					offsets.add(i + 1);
				}
			}
			lineOffsets = offsets;
		}
		return lineOffsets;
	}

	public Position positionAt(int offset) throws BadLocationException {
		String text = getText();
		// The text length itself is a valid offset: the position just past the last character.
		if (offset < 0 || offset > text.length()) {
			throw new BadLocationException("Bad offset " + offset + " in a text of length " + text.length());
		}
		List<Integer> offsets = getLineOffsets();
		int low = 0, high = offsets.size() - 1;
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (offsets.get(mid) > offset) {
				high = mid - 1;
			} else {
				low = mid;
			}
		}
		return new Position(low, offset - offsets.get(low));
	}

	public int offsetAt(Position position) throws BadLocationException {
		List<Integer> offsets = getLineOffsets();
		int line = position.getLine();
		// A line past the end fails, but a character past the line's end is accepted and clamped
		// below.
		if (line < 0 || line >= offsets.size() || position.getCharacter() < 0) {
			throw new BadLocationException("Bad position " + position);
		}
		String text = getText();
		int lineEnd = line + 1 < offsets.size() ? offsets.get(line + 1) : text.length();
		// A character past the end of the line stays before the line's delimiter.
		while (lineEnd > offsets.get(line) && (text.charAt(lineEnd - 1) == '\n' || text.charAt(lineEnd - 1) == '\r')) {
			lineEnd--;
		}
		return Math.min(offsets.get(line) + position.getCharacter(), lineEnd);
	}

	/**
	 * Returns the text of the given line without its delimiter.
	 */
	public String lineText(int line) throws BadLocationException {
		List<Integer> offsets = getLineOffsets();
		if (line < 0 || line >= offsets.size()) {
			throw new BadLocationException("Bad line " + line);
		}
		String text = getText();
		int start = offsets.get(line);
		int end = line + 1 < offsets.size() ? offsets.get(line + 1) : text.length();
		// Strips any run of trailing CR and LF characters, which within one line can only be its
		// own delimiter.
		return text.substring(start, end).replaceAll("[\r\n]+$", "");
	}

	/**
	 * Returns the delimiter that ends the given line, or the platform's one for the last line of
	 * a document that has a single line.
	 */
	public String lineDelimiter(int line) throws BadLocationException {
		List<Integer> offsets = getLineOffsets();
		if (line < 0 || line >= offsets.size()) {
			throw new BadLocationException("Bad line " + line);
		}
		if (line + 1 >= offsets.size()) {
			if (offsets.size() == 1) {
				return System.lineSeparator();
			}
			return lineDelimiter(line - 1);
		}
		String text = getText();
		int end = offsets.get(line + 1);
		return end >= 2 && text.charAt(end - 2) == '\r' && text.charAt(end - 1) == '\n' ? "\r\n"
				: String.valueOf(text.charAt(end - 1));
	}

	/**
	 * Returns the range of the word around the offset, made of the characters that the predicate
	 * accepts, or null when there is none.
	 */
	public Range getWordRangeAt(int offset, Predicate<Character> isWordChar) {
		String text = getText();
		int start = StringUtils.findStartWord(text, offset, isWordChar);
		int end = StringUtils.findEndWord(text, offset, isWordChar);
		// A -1 from either helper is taken as the offset itself, and equal bounds give null.
		start = start != -1 ? start : offset;
		end = end != -1 ? end : offset;
		if (start >= end) {
			return null;
		}
		try {
			return new Range(positionAt(start), positionAt(end));
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Applies the client's changes in order: a change without a range replaces the whole text.
	 */
	public synchronized void update(List<TextDocumentContentChangeEvent> changes) {
		for (TextDocumentContentChangeEvent change : changes) {
			Range range = change.getRange();
			if (range == null) {
				setText(change.getText());
				continue;
			}
			try {
				// Both offsets are computed against the text left by the previous change, so each
				// range must refer to that text, as the protocol sends changes in order.
				int start = offsetAt(range.getStart());
				int end = offsetAt(range.getEnd());
				String text = getText();
				setText(text.substring(0, start) + change.getText() + text.substring(end));
			} catch (BadLocationException e) {
				// A range outside the text cannot be applied; the change is dropped.
			}
		}
	}
}
