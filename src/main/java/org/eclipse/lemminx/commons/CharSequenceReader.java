/*
 * Reads characters straight from the sequence by index, keeping only a read position and a mark.
 */
package org.eclipse.lemminx.commons;

import java.io.Reader;

/**
 * A {@link Reader} over a {@link CharSequence}, so that a document's text is parsed without a copy.
 */
public class CharSequenceReader extends Reader {

	private final CharSequence text;

	private int next;

	private int mark;

	public CharSequenceReader(CharSequence text) {
		this.text = text;
	}

	@Override
	public int read(char[] buffer, int offset, int length) {
		if (next >= text.length()) {
			return -1;
		}
		// Copies at most the characters left, e.g. 3 of a 5-character request when 3 remain; -1 is
		// returned only once nothing is left.
		int count = Math.min(length, text.length() - next);
		for (int i = 0; i < count; i++) {
			buffer[offset + i] = text.charAt(next++);
		}
		return count;
	}

	@Override
	public int read() {
		return next < text.length() ? text.charAt(next++) : -1;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readAheadLimit) {
		// The limit is ignored because the whole text stays reachable; a reset without any mark
		// goes back to offset 0.
		mark = next;
	}

	@Override
	public void reset() {
		next = mark;
	}

	@Override
	public void close() {
	}
}
